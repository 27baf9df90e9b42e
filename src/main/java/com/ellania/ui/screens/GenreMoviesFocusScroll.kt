/*
 * Scrolls the list back to its first item, with animation, whenever the watched element or one of
 * its children gains focus. The scroll is launched in the given scope because the focus callback
 * cannot suspend.
 */
package com.ellania.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class GenreMoviesFocusScroll(
    private val scope: CoroutineScope,
    private val listState: LazyListState,
) : (FocusState) -> Unit {
    override fun invoke(state: FocusState) {
        if (state.hasFocus) scope.launch { listState.animateScrollToItem(0) }
    }
}
