/*
 * Writes the target's focus flag into the given state on each focus change, so composables that
 * read it recompose.
 */
package com.ellania.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class FocusChangedListener(
    private val isFocusedState: MutableState<Boolean>
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        isFocusedState.value = focusState.isFocused
    }
}
