package com.ellania.ui.screens

import android.widget.EditText
import androidx.compose.runtime.MutableState

class SearchEditTextHintUpdater(
    private val localQuery: MutableState<String>,
    private val searchFocused: MutableState<Boolean>,
    private val keyboardEnabled: MutableState<Boolean>
) : (EditText) -> Unit {
    override fun invoke(et: EditText) {
        // Only update the text when it differs from the query
        if (et.text.toString() != localQuery.value) {
            et.setText(localQuery.value)
            // Moves the cursor to the end after replacing the text.
            et.setSelection(localQuery.value.length)
        }

        // Dynamic hint based on state
        et.hint = when {
            searchFocused.value && !keyboardEnabled.value -> "Press ● Select to start typing"
            else -> "Search movies, TV shows…"
        }
        // Make hint more visible when showing "Press ● Select"
        et.setHintTextColor(
            when {
                searchFocused.value && !keyboardEnabled.value -> 0xD9E50914.toInt() // Red accent (85%)
                else -> 0x80B3B3B3.toInt()
            }
        )
    }
}
