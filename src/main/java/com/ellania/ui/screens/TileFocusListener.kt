/*
 * Focus-change callback that writes this tile's requester into the shared last-focused state on
 * each focus gain; losing focus leaves the stored requester unchanged.
 */
package com.ellania.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState

// Remembers the focused tile as the last focused content
internal class TileFocusListener(
    private val tileFR: FocusRequester,
    private val lastFocusedContentFR: MutableState<FocusRequester?>
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        if (focusState.isFocused) {
            lastFocusedContentFR.value = tileFR
        }
    }
}
