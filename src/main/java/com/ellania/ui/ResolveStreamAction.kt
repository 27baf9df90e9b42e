/*
 * Function object that forwards each call to the activity's resolveStreamInBackground.
 */
package com.ellania.ui

internal class ResolveStreamAction(private val activity: PlayerActivity) : () -> Unit {
    override fun invoke() {
        activity.resolveStreamInBackground()
    }
}
