/*
 * Function object that forwards each call to the activity's hideControls.
 */
package com.ellania.ui

internal class HideControlsAction(private val activity: PlayerActivity) : () -> Unit {
    override fun invoke() {
        activity.hideControls()
    }
}
