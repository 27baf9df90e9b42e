package com.ellania.ui

import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.Player

internal class SetSubtitleLanguageAction(
    private val player: Player,
    private val lang: String,
    private val showAudioSubtitlesDialog: MutableState<Boolean>
) : () -> Unit {
    /**
     * Built from the current parameters, so only the preferred text language changes, and text
     * tracks are enabled again after "Off", before the dialog closes.
     */
    override fun invoke() {
        player.trackSelectionParameters = player.trackSelectionParameters
            .buildUpon()
            .setPreferredTextLanguage(lang)
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
            .build()
        showAudioSubtitlesDialog.value = false
    }
}
