/*
 * Click handler that clears the saved custom TMDB key: it empties the input field, starts the view
 * model's clear call in the given scope, then hides the dialog.
 */
package com.ellania.ui.screens

import androidx.compose.runtime.MutableState
import com.ellania.viewmodel.SettingsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ClearTmdbKeyAction(private val scope: CoroutineScope, private val settingsViewModel: SettingsViewModel, private val keyInput: MutableState<String>, private val showTmdbKeyDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        keyInput.value = ""
        scope.launch { 
            settingsViewModel.clearCustomTmdbApiKey() 
        }
        // The dialog hides at once, because launch returns without waiting for the clear to
        // finish.
        showTmdbKeyDialog.value = false
    }
}
