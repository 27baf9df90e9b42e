/*
 * Returns at once while the dialog flag is false; otherwise it suspends for 100 ms before asking
 * for focus.
 */
package com.ellania.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Moves focus into the audio/subtitles dialog shortly after it is shown. */
internal class FocusDialogAfterDelay(
    private val dialogFocusRequester: FocusRequester,
    private val showAudioSubtitlesDialog: MutableState<Boolean>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        if (!showAudioSubtitlesDialog.value) return
        delay(100L)
        // Any exception thrown by requestFocus is caught and ignored, so the coroutine ends
        // normally.
        try {
            dialogFocusRequester.requestFocus()
        } catch (e: Exception) {
        }
    }
}
