/*
 * Turns each list of cached rows from a flow into playable movies. Rows whose stored stream flag
 * is 0 are dropped. The remaining rows are mapped to Movie with the constructor's media type and
 * sent on as one list to the downstream collector.
 */
package com.ellania.repository

import com.ellania.data.local.CachedMovie
import com.ellania.model.Movie
import kotlinx.coroutines.flow.FlowCollector

class MoviesByCategoryCollector<T>(
    private val downstream: FlowCollector<List<Movie>>,
    private val repository: TmdbRepository,
    private val mediaType: String
) : FlowCollector<T> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: T) {
        val cached = value as List<CachedMovie>
        // Filter out IDs we KNOW don't have streams (cache = 0)
        val validCached = cached.filter { c ->
            val hasStream = repository.streamAvailabilityDao.getHasStream(c.id)
            // A null flag means the row was never checked, so it is kept. For example, a flag of 1
            // or null keeps the row, while 0 drops it.
            hasStream == null || hasStream != 0
        }
        downstream.emit(validCached.map { c ->
            Movie(
                id = c.id,
                title = c.title.orEmpty(),
                posterPath = c.posterPath,
                backdropPath = c.backdropPath,
                overview = c.overview,
                releaseDate = c.releaseDate,
                voteAverage = c.voteAverage,
                mediaType = mediaType,
                isPlayable = true,
                isVerified = true
            )
        })
    }
}
