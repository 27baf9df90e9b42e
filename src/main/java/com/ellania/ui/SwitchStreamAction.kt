/*
 * Function object that passes the given index to the activity's switchStream.
 */
package com.ellania.ui

internal class SwitchStreamAction(private val activity: PlayerActivity) : (Int) -> Unit {
    override fun invoke(index: Int) {
        activity.switchStream(index)
    }
}
