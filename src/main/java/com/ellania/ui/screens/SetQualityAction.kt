/*
 * Click handler for one quality option: it starts saving that option as the preferred quality in
 * the given scope and closes the quality dialog.
 */
package com.ellania.ui.screens

import androidx.compose.runtime.MutableState
import com.ellania.data.local.QualityPreference
import com.ellania.viewmodel.SettingsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SetQualityAction(private val scope: CoroutineScope, private val settingsViewModel: SettingsViewModel, private val option: QualityPreference, private val showQualityDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        scope.launch { settingsViewModel.setPreferredQuality(option) }
        // The dialog closes without waiting for the launched save to finish.
        showQualityDialog.value = false
    }
}
