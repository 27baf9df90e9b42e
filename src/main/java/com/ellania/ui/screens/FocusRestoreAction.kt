/*
 * A no-argument callback that asynchronously refocuses the last focused element on the given
 * scope.
 */
package com.ellania.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private class FocusRestoreAction(private val scope: CoroutineScope, private val firstItemFocusRequester: FocusRequester, private val lastFocusedFr: MutableState<FocusRequester>) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // requestFocus throws when its requester is not attached yet, so a short pause comes
            // before it.
            delay(100)
            // Restore focus to the last focused item, falling back to the first item
            try {
                lastFocusedFr.value.requestFocus()
            } catch (_: Exception) {
                // If the first item cannot take focus either, the error is swallowed and focus
                // stays unchanged.
                try {
                    firstItemFocusRequester.requestFocus()
                } catch (_: Exception) {
                }
            }
        }
    }
}
