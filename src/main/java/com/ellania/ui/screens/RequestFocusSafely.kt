/*
 * Suspend helper that asks the target requester for focus and, only if that throws, falls back to
 * the EditText, then to the search bar.
 */
package com.ellania.ui.screens

import android.widget.EditText
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

internal suspend fun requestFocusSafely(
    target: FocusRequester,
    editTextRef: MutableState<EditText?>,
    searchBarFocusRequester: FocusRequester
) {
    try {
        target.requestFocus()
    } catch (_: Exception) {
        val edit = editTextRef.value
        if (edit != null) {
            edit.requestFocus()
        } else {
            // Last fallback; its failure is ignored.
            try { searchBarFocusRequester.requestFocus() } catch (_: Exception) {}
        }
    }
}
