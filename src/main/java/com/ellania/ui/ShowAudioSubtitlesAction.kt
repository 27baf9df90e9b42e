/*
 * Opens the audio and subtitles dialog by setting its shared flag; calling it again leaves the
 * dialog open.
 */
package com.ellania.ui

import androidx.compose.runtime.MutableState

internal class ShowAudioSubtitlesAction(
    private val showAudioSubtitlesDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showAudioSubtitlesDialog.value = true
    }
}
