package com.ellania.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp

import com.ellania.model.Movie
import com.ellania.ui.components.PosterCard

// ---- Genre Movies Screen Helpers ----
@Composable
internal fun GenreMoviesItemContent(
    items: List<List<Movie>>,
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    listState: LazyListState,
    columnCount: Int,
    focusRestorationId: Int,
    firstItemFocusRequester: FocusRequester,
    onMovieClick: (Movie) -> Unit
): @Composable LazyItemScope.(Int) -> Unit = { index: Int ->
    val row = items[index]
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 8.dp)
            .then(
                if (index == 0) Modifier
                    .onFocusChanged(GenreFocusChangedListener(coroutineScope, listState))
                    .onPreviewKeyEvent(GenrePreviewKeyHandler)
                else Modifier
            ),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Every card gets weight 1f, so the cards in a row split the width equally.
        row.forEachIndexed { i, movie ->
            val isFocused = focusRestorationId == movie.id
            // The card whose id matches focusRestorationId is marked focused. Only the first card
            // of the first row takes firstItemFocusRequester.
            PosterCard(
                movie = movie,
                modifier = Modifier.weight(1f)
                    .then(
                        if (index == 0 && i == 0)
                            Modifier.focusRequester(firstItemFocusRequester)
                        else
                            Modifier
                    ),
                onClick = onMovieClick,
                isFocused = isFocused
            )
        }
        // Pads a short last row so its cards keep the same width as full rows
        repeat(columnCount - row.size) {
            // If a row already holds columnCount or more movies, the count is zero or negative and
            // no spacer is added.
            Spacer(modifier = Modifier.weight(1f))
        }
    }
}
