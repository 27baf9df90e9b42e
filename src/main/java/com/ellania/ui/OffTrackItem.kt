/*
 * Renders the "Off" row of the subtitle list; clicking it runs DisableSubtitlesAction, which
 * switches text tracks off and closes the dialog.
 */
package com.ellania.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.media3.common.Player
import androidx.media3.common.Tracks

internal class OffTrackItem(
    private val audioGroups: List<Tracks.Group>,
    private val dialogFocusRequester: FocusRequester,
    private val player: Player,
    private val showAudioSubtitlesDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // With no audio groups, this row takes the dialog focus requester, because there is then
        // no audio row at index 0 to hold it.
        val itemModifier = if (audioGroups.isEmpty()) {
            Modifier.focusRequester(dialogFocusRequester)
        } else {
            Modifier
        }
        TrackRow(
            text = "Off",
            onClick = DisableSubtitlesAction(
                player = player,
                showAudioSubtitlesDialog = showAudioSubtitlesDialog
            ),
            modifier = itemModifier
        )
    }
}
