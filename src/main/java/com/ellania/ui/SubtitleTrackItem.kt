/*
 * Renders one subtitle row from the first format of the group at the index; a click sets that
 * language as the preferred text language and turns text tracks back on.
 */
package com.ellania.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.media3.common.Player
import androidx.media3.common.Tracks

internal class SubtitleTrackItem(
    private val items: List<Tracks.Group>,
    private val player: Player,
    private val showAudioSubtitlesDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val track = items[index]
        val format = track.getTrackFormat(0)
        // A missing language gives "Sub 2" for index 1.
        val lang = format.language ?: "Sub ${index + 1}"
        val label = format.label ?: lang
        TrackRow(
            text = label,
            onClick = SetSubtitleLanguageAction(player, lang, showAudioSubtitlesDialog),
            modifier = Modifier
        )
    }
}
