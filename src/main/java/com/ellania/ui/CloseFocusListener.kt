/*
 * Copies whether the observed target is focused into the shared closeFocused state on every focus
 * change.
 */
package com.ellania.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class CloseFocusListener(
    private val closeFocused: MutableState<Boolean>
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        closeFocused.value = focusState.isFocused
    }
}
