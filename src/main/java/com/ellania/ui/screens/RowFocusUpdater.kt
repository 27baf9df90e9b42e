/*
 * Focus-change callback that copies whether a row has focus into a shared boolean state.
 */
package com.ellania.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class RowFocusUpdater(private val rowFocused: MutableState<Boolean>) : (FocusState) -> Unit {
    override fun invoke(it: FocusState) { rowFocused.value = it.isFocused }
}
