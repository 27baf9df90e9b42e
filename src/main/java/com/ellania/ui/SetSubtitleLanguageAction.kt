package com.ellania.ui

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

internal class SetSubtitleLanguageAction(
    private val player: Player,
    private val lang: String,
    private val showAudioSubtitlesDialog: MutableState<Boolean>
) : () -> Unit {
    /**
     * Built from the current parameters, so only the preferred text language changes before the
     * dialog closes.
     */
    override fun invoke() {
        player.trackSelectionParameters = player.trackSelectionParameters
            .buildUpon()
            .setPreferredTextLanguage(lang)
            .build()
        showAudioSubtitlesDialog.value = false
    }
}
