/*
 * Zero-argument action that focuses a given target in a coroutine, where requestFocusSafely
 * handles a failure, or else focuses the EditText or search bar directly.
 */
package com.ellania.ui.screens

import android.widget.EditText

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.launch

// Without a target, focus falls back to the EditText, then to the search bar
internal class RequestFocusAction(
    private val target: FocusRequester?,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val editTextRef: MutableState<EditText?>,
    private val searchBarFocusRequester: FocusRequester
) : () -> Unit {
    override fun invoke() {
        if (target != null) {
            // Launched in scope, so the target's request may run after invoke returns.
            scope.launch {
                requestFocusSafely(target, editTextRef, searchBarFocusRequester)
            }
        } else {
            val edit = editTextRef.value
            if (edit != null) {
                edit.requestFocus()
            } else {
                // An exception here is swallowed and focus stays where it was.
                try { searchBarFocusRequester.requestFocus() } catch (_: Exception) {}
            }
        }
    }
}
