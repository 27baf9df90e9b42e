package com.ellania.ui

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

/**
 * Picking "Off" changes the text-language preference and closes the dialog.
 */
internal class DisableSubtitlesAction(
    private val player: Player,
    private val showAudioSubtitlesDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Built from the current parameters, so only the text-language preference is replaced.
        player.trackSelectionParameters = player.trackSelectionParameters
            .buildUpon()
            .setPreferredTextLanguage("")
            .build()
        showAudioSubtitlesDialog.value = false
    }
}
