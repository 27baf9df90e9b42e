/*
 * For each positive value collected from the flow, requests the next page from the view model once
 * the last visible item is within the list's final three.
 */
package com.ellania.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.FlowCollector

internal class GenreMoviesLoadMore(
    private val listState: LazyListState,
    private val genreVm: GenreMoviesViewModel,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (value > 0) {
            val info = listState.layoutInfo
            val lastVisible = info.visibleItemsInfo.lastOrNull()?.index ?: 0
            val total = info.totalItemsCount
            // With 20 items, any last visible index from 17 up loads the next page; an empty list
            // never does.
            if (total > 0 && lastVisible >= total - 3) {
                genreVm.loadNextPage()
            }
        }
    }
}
