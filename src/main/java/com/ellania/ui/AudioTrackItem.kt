/*
 * Renders one audio-track row: it takes the first format of the group at the index, shows its
 * label, and a click sets that language as preferred.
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

internal class AudioTrackItem(
    private val items: List<Tracks.Group>,
    private val dialogFocusRequester: FocusRequester,
    private val player: Player,
    private val showAudioSubtitlesDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val track = items[index]
        val format = track.getTrackFormat(0)
        // Without a language, a one-based name is used, so index 2 gives "Track 3", and that name
        // is also what gets set as the preferred language.
        val lang = format.language ?: "Track ${index + 1}"
        val label = format.label ?: lang
        // Only row 0 gets the dialog focus requester.
        val selected = index == 0
        val itemModifier = Modifier
        val rowModifier = if (selected) {
            itemModifier.focusRequester(dialogFocusRequester)
        } else {
            itemModifier
        }
        TrackRow(
            text = label,
            onClick = SetAudioLanguageAction(player, lang, showAudioSubtitlesDialog),
            modifier = rowModifier
        )
    }
}
