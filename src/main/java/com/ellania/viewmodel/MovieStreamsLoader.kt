package com.ellania.viewmodel

import com.ellania.model.Movie
import kotlinx.coroutines.CoroutineScope

/**
 * Collects the repository's stream-link flow for [movie] into [model].
 */
class MovieStreamsLoader(
    private val model: DetailsViewModel,
    private val movie: Movie,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Suspends until the stream-link flow completes, so invoke returns only after the last
        // emission is collected.
        model.repository.getStreamLinkFlow(movie)
            .collect(MovieStreamCollector(model))
    }
}
