/*
 * Copies an Android text field's finished edits into a Compose MutableState; the before-change and
 * on-change callbacks do nothing.
 */
package com.ellania.ui.screens

import android.text.Editable
import android.text.TextWatcher

import androidx.compose.runtime.MutableState

class LocalQueryWatcher(
    private val localQuery: MutableState<String>
) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        val newText = s?.toString().orEmpty()
        // Skips the write when the text already matches; a null Editable counts as empty text.
        if (newText != localQuery.value) localQuery.value = newText
    }
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
