/*
 * Wraps the view model's disconnectRd call as a suspending function.
 */
package com.ellania.ui.screens

import com.ellania.viewmodel.SettingsViewModel

private suspend fun settingsDisconnectRd(model: SettingsViewModel) {
    model.disconnectRd()
}
