/*
 * Lays out one row of the genre grid as equal-width tiles, with trailing spacers so that short
 * rows line up with full ones. Each tile keeps its own FocusRequester, keyed by its flat index. A
 * focused tile records that requester in lastFocusedContentFR. A click stores the tile's index in
 * lastSelectedGenreIndex and then calls onGenreSelected. A change to that shared index restarts
 * every tile's effect, and the matching tile asks for focus.
 */
package com.ellania.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp

// One row of the genre grid, shown as an item of the search screen's lazy list.
@Composable
internal fun GenreRow(
    rows: List<List<GenreItem>>,
    rowIndex: Int,
    columnCount: Int,
    lastSelectedGenreIndex: MutableState<Int>,
    lastFocusedContentFR: MutableState<FocusRequester?>,
    onGenreSelected: (GenreItem) -> Unit,
    firstGridItemFocusRequester: FocusRequester,
    searchBarFocusRequester: FocusRequester,
    sidebarFocusRequester: FocusRequester?
) {
    // Throws if rowIndex is outside rows, so the caller must pass a valid index.
    val row = rows[rowIndex]

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The flat index assumes every earlier row holds exactly columnCount genres. For example,
        // with 4 columns, row 2, column 1 gives 2*4+1 = 9.
        row.forEachIndexed { colIndex, genre ->
            val itemIndex = rowIndex * columnCount + colIndex
            // Only the top-left tile also attaches firstGridItemFocusRequester, so other code can
            // move focus into the grid.
            val isFirstCard = rowIndex == 0 && colIndex == 0

            val itemFocusRequester = remember(itemIndex) { FocusRequester() }

            // Restore focus to the genre that was selected last
            LaunchedEffect(lastSelectedGenreIndex.value) {
                // A negative index matches no tile, because itemIndex is never negative.
                if (itemIndex == lastSelectedGenreIndex.value) {
                    itemFocusRequester.requestFocus()
                }
            }

            val cardModifier = Modifier
                .weight(1f)
                .then(if (isFirstCard) Modifier.focusRequester(firstGridItemFocusRequester) else Modifier)
                .focusRequester(itemFocusRequester)
                .onFocusChanged(remember(itemFocusRequester) {
                    { state: FocusState ->
                        if (state.isFocused) {
                            // Keeps the most recently focused tile in shared state so that other
                            // code can refocus it.
                            lastFocusedContentFR.value = itemFocusRequester
                        }
                    }
                })
                .then(
                    when {
                        // The first matching branch wins. The top-left tile gets both search-bar
                        // and sidebar handling. Other top-row tiles send "up" to the search bar.
                        // Other first-column tiles get the sidebar properties. Inner tiles keep
                        // default focus movement.
                        isFirstCard -> Modifier.focusProperties(
                            remember(sidebarFocusRequester) { TileFocusProperties(searchBarFocusRequester, sidebarFocusRequester) }
                        )
                        rowIndex == 0 -> Modifier.focusProperties(
                            remember<FocusProperties.() -> Unit> {
                                { up = searchBarFocusRequester }
                            }
                        )
                        colIndex == 0 -> Modifier.focusProperties(
                            remember(sidebarFocusRequester) { TileSidebarFocusProperties(sidebarFocusRequester) }
                        )
                        else -> Modifier
                    }
                )

            val clickHandler = remember(lastSelectedGenreIndex, itemIndex, onGenreSelected, genre) {
                {
                    // Written before the callback so that a later change of the index refocuses
                    // this tile.
                    lastSelectedGenreIndex.value = itemIndex
                    onGenreSelected(genre)
                }
            }

            GenreTile(
                genre = genre,
                modifier = cardModifier,
                onClick = clickHandler,
                null
            )
        }
        // With 4 columns and 3 genres, one weighted spacer fills the last slot. A negative count
        // runs no spacers.
        repeat(columnCount - row.size) {
            Spacer(modifier = Modifier.weight(1f))
        }
    }
}
