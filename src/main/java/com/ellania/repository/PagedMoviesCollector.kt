package com.ellania.repository

import com.ellania.data.local.CachedMovie
import com.ellania.model.Movie
import kotlinx.coroutines.flow.FlowCollector

/**
 * Converts [CachedMovie] → lightweight stub [Movie] with posterPath, backdropPath
 * and overview stored but no originalTitle.
 *
 * The stream-availability check is applied according to [isPreFiltered]:
 *   - true  → no further checks needed
 *   - false → drops movies whose stored availability is 0 via streamAvailabilityDao
 * When a verified snapshot exists, only movies whose ids are in it are kept.
 */
internal class PagedMoviesCollector(
    private val downstream: FlowCollector<List<Movie>>,
    private val isPreFiltered: Boolean,
    private val repository: TmdbRepository,
    private val mediaType: String,
) : FlowCollector<List<CachedMovie>> {
    override suspend fun emit(value: List<CachedMovie>) {
        // Read once per emission, so a whole page is filtered against one snapshot.
        val verified = TmdbRepository.verifiedSnapshot()
        var movies: List<CachedMovie> = value
        // When pre-filtered, the DAO is not queried at all for this page.
        if (!isPreFiltered) {
            // Unknown availability (null) keeps the movie
            movies = value.filter { repository.streamAvailabilityDao.getHasStream(it.id) != 0 }
        }
        // A null snapshot applies no id filter; an empty one drops every movie.
        if (verified != null) {
            movies = movies.filter { verified.contains(it.id) }
        }
        // Empty results are still emitted, so collectors see a cleared page.
        downstream.emit(
            movies.map { movie ->
                Movie(
                    movie.id,
                    movie.title.orEmpty(),
                    null,
                    movie.overview,
                    movie.posterPath,
                    movie.backdropPath,
                    movie.voteAverage,
                    movie.releaseDate,
                    mediaType,
                    true,
                    true,
                )
            },
        )
    }
}
