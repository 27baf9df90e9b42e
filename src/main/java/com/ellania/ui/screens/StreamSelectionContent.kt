/*
 * Shows the stream-choice area in one of three states: shimmer placeholder rows, a centred
 * empty-list message, or a scrollable list of stream rows. StreamSelectionContent captures the
 * stream list, a player-loading flag and a selection callback. Its invoke is called as the body of
 * an AnimatedContent whose target state arrives as showLoading. The branch is chosen from
 * showLoading and whether the list is empty. The captured isLoading flag is only forwarded to
 * streamItems, where it blocks selection rather than switching states.
 */
package com.ellania.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ellania.scraper.StreamLink
import com.ellania.ui.theme.CinemaColors
import com.ellania.ui.theme.cinemaTvFocusSoft

/**
 * All inputs are read-only vals, so new streams, a new loading flag or a new callback need a new
 * instance.
 */
internal class StreamSelectionContent(
    private val streams: List<StreamLink>,
    private val isLoading: Boolean,
    private val onStreamSelected: (StreamLink) -> Unit
) {
    // Content of the AnimatedContent block; showLoading is the animated target state
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, showLoading: Boolean) {
        // Loading takes priority, so even a non-empty streams list stays hidden while showLoading
        // is true.
        if (showLoading) {
            // Shimmer placeholders
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Always three placeholders, however many streams eventually arrive.
                repeat(3) {
                    ShimmerStreamRow()
                }
            }
        } else if (streams.isEmpty()) {
            // Reached only when loading is finished and the list has zero entries; fillMaxSize
            // centres the message in whatever space the parent gives.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "No streams available",
                    fontSize = 16.sp,
                    color = CinemaColors.textSecondary
                )
            }
        } else {
            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Passes isLoading on as isLoadingPlayer, so rows stay visible but ignore
                // selection while it is true.
                streamItems(
                    streams = streams, 
                    isLoadingPlayer = isLoading,
                    onStreamSelected = onStreamSelected
                )
            }
        }
    }
}

/** A stream row's placeholder while the streams load. */
@Composable
internal fun ShimmerStreamRow() {
    ShimmerBox(Modifier.fillMaxWidth().height(52.dp))
}

/** One row a stream (quality, name, source); choosing one is ignored while the player loads. */
internal fun LazyListScope.streamItems(
    streams: List<StreamLink>,
    isLoadingPlayer: Boolean,
    onStreamSelected: (StreamLink) -> Unit,
) {
    items(streams) { stream ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(CinemaColors.cardSurface)
                .cinemaTvFocusSoft { if (!isLoadingPlayer) onStreamSelected(stream) }
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(stream.quality, color = CinemaColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(12.dp))
            // Falls back to source when title is null, so such a row shows the source both here
            // and in the trailing text. weight(1f) makes this the only flexible child, so it alone
            // shrinks and ends in an ellipsis on a narrow row.
            Text(
                stream.title ?: stream.source,
                color = CinemaColors.textSecondary,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(12.dp))
            Text(stream.source, color = CinemaColors.textSecondary, fontSize = 13.sp)
        }
    }
}
