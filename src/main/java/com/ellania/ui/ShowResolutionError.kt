package com.ellania.ui

import x2.CoroutineScope

private suspend fun CoroutineScope.showResolutionError(activity: PlayerActivity, e: Exception) {
    activity.isResolving.value = false
    // Falls back to "unknown" when the exception carries no message.
    activity.errorState.value = "Resolution error: ${e.message ?: "unknown"}"
}
