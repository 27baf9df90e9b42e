/*
 * Fills the lazy list of the audio and subtitles dialog from two lists of player track groups.
 * Each non-empty list adds a header and then one row per group. The subtitle section also puts an
 * off row ahead of its track rows. The empty message appears only when both lists are empty. Each
 * row class gets the player, the visibility flag and, except for subtitle rows, the dialog focus
 * requester.
 */
package com.ellania.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.media3.common.Player
import androidx.media3.common.Tracks

internal class AudioSubtitlesLazyContent(
    private val audioGroups: List<Tracks.Group>,
    private val subtitleGroups: List<Tracks.Group>,
    private val dialogFocusRequester: FocusRequester,
    private val player: Player,
    private val showAudioSubtitlesDialog: MutableState<Boolean>
) : (LazyListScope) -> Unit {
    
    override fun invoke(lazyListScope: LazyListScope) {
        with(lazyListScope) {
            // Audio section
            if (audioGroups.isNotEmpty()) {
                item { AudioHeader() }
                // The row count is the number of groups, and the lambda's index picks the group;
                // with key = null, Compose keys each row by its position.
                items(count = audioGroups.size, key = null, contentType = ItemContentTypeProvider(audioGroups)) { AudioTrackItem(audioGroups, dialogFocusRequester, player, showAudioSubtitlesDialog).invoke(this, it) }
            }

            // Subtitle section
            if (subtitleGroups.isNotEmpty()) {
                item { SubtitleHeader() }
                // This row appears only when subtitle groups exist, always before the subtitle
                // track rows.
                item { OffTrackItem(audioGroups, dialogFocusRequester, player, showAudioSubtitlesDialog).invoke(this) }
                items(count = subtitleGroups.size, key = null, contentType = ItemContentTypeProvider(subtitleGroups)) { SubtitleTrackItem(subtitleGroups, player, showAudioSubtitlesDialog).invoke(this, it) }
            }
            
            // Show message if no tracks available
            if (audioGroups.isEmpty() && subtitleGroups.isEmpty()) {
                item { AudioSubtitlesEmptyMessage() }
            }
        }
    }
}
