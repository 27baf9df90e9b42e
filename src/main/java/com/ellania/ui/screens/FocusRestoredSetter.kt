/*
 * Callback that sets the shared focusRestored flag to true each time it is invoked and never
 * clears it.
 */
package com.ellania.ui.screens

import androidx.compose.runtime.MutableState

private class FocusRestoredSetter(
    private val focusRestored: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        focusRestored.value = true
    }
}
