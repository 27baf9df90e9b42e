/*
 * Sets the preferred audio language on a copy of the current track selection parameters, keeping
 * their other settings, then closes the audio/subtitles dialog.
 */
package com.ellania.ui

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

internal class SetAudioLanguageAction(
    private val player: Player,
    private val lang: String,
    private val showAudioSubtitlesDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        player.trackSelectionParameters = player.trackSelectionParameters
            .buildUpon()
            .setPreferredAudioLanguage(lang)
            .build()
        showAudioSubtitlesDialog.value = false
    }
}
