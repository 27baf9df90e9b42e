package com.ellania.ui.screens

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal suspend fun CoroutineScope.requestPlayFocus(
    playButtonFocusRequester: FocusRequester,
) {
    // Up to five attempts, each after a short delay; stops at the first success.
    repeat(5) { attempt ->
        delay(if (attempt == 0) 100L else 200L)
        // A thrown exception counts as a failed attempt and is swallowed. Worst case waits 100 + 4
        // × 200 = 900 ms, then returns without focus or error.
        try {
            playButtonFocusRequester.requestFocus()
            return
        } catch (e: Exception) {
        }
    }
}
