/*
 * Draws one row of the player's episode list inside a lazy list and switches playback when the row
 * is chosen. invoke reads the (number, title) pair at index i and marks the row current when its
 * number equals episodeNum. It then builds a focusable Box. Enter, D-pad center and click each
 * hide the episodes panel, clear the shared episode list and ask the hosting PlayerActivity to
 * load that episode. The current row also attaches currentEpFR, so callers can move focus to it.
 */
package com.ellania.ui

import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class EpisodeItem(
    private val items: List<Pair<Int, String>>,
    private val episodeNum: Int?,
    private val currentEpFR: FocusRequester,
    private val context: Context,
    private val seasonNum: Int?,
    private val showEpisodesPanel: MutableState<Boolean>,
    private val episodesList: MutableState<List<Pair<Int, String>>>,
) {
    @OptIn(ExperimentalComposeUiApi::class)
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items, or this throws.
        val (epNum, epTitle) = items[i]
        // When episodeNum is null no row is current, so currentEpFR is attached to no row.
        val isCurrent = episodeNum != null && epNum == episodeNum
        // Kept per row across recompositions and used only to pick the focus highlight.
        val epFocused = remember { mutableStateOf(false) }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .onFocusChanged { state ->
                    epFocused.value = state.isFocused
                }
                .focusable()
                .focusProperties {
                    // Cancelling left and right focus moves keeps horizontal D-pad presses from
                    // moving focus off this row.
                    left = FocusRequester.Cancel
                    right = FocusRequester.Cancel
                }
                .onKeyEvent { ke ->
                    val nativeEvent = ke.nativeKeyEvent
                    // Only key-down is handled; key-up and other types return false, so other
                    // handlers still see them.
                    if (ke.type == KeyEventType.KeyDown) {
                        when (nativeEvent.keyCode) {
                            // Acts like a click. A null seasonNum falls back to 1, so episode 3
                            // with no season loads as (1, 3).
                            android.view.KeyEvent.KEYCODE_DPAD_CENTER,
                            android.view.KeyEvent.KEYCODE_ENTER -> {
                                showEpisodesPanel.value = false
                                episodesList.value = emptyList()
                                (context as? PlayerActivity)?.loadEpisode(seasonNum ?: 1, epNum)
                                true
                            }
                            // Left closes the panel without changing episode, and returning true
                            // consumes the key.
                            android.view.KeyEvent.KEYCODE_DPAD_LEFT -> {
                                showEpisodesPanel.value = false
                                episodesList.value = emptyList()
                                true
                            }
                            else -> false
                        }
                    } else {
                        false
                    }
                }
                .then(if (isCurrent) Modifier.focusRequester(currentEpFR) else Modifier)
                .background(when {
                    // The current-row tint is checked first, so a focused current row keeps its
                    // red tint.
                    isCurrent -> Color(0xFFE50914).copy(alpha = 0.3f)
                    epFocused.value -> Color.White.copy(alpha = 0.15f)
                    else -> Color.Transparent
                })
                .clickable {
                    showEpisodesPanel.value = false
                    episodesList.value = emptyList()
                    (context as? PlayerActivity)?.loadEpisode(seasonNum ?: 1, epNum)
                }
                .padding(12.dp)
        ) {
            // The label reads like "E4 · Title", and long titles are cut to two lines with an
            // ellipsis.
            Text(
                "E$epNum · $epTitle",
                color = if (isCurrent) Color(0xFFE50914) else Color.White,
                fontSize = 14.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
    }
}
