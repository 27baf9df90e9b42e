/*
 * Function object that forwards each call to the activity's playPreviousEpisode.
 */
package com.ellania.ui

internal class PlayPreviousEpisodeAction(private val activity: PlayerActivity) : () -> Unit {
    override fun invoke() {
        activity.playPreviousEpisode()
    }
}
