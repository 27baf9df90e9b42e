/*
 * Builds a focus callback that copies the element's current focus flag into the shared boolean
 * state.
 */
package com.ellania.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal fun CancelFocusListener(cancelFocused: MutableState<Boolean>): (
  FocusState,
) -> Unit = { fs -> cancelFocused.value = fs.isFocused }
