/*
 * Restores focus by launching a coroutine on the given scope that scrolls the lazy list to the
 * last focused index and then requests focus on the item at that index.
 */
package com.ellania.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private class RestoreFocusAction(
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val playFocusRequester: FocusRequester,
    private val rowRequesters: List<FocusRequester>,
    private val lastFocusedLazyIndex: MutableIntState
) : () -> Unit {
    override fun invoke() = restoreFocus()
    private fun restoreFocus() {
        scope.launch {
            val idx = lastFocusedLazyIndex.intValue
            try {
                listState.scrollToItem(idx.coerceAtLeast(0))
            } catch (_: Exception) {}
            // Gives the scrolled item time to compose before focus is requested.
            delay(80)
            try {
                // Index 0 is the hero item, so row n sits at index n+1. For example, idx 3 uses
                // rowRequesters[2], and a missing entry falls back to the play button.
                if (idx == 0) {
                    playFocusRequester.requestFocus()
                } else {
                    rowRequesters.getOrNull(idx - 1)?.requestFocus()
                        ?: playFocusRequester.requestFocus()
                }
            } catch (_: Exception) {
                // If the request fails, scrolls to the top and tries the play button up to five
                // times, 150 ms apart.
                try {
                    listState.scrollToItem(0)
                } catch (_: Exception) {}
                delay(80)
                repeat(5) {
                    try {
                        playFocusRequester.requestFocus()
                        return@launch
                    } catch (_: Exception) {
                        delay(150)
                    }
                }
            }
        }
    }
}
