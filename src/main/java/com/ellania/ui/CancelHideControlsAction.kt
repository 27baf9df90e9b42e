/*
 * Function object that forwards each call to the activity's cancelHideControlsJob.
 */
package com.ellania.ui

internal class CancelHideControlsAction(private val activity: PlayerActivity) : () -> Unit {
    override fun invoke() {
        activity.cancelHideControlsJob()
    }
}
