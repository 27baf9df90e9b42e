/*
 * Completes an episode load by clearing the resolving flag, then either starts the player or shows
 * a short "no streams" toast when success is false.
 */
package com.ellania.ui

import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.finishEpisodeLoad(activity: PlayerActivity, success: Boolean) {
    activity.isResolving.value = false
    if (success) {
        // Default to English audio when no audio language preference is set yet
        if (activity.trackSelector != null) {
            val params = activity.trackSelector!!.parameters
            // Only an empty preference list is replaced with English, so a language already chosen
            // is kept; a null trackSelector skips this step.
            if (params.preferredAudioLanguages.isEmpty()) {
                activity.trackSelector!!.parameters = params.buildUpon()
                    .setPreferredAudioLanguage("en")
                    .build()
            }
        }

        activity.initializePlayer()
    } else {
        Toast.makeText(activity, "No streams found for this episode", Toast.LENGTH_SHORT).show()
    }
}
