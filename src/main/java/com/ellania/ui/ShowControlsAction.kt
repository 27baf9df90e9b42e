/*
 * Function object that forwards each call to the activity's showControlsAndHideLater.
 */
package com.ellania.ui

internal class ShowControlsAction(private val activity: PlayerActivity) : () -> Unit {
    override fun invoke() {
        activity.showControlsAndHideLater()
    }
}
