package com.ellania.viewmodel

import com.ellania.data.local.WatchHistory
import com.ellania.model.Movie
import com.ellania.repository.TmdbRepository
import kotlinx.coroutines.flow.FlowCollector

/**
 * Turns each watch-history emission into Movie cards and replaces the whole continue-watching
 * list, keeping the entries' order.
 */
class ContinueWatchingCollector(
    private val viewModel: MainViewModel
) : FlowCollector<List<WatchHistory>> {
    override suspend fun emit(value: List<WatchHistory>) {
        viewModel._continueWatching.value = value.map { entry ->
            Movie(
                id = entry.imdbId,
                title = entry.title,
                overview = "",
                posterPath = entry.posterPath,
                backdropPath = null,
                voteAverage = 0.0,
                releaseDate = null,
                mediaType = entry.mediaType,
                isVerified = TmdbRepository.isVerified(entry.imdbId),
                // Resume data rides on the card. A position of 300 with a duration of 1200 gives
                // progress 0.25.
                lastPosition = entry.lastPosition,
                seasonNumber = entry.seasonNumber,
                episodeNumber = entry.episodeNumber,
                // Progress is only known when the total duration has been recorded
                progress = if (entry.duration > 0) entry.lastPosition.toFloat() / entry.duration else null
            )
        }
    }
}
