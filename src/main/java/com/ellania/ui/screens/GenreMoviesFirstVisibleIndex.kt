/*
 * Reads the list's first visible item index fresh on each call rather than capturing it once.
 */
package com.ellania.ui.screens

import androidx.compose.foundation.lazy.LazyListState

private class GenreMoviesFirstVisibleIndex(
    private val listState: LazyListState,
) : () -> Int {
    override fun invoke(): Int = listState.firstVisibleItemIndex
}
