/*
 * Click handler that saves the typed TMDB key through the view model in the given scope and hides
 * the dialog.
 */
package com.ellania.ui.screens

import androidx.compose.runtime.MutableState
import com.ellania.viewmodel.SettingsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SaveTmdbKeyAction(private val scope: CoroutineScope, private val settingsViewModel: SettingsViewModel, private val keyInput: MutableState<String>, private val showTmdbKeyDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        scope.launch { 
            // The input is read inside the coroutine rather than at click time, and surrounding
            // whitespace is trimmed before saving.
            val keyToSave = keyInput.value.trim()
            settingsViewModel.saveCustomTmdbApiKey(keyToSave)
        }
        // The dialog hides at once, without waiting for the save.
        showTmdbKeyDialog.value = false
    }
}
