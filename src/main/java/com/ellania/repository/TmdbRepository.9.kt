package com.ellania.repository

import com.ellania.data.local.StreamAvailabilityDao
import com.ellania.data.local.StreamAvailabilityEntity
import com.ellania.model.Movie
import com.ellania.network.GatekeeperApiService
import com.ellania.network.TmdbApiService
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TmdbRepository @Inject constructor(
    private val api: TmdbApiService,
    private val gatekeeper: GatekeeperApiService,
    private val streamAvailabilityDao: StreamAvailabilityDao
) {
    companion object {
        // Set of TMDB IDs that are considered verified
        @Volatile
        private var verifiedIds: Set<Int> = emptySet()

        fun isVerified(tmdbId: Int): Boolean = verifiedIds.contains(tmdbId)
        /**
         * An empty set comes back as null.
         */
        fun verifiedSnapshot(): Set<Int>? = verifiedIds.ifEmpty { null }
    }

    /** Returns true if the stream availability of this title was already checked. */
    suspend fun isStreamChecked(tmdbId: Int): Boolean = withContext(Dispatchers.IO) {
        // Any DAO error counts as unchecked, so the title is screened again.
        try { streamAvailabilityDao.isChecked(tmdbId) > 0 } catch (e: Exception) { false }
    }

    /**
     * Tries to resolve a playable stream URL for a movie and persists the result
     * via [streamAvailabilityDao]. Returns true if a stream is available.
     */
    suspend fun screenMovieStream(movie: Movie): Boolean = withContext(Dispatchers.IO) {
        val streams = StreamFlixExtractor.resolveStream(
            tmdbId = movie.id,
            title  = movie.displayTitle,
            year   = movie.displayYear?.toIntOrNull(),
            isMovie = movie.isMovie
        )
        // The prefix keeps a movie and a TV show with the same TMDB id apart, e.g. "movie:550" and
        // "tv:550".
        val key = "${if (movie.isMovie) "movie" else "tv"}:${movie.id}"
        val hasStream = streams.isNotEmpty()
        // A storage failure is swallowed, so the caller still gets the resolved availability.
        try {
            streamAvailabilityDao.upsert(StreamAvailabilityEntity(
                bingeKey = key,
                tmdbId = movie.id,
                isMovie = movie.isMovie,
                hasStream = hasStream,
                streamUrl = streams.firstOrNull()?.url,
                friendlyName = movie.displayTitle
            ))
        } catch (e: Exception) {}
        hasStream
    }

    suspend fun searchMovies(query: String, page: Int = 1): Result<List<Movie>> =
        withContext(Dispatchers.IO) {
            /** Group mixed TMDB results by media_type, keep only the items that
             *  [filterMoviesWithStreams] returns for their type, and preserve the
             *  original order. Items without a media type are dropped.
             */
            suspend fun filterMixedResults(results: List<Movie>): List<Movie> {
                val byType = results.withIndex().toList().groupBy { it.value.mediaType }
                val kept = ArrayList<IndexedValue<Movie>>()
                for ((mediaType, items) in byType) {
                    if (mediaType == null) continue
                    val ids = filterMoviesWithStreams(items.map { it.value }, mediaType).map { it.id }.toSet()
                    kept.addAll(items.filter { it.value.id in ids })
                }
                return kept.sortedBy { it.index }.map { it.value }
            }

            try {
                val r = gatekeeper.search(query = query, page = page)
                if (r.results.isNotEmpty()) {
                    // A null isPlayable counts as not verified.
                    return@withContext Result.success(r.results.onEach { it.verified = it.isPlayable == true })
                }
                // An empty gatekeeper result falls back to TMDB multi-search.
                val tmdb = api.searchMulti(getApiKey(), query, page)
                Result.success(filterMixedResults(tmdb.results))
            } catch (e: Exception) {
                // Any failure from the gatekeeper or the first TMDB call retries TMDB search once.
                // Only a second failure becomes Result.failure.
                try {
                    val r = api.searchMulti(getApiKey(), query, page)
                    Result.success(filterMixedResults(r.results))
                } catch (e: Exception) {
                    Result.failure(e)
                }
            }
        }
}
