package com.ellania.ui

import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.Player

/**
 * Picking "Off" clears the text-language preference, disables text tracks (a default or forced
 * subtitle would still be picked otherwise) and closes the dialog.
 */
internal class DisableSubtitlesAction(
    private val player: Player,
    private val showAudioSubtitlesDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Built from the current parameters, so only the text settings are replaced.
        player.trackSelectionParameters = player.trackSelectionParameters
            .buildUpon()
            .setPreferredTextLanguage("")
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            .build()
        showAudioSubtitlesDialog.value = false
    }
}
