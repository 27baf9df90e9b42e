/*
 * Suspending helper that requests focus through the given retry FocusRequester.
 */
package com.ellania.ui

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.requestRetryFocus(retryFocusRequester: FocusRequester) {
    retryFocusRequester.requestFocus()
}
