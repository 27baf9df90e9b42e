/*
 * When the TMDB key dialog is shown, this copies the saved custom key into the input field and
 * moves focus there; otherwise it does nothing.
 */
package com.ellania.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

@Suppress("NOTHING_TO_INLINE")
internal suspend inline fun CoroutineScope.prefillTmdbKeyInput(inputFocusRequester: FocusRequester, showTmdbKeyDialog: MutableState<Boolean>, customTmdbApiKey: State<String?>, keyInput: MutableState<String>) {
    if (showTmdbKeyDialog.value) {
        val tmdbKey = customTmdbApiKey.value
        // With no saved key the field is set to empty, so text from an earlier edit does not stay.
        keyInput.value = tmdbKey ?: ""
        inputFocusRequester.requestFocus()
    }
}
