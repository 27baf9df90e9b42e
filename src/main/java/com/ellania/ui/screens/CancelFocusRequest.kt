/*
 * Suspends while asking the given requester to take focus.
 */
package com.ellania.ui.screens

import androidx.compose.ui.focus.FocusRequester

internal suspend fun requestCancelFocus(cancelFocusRequester: FocusRequester) {
    cancelFocusRequester.requestFocus()
}
