/*
 * Function object that forwards each call to the activity's playNextEpisode.
 */
package com.ellania.ui

internal class PlayNextEpisodeAction(private val activity: PlayerActivity) : () -> Unit {
    override fun invoke() {
        activity.playNextEpisode()
    }
}
