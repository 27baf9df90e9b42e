/*
 * Clears the resolving flag and sets the error state to the exception message, or to "unknown"
 * when the message is null.
 */
package com.ellania.ui

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.showResolutionError(activity: PlayerActivity, e: Exception) {
    activity.isResolving.value = false
    activity.errorState.value = "Resolution error: ${e.message ?: "unknown"}"
}
