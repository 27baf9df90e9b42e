/*
 * Focus-change callback for one movie item: each focus gain stores the item's requester as the
 * last focused content, and a gain on the restoration target sets the shared restored flag.
 */
package com.ellania.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import com.ellania.model.Movie

// Remembers the focused movie item and marks focus as restored when the restoration target gets focus
internal class FocusRestorationListener(
    private val itemFR: FocusRequester,
    private val movie: Movie,
    private val effectiveFocusRestorationId: Int,
    private val lastFocusedContentFR: MutableState<FocusRequester?>,
    private val restorationTrigger: MutableState<Int>,
    private val focusRestored: MutableState<Boolean>,
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        if (focusState.isFocused) {
            lastFocusedContentFR.value = itemFR
            // Only the target movie counts, and only when the trigger is above zero; losing focus
            // changes nothing.
            if (movie.id == effectiveFocusRestorationId &&
                restorationTrigger.value > 0
            ) {
                focusRestored.value = true
            }
        }
    }
}
