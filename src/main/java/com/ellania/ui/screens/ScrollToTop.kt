/*
 * Suspends while animating the list to item 0, its first entry.
 */
package com.ellania.ui.screens

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToTop(listState: LazyListState) {
    listState.animateScrollToItem(0)
}
