/*
 * Draws the parts of a paged genre grid inside a lazy list: a title header, rows of poster cards,
 * and placeholders for the loading, empty and loading-more states. Each row item picks its chunk
 * of movies by index. The first row holds the focus requester for its first card, scrolls the list
 * to the top when focused, and swallows up-arrow presses. The card whose movie id matches the
 * restoration id is drawn as focused, so a returning user sees the earlier pick highlighted.
 */
package com.ellania.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellania.model.Movie
import com.ellania.ui.components.PosterCard
import com.ellania.ui.theme.CinemaColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Shows the genre name with a media label. While the header or any child holds focus, it asks the
 * bring-into-view requester to show it. The focus group gathers its children into one unit for
 * focus traversal.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun LazyItemScope.GenreMoviesHeader(
    genre: GenreItem,
    mediaType: String,
    bringIntoViewRequester: BringIntoViewRequester,
    scope: CoroutineScope,
) {
        Box(
            Modifier
                .fillMaxWidth()
                .bringIntoViewRequester(bringIntoViewRequester)
                .onFocusChanged { focusState ->
                    if (focusState.hasFocus) {
                        scope.launch {
                            // Waits 100 ms after the focus change before asking to be brought into
                            // view; the coroutine lets the non-suspending focus callback start
                            // this delayed work.
                            delay(100)
                            bringIntoViewRequester.bringIntoView()
                        }
                    }
                }
                .focusGroup(),
        ) {
            // Any media type other than "tv", including an empty or unknown one, is labelled as
            // movies; for example, genre "Drama" with "tv" gives "Drama Shows".
            val typeLabel = if (mediaType == "tv") "Shows" else "Movies"
            Text(
                "${genre.name} $typeLabel",
                color = CinemaColors.textPrimary,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.height(24.dp))
}

// ---- Genre Movies Screen Helpers ----
@Composable
internal fun LazyItemScope.GenreMoviesItemContent(
    items: List<List<Movie>>,
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    listState: LazyListState,
    columnCount: Int,
    focusRestorationId: Int,
    firstItemFocusRequester: FocusRequester,
    onMovieClick: (Movie) -> Unit,
    index: Int,
) {
    // The index is the row's position in the lazy list and must lie within items, or the lookup
    // throws IndexOutOfBoundsException.
    val row = items[index]
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 8.dp)
            .then(
                if (index == 0) Modifier
                    .onFocusChanged(GenreMoviesFocusScroll(coroutineScope, listState))
                    .onPreviewKeyEvent(GenreMoviesDirectionUpFilter)
                else Modifier
            ),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Cards share the row width equally through weight, and a card shows as focused when its
        // movie id equals focusRestorationId.
        row.forEachIndexed { i, movie ->
            val isFocused = focusRestorationId == movie.id
            // Only the grid's very first card (row 0, column 0) is bound to
            // firstItemFocusRequester, which gives callers a single target for initial focus.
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
            // With columnCount 5 and a last row of 3 movies, two weighted spacers fill the gap. A
            // row longer than columnCount adds none, because repeat with a negative count runs
            // zero times.
            Spacer(modifier = Modifier.weight(1f))
        }
    }
}

/** The first page of a genre is on its way. */
@Composable
internal fun GenreMoviesLoading() {
    // The fixed 300 dp height matches the empty state, so switching between the two does not
    // change the layout's height.
    Box(Modifier.fillMaxWidth().height(300.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = CinemaColors.accentRed)
    }
}

/** The genre has no titles. */
@Composable
internal fun GenreMoviesEmpty() {
    Box(Modifier.fillMaxWidth().height(300.dp), contentAlignment = Alignment.Center) {
        Text("No titles in this genre", color = CinemaColors.textSecondary, fontSize = 18.sp)
    }
}

/** Footer while the next page of a genre loads. */
@Composable
internal fun GenreMoviesLoadingMore() {
    // Unlike the other two placeholders, this footer sizes to its text plus 16 dp of vertical
    // padding rather than a fixed height.
    Box(Modifier.fillMaxWidth().padding(vertical = 16.dp), contentAlignment = Alignment.Center) {
        Text("Loading more…", color = CinemaColors.textSecondary, fontSize = 14.sp)
    }
}
