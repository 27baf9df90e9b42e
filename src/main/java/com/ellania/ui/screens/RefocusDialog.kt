/*
 * Waits 100 ms, then asks the dialog's focus requester to take focus.
 */
package com.ellania.ui.screens

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

@Suppress("NOTHING_TO_INLINE")
internal suspend inline fun CoroutineScope.refocusDialog(dialogFocusRequester: FocusRequester) {
    delay(100)
    // An Exception thrown by the request is ignored, so the coroutine ends quietly.
    try { dialogFocusRequester.requestFocus() } catch (e: Exception) {}
}
