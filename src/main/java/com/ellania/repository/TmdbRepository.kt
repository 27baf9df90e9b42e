package com.ellania.repository

import android.util.Log
import com.ellania.data.local.AppPreferences
import com.ellania.model.Movie
import com.ellania.model.TmdbResponse
import com.ellania.network.ApiClient
import com.ellania.network.TmdbApiService
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

class TmdbRepository {

    private val api: TmdbApiService = ApiClient.tmdbService

    // Gatekeeper backend service
    internal val gatekeeper: com.ellania.network.GatekeeperApiService = ApiClient.gatekeeperService

    // Lazily created stream resolver and DAOs
    internal val streamResolver: com.ellania.scraper.StreamResolver by lazy {
        com.ellania.scraper.StreamResolver()
    }
    private val cachedMovieDao: com.ellania.data.local.CachedMovieDao by lazy {
        // The database is opened on first access, not when the repository is built.
        com.ellania.data.local.AppDatabase.getDatabase(com.ellania.AggregatorApplication.appContext).cachedMovieDao()
    }
    internal val streamAvailabilityDao: com.ellania.data.local.StreamAvailabilityDao by lazy {
        com.ellania.data.local.AppDatabase.getDatabase(com.ellania.AggregatorApplication.appContext).streamAvailabilityDao()
    }

    /**
     * Check stream availability for a batch of ids on the IO dispatcher.
     */
    private suspend fun batchCheckStreams(ids: List<Int>, mediaType: String): Map<Int, Boolean> = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        try {
            val response = com.ellania.network.ApiClient.gatekeeperService.batchCheckStreams(ids, mediaType)
            if (response.isSuccessful && response.body() != null) {
                val statusMap = response.body()!!.statuses
                // Sync catalog_movies: mark as DEAD any movie the backend says has no streams
                try {
                    // Only ids the backend reports as false are marked DEAD; ids missing from the
                    // map keep their local status.
                    val deadIds = statusMap.filter { !it.value }.keys.toList()
                    if (deadIds.isNotEmpty()) {
                        cachedMovieDao.updateBatchCatalogStatus(deadIds, com.ellania.data.local.AppDatabase.CATALOG_STATUS_DEAD)
                    }
                } catch (e: Exception) {
                    // A local database failure is only logged, so callers still get the backend
                    // statuses.
                    Log.w(TAG, "Failed to update local catalog status for DEAD movies", e)
                }
                statusMap
            } else {
                // A failed response or a null body yields an empty map, which makes
                // filterMoviesWithStreams drop every movie.
                Log.e(TAG, "Failed to batch check streams from backend: ${response.code()}")
                emptyMap()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception during batch stream check", e)
            emptyMap()
        }
    }



    /**
     * Fetch items from gatekeeper while ensuring a minimum number of items pass the filter.
     */
    private suspend fun fetchWithMinCount(
        mediaType: String,
        minCount: Int = 7,
        maxPages: Int = 3,

        pageFetcher: suspend (Int) -> TmdbResponse
    ): List<Movie> {
        val allMovies = ArrayList<Movie>()
        val seenIds = LinkedHashSet<Int>()
        
        for (page in 1..maxPages) {
            try {
                val response = pageFetcher(page)
                
                // Add new items to raw pool
                for (movie in response.results) {
                    // add() returns false for an id already seen, so an id repeated on a later
                    // page is kept once, in its first position.
                    if (seenIds.add(movie.id)) {
                        allMovies.add(movie)
                    }
                }

                // Filter collected raw movies
                val verified = filterMoviesWithStreams(allMovies, mediaType)
                
                // Check criteria
                if (verified.size >= minCount) {
                    return verified
                }

                // If empty response, stop fetching
                if (response.results.isEmpty()) break
                if (response.results.size < 20) break // A page with fewer than 20 items is the last one
                
            } catch (e: Exception) {
                // Only failures from fetching or reading a page land here, because
                // filterMoviesWithStreams never throws. After the break, the pool is filtered once
                // more, which is another backend call; if page 1 failed the pool is empty and no
                // call is made.
                Log.e(TAG, "Error fetching page $page for $mediaType", e)
                // Stop fetching on the first failure
                break
            }
        }
        
        // Return whatever we found, filtered
        return filterMoviesWithStreams(allMovies, mediaType)
    }

    /**
     * Filter a list of movies to only those with active stream sources.
     * Checks all IDs at once with a single batch request.
     */
    private suspend fun filterMoviesWithStreams(movies: List<Movie>, mediaType: String): List<Movie> {
        if (movies.isEmpty()) return movies

        // Single batch check
        val ids = movies.map { it.id }
        val statuses = batchCheckStreams(ids, mediaType)

        // Return only those that are explicitly true
        // If backend failed (returns empty map), this filters EVERYTHING out.
        return movies.filter { movie ->
            val isAlive = statuses[movie.id] == true
            // Only kept movies are flagged; the flags are set on the caller's Movie objects
            // themselves.
            if (isAlive) {
                movie.playable = true
                movie.verified = true
            }
            isAlive
        }
    }

    /**
     * first() reads the key's current value and stops collecting.
     */
    private suspend fun getApiKey(): String = AppPreferences.getCurrentTmdbApiKey(com.ellania.AggregatorApplication.appContext).first()

    // ── Action Genre Flows (pre-filtered by the gatekeeper) ────────────

    suspend fun getActionMoviesFlow(): Flow<List<Movie>> =
        getMoviesByCategoryPaged("genre_action", "movie", isPreFiltered = true) { page ->
            gatekeeper.getMoviesByGenre("28", page)
        }

    suspend fun getActionAdventureTvFlow(): Flow<List<Movie>> =
        getMoviesByCategoryPaged("genre_actionadv_tv", "tv", isPreFiltered = true) { page ->
            gatekeeper.getTvByGenre("10759", page)
        }

    companion object {
        private const val TAG = "TmdbRepository"

        // In-memory set of verified TMDB ids.
        @Volatile
        private var verifiedIds: Set<Int> = emptySet()

        fun isVerified(tmdbId: Int): Boolean = tmdbId in verifiedIds

        /** Returns the current verified IDs, or null if there are none */
        fun verifiedSnapshot(): Set<Int>? = verifiedIds.ifEmpty { null }
    }
}
