package com.ellania.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ellania.scraper.StreamLink
import com.ellania.ui.theme.CinemaColors

internal class StreamSelectionContent(
    private val streams: List<StreamLink>,
    private val isLoading: Boolean,
    private val onStreamSelected: (StreamLink) -> Unit
) {
    // Content of the AnimatedContent block; showLoading is the animated target state
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, showLoading: Boolean) {
        // Branch on the target state passed in, not the isLoading field, so each AnimatedContent
        // state draws its own content. Loading is checked before emptiness, so an empty list still
        // loading shows placeholders.
        if (showLoading) {
            // Shimmer placeholders
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Always three placeholder rows, whatever number of streams later arrives.
                repeat(3) {
                    ShimmerStreamRow()
                }
            }
        } else if (streams.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "No streams available",
                    fontSize = 16.sp,
                    color = CinemaColors.TextSecondary
                )
            }
        } else {
            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // isLoading reaches the rows as isLoadingPlayer and is separate from showLoading,
                // so the list stays visible while a player loads.
                streamItems(
                    streams = streams, 
                    isLoadingPlayer = isLoading,
                    onStreamSelected = onStreamSelected
                )
            }
        }
    }
}
