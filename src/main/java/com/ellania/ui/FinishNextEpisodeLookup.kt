/*
 * Ends a next-episode search by clearing the resolving flag, then loads the target season and
 * episode, or shows a toast and closes the activity.
 */
package com.ellania.ui

import android.widget.Toast
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.finishNextEpisodeLookup(
    activity: PlayerActivity,
    foundEpisode: Ref.BooleanRef,
    targetSeason: Ref.IntRef,
    targetEpisode: Ref.IntRef
) {
    activity.isResolving.value = false
    if (foundEpisode.element) {
        activity.loadEpisode(targetSeason.element, targetEpisode.element)
    } else {
        Toast.makeText(activity, "No next episode found", Toast.LENGTH_SHORT).show()
        activity.finish()
    }
}
