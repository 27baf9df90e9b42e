package com.ellania.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Refocuses the last selected genre tile after a short delay; focus errors are ignored
@Suppress("NOTHING_TO_INLINE")
internal suspend inline fun CoroutineScope.focusTileAfterDelay(
    flatIndex: Int,
    tileFR: FocusRequester,
    lastSelectedGenreIndex: MutableState<Int>
) {
    val savedIndex = lastSelectedGenreIndex.value
    // A negative saved index never matches, so nothing is refocused.
    if (flatIndex == savedIndex && savedIndex >= 0) {
        // The delay is cancellable; a cancelled scope skips the focus request.
        delay(300)
        try {
            // requestFocus throws when the requester is not attached to a node.
            tileFR.requestFocus()
        } catch (e: Exception) {
        }
    }
}
