/*
 * Renders the search bar as a lazy-list item: a rounded box wrapping a search icon and an input
 * row that embeds an Android EditText through AndroidView. SearchBarContent holds the shared
 * states and focus requesters and forwards them unchanged to SearchBarInput. SearchBarInput passes
 * them on to the EditText factory, the hint updater, the focus properties and the clear action.
 * Two shared flags, search focus and keyboard mode, drive the box's background, border and icon
 * tint. The query lives in localQuery, and a clear icon appears only while that text is non-empty.
 */
package com.ellania.ui.screens

import android.widget.EditText
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.ellania.ui.theme.CinemaColors
import kotlinx.coroutines.CoroutineScope

/** Search bar item: an embedded EditText with a search icon and a clear button. */

internal class SearchBarContent(
    private val searchFocused: MutableState<Boolean>,
    private val keyboardEnabled: MutableState<Boolean>,
    private val searchBarFocusRequester: FocusRequester,
    private val sidebarFocusRequester: FocusRequester,
    private val localQuery: MutableState<String>,
    private val editTextRef: MutableState<EditText?>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val lastFocusedContentFR: MutableState<FocusRequester?>,
    private val firstGridItemFocusRequester: FocusRequester,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
            // Reading both values during composition makes this item recompose whenever focus or
            // keyboard mode changes, so the styling below never goes stale.
            val focused = searchFocused.value
            val keyboard = keyboardEnabled.value
                // The border has three states: unfocused is 2dp and transparent, focused without
                // keyboard is 3dp accent at 60% alpha, and focused with keyboard is 2dp solid
                // accent.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            if (focused) Color(0xFF333333) else Color(0xFF222222),
                            RoundedCornerShape(24.dp)
                        )
                        .border(
                            width = if (focused && !keyboard) 3.dp else 2.dp,
                            color = when {
                                // This branch must come before the plain focused one, since that
                                // branch would also match the keyboard case and take the dimmer
                                // colour.
                                focused && keyboard -> CinemaColors.accentRed
                                focused -> CinemaColors.accentRed.copy(alpha = 0.6f)
                                else -> Color.Transparent
                            },
                            shape = RoundedCornerShape(24.dp)
                        )
                        .padding(horizontal = 20.dp, vertical = 12.dp)
                ) {
                    // Centers the icon and the input vertically so the icon lines up with the
                    // EditText text regardless of its measured height.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Default.Search, null,
                            modifier = Modifier.padding(end = 12.dp),
                            tint = if (focused) CinemaColors.accentRed else CinemaColors.textSecondary
                        )
                        // The same state objects are handed down, not copies, so changes made
                        // inside the EditText callbacks are seen by this bar and by the rest of
                        // the screen.
                        SearchBarInput(
                            localQuery,
                            searchFocused,
                            keyboardEnabled,
                            editTextRef,
                            searchBarFocusRequester,
                            sidebarFocusRequester,
                            firstGridItemFocusRequester,
                            scope,
                            listState,
                            lastFocusedContentFR,
                            Modifier.weight(1f),
                        )
                    }
                }
                // Adds 32dp of empty space below the bar, inside the same list item, before the
                // results that follow.
                Spacer(modifier = Modifier.height(32.dp))
            }
        }

/**
 * The search field: the EditText (opened for typing by OK), and a clear button while there is text.
 */
@Composable
internal fun SearchBarInput(
    localQuery: MutableState<String>,
    searchFocused: MutableState<Boolean>,
    keyboardEnabled: MutableState<Boolean>,
    editTextRef: MutableState<EditText?>,
    searchBarFocusRequester: FocusRequester,
    sidebarFocusRequester: FocusRequester?,
    firstGridItemFocusRequester: FocusRequester,
    scope: CoroutineScope,
    listState: LazyListState,
    lastFocusedContentFR: MutableState<FocusRequester?>,
    modifier: Modifier = Modifier,
) {
                    // The caller's modifier, a weight from the bar's row, lets this row take all
                    // width left after the search icon.
                    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
                        // AndroidView calls the factory once to create the EditText and runs
                        // update after creation and again on recompositions that change what it
                        // reads. The weight keeps the text area stretching while the clear icon
                        // takes only its own width.
                        AndroidView(
                            factory = SearchEditTextFactory(
                                editTextRef,
                                scope,
                                searchFocused,
                                listState,
                                lastFocusedContentFR,
                                keyboardEnabled,
                                firstGridItemFocusRequester,
                                sidebarFocusRequester,
                                localQuery,
                            ),
                            modifier = Modifier
                                .weight(1f)
                                .focusRequester(searchBarFocusRequester)
                                .focusProperties(
                                    remember(sidebarFocusRequester) { SidebarFocusProperties(sidebarFocusRequester) }
                                ),
                            update = remember(localQuery) {
                                // Keyed on the localQuery state object, so the same updater is
                                // reused across recompositions until a different state object is
                                // passed in.
                                SearchEditTextHintUpdater(localQuery, searchFocused, keyboardEnabled)
                            }
                        )
                        // Reading the query here makes the clear icon appear and disappear as the
                        // text changes between empty and non-empty.
                        if (localQuery.value.isNotEmpty()) {
                            // "Clear" is the content description read by accessibility services;
                            // the click action is remembered per localQuery state object.
                            Icon(
                                Icons.Default.Close, "Clear",
                                modifier = Modifier
                                    .padding(start = 12.dp)
                                    .clickable(onClick = remember(localQuery) { ClearLocalQueryAction(localQuery) }),
                                tint = CinemaColors.textSecondary
                            )
                        }
                    }
}
