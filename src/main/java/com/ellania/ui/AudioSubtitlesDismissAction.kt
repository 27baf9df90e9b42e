/*
 * Hides the audio and subtitles dialog by setting its shared visibility flag to false when
 * invoked.
 */
package com.ellania.ui

import androidx.compose.runtime.MutableState

internal class AudioSubtitlesDismissAction(
    private val showAudioSubtitlesDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showAudioSubtitlesDialog.value = false
    }
}
