/*
 * Draws one row of the search result grid, turning each movie into a weighted PosterCard and
 * padding missing columns with equal-weight spacers. Each card gets a FocusRequester and a
 * FocusRestorationListener that share the caller's lastFocusedContentFR, restorationTrigger and
 * focusRestored states. Cells on the grid's top row or first column also get focus properties
 * built from the search bar and sidebar requesters.
 */
package com.ellania.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp

import com.ellania.model.Movie
import com.ellania.ui.components.PosterCard

@Composable
internal fun SearchResultRow(
    rowIndex: Int,
    rows: List<List<Movie>>,
    columnCount: Int,
    focusRestorationId: Int,
    firstGridItemFocusRequester: FocusRequester,
    sidebarFocusRequester: FocusRequester?,
    onMovieClick: (Movie) -> Unit,
    lastFocusedContentFR: MutableState<FocusRequester?>,
    restorationTrigger: MutableState<Int>,
    focusRestored: MutableState<Boolean>,
    searchBarFocusRequester: FocusRequester,
) {
    // rowIndex must be a valid index into rows, or this lookup throws.
    val rowItems = rows[rowIndex]
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Keying the requester on movie.id keeps the same requester for a cell while its movie
        // stays the same, and gives a new one when the movie changes.
        rowItems.forEachIndexed { rowItemIndex, movie ->
            val requester = remember(movie.id) { FocusRequester() }
            // This is true only for the cell whose movie id equals focusRestorationId.
            val isSoughtMovie = movie.id == focusRestorationId
            // The handler is rebuilt only when the requester, the movie or the restoration id
            // changes.
            val onFocusChangedHandler = remember(requester, movie, focusRestorationId) {
                // The listener receives the same shared states as every other card in the row, so
                // all of them update one record of focus.
                FocusRestorationListener(
                    requester,
                    movie,
                    focusRestorationId,
                    lastFocusedContentFR,
                    restorationTrigger,
                    focusRestored,
                )
            }
            // Branch order matters: the top-left cell must be matched before the broader top-row
            // and first-column cases. For example, (0,0) gives genre, (0,2) gives search bar,
            // (3,0) gives sidebar, and (3,2) gives none.
            val edgeFocus = when {
                // sidebarFocusRequester may be null; keying on it rebuilds the properties when it
                // changes.
                rowIndex == 0 && rowItemIndex == 0 -> Modifier.focusProperties(
                    remember(sidebarFocusRequester) { GenreFocusProperties(searchBarFocusRequester, sidebarFocusRequester) }
                )
                // Every top-row cell except the first is built with the search bar requester.
                rowIndex == 0 -> Modifier.focusProperties(
                    remember { SearchBarFocusProperties(searchBarFocusRequester) }
                )
                rowItemIndex == 0 -> Modifier.focusProperties(
                    remember(sidebarFocusRequester) { SidebarFocusProperties(sidebarFocusRequester) }
                )
                // Interior cells keep the default focus search.
                else -> Modifier
            }
            // Reading restorationTrigger.value here subscribes this composition to it, so bumping
            // the trigger recomposes the cards.
            PosterCard(
                movie = movie,
                // The very first cell of the grid also carries the grid's entry focus requester
                modifier = Modifier
                    .weight(1f)
                    .then(if (rowIndex == 0 && rowItemIndex == 0) Modifier.focusRequester(firstGridItemFocusRequester) else Modifier)
                    .focusRequester(requester)
                    .onFocusChanged(onFocusChangedHandler)
                    .then(edgeFocus),
                onClick = onMovieClick,
                isFocused = isSoughtMovie,
                focusTrigger = restorationTrigger.value,
            )
        }
        // Pad an incomplete row with empty cells so the cards keep the column width
        repeat(columnCount - rowItems.size) {
            // Example: with columnCount 5 and 3 items, two spacers are added; with columnCount at
            // or below the item count, repeat adds none.
            Spacer(Modifier.weight(1f))
        }
    }
}
