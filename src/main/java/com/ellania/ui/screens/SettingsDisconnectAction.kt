package com.ellania.ui.screens

import com.ellania.viewmodel.SettingsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Click handler that disconnects the Real-Debrid account in the given scope.
internal fun disconnectRdAction(
    scope: CoroutineScope,
    settingsViewModel: SettingsViewModel,
): () -> Unit = {
    scope.launch { settingsViewModel.disconnectRd() }
}
