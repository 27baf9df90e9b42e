/*
 * Clears the resolving flag and sets an error: a null finished value means a timeout, and a
 * non-null one means no playable streams.
 */
package com.ellania.ui

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.showResolutionOutcome(activity: PlayerActivity, finished: Unit?) {
    activity.isResolving.value = false
    activity.errorState.value = if (finished == null) {
        "Stream resolution timed out. Please try again."
    } else {
        "No playable streams found for this title."
    }
}
