package com.ellania.repository

import android.util.Log
import com.google.gson.JsonObject
import com.ellania.data.local.CachedMovie
import com.ellania.model.Movie
import com.ellania.model.TmdbResponse
import com.ellania.model.Video
import com.ellania.network.TmdbApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

class TmdbRepository(private val api: TmdbApiService) {

    /**
     * Returns null on any failure, including the API key lookup.
     */
    suspend fun getMovieDetails(movieId: Int): JsonObject? = withContext(Dispatchers.IO) {
        try {
            val apiKey = getApiKey()
            api.getMovieDetails(movieId, apiKey)
        } catch (e: Exception) {
            Log.e("TmdbRepository", "Error fetching full movie details for $movieId", e)
            null
        }
    }

    suspend fun getMovieTrailers(movieId: Int): List<Video> = withContext(Dispatchers.IO) {
        try {
            val apiKey = getApiKey()
            // Keeps only YouTube trailers, matching both fields case-insensitively; any failure
            // yields an empty list.
            api.getMovieVideos(movieId, apiKey).results.filter {
                it.site.equals("YouTube", ignoreCase = true) && it.type.equals("Trailer", ignoreCase = true)
            }
        } catch (e: Exception) {
            Log.e("TmdbRepository", "Error fetching trailers for $movieId", e)
            emptyList<Video>()
        }
    }

    fun getMoviesByCategory(category: String, mediaType: String, fetcher: suspend () -> TmdbResponse): Flow<List<Movie>> = flow {
        // 1. Emit from cache (one-shot)
        val flow = getCachedMovieDao().getMoviesByCategory(category)

        try {
            // Takes one snapshot of the category flow; the same flow is collected again in step 3,
            // so the DAO query runs twice.
            val cached = flow.firstOrNull() ?: emptyList()
            // Cached movies known to have no stream are left out of the snapshot
            val nonStreamingIds = cached.filter {
                // Only a stored value of 0 excludes a movie; any other value, including none
                // recorded, keeps it in the snapshot.
                getStreamAvailabilityDao().getHasStream(it.id) == 0
            }.map { it.id }.toSet()

            val emitting = cached.filter { it.id !in nonStreamingIds }.map {
                Movie(
                    id = it.id,
                    title = it.title,
                    overview = it.overview,
                    posterPath = it.posterPath,
                    backdropPath = it.backdropPath,
                    voteAverage = it.voteAverage,
                    releaseDate = it.releaseDate,
                    mediaType = mediaType,
                    hasEn = true,
                    isCached = true
                )
            }
            // An empty snapshot is not emitted, so collectors see no empty list before the network
            // result.
            if (emitting.isNotEmpty()) emit(emitting)
        } catch (e: Exception) {
            // A snapshot failure is only logged, so the network step still runs.
            Log.e("TmdbRepository", "Error getting cache snapshot", e)
        }

        // 2. Fetch from API and update cache
        try {
            val response = fetcher()
            val filtered = filterMoviesWithStreams(response.results, mediaType)
            val cachedMovies = filtered.map {
                CachedMovie(
                    id = it.id,
                    category = category,
                    title = it.title,
                    overview = it.overview,
                    posterPath = it.posterPath,
                    backdropPath = it.backdropPath,
                    voteAverage = it.voteAverage,
                    releaseDate = it.releaseDate,
                    mediaType = mediaType
                )
            }
            Log.d("TmdbRepository", "Updating cache for category: $category with ${cachedMovies.size} items")
            // The old rows are deleted before the new ones are inserted, so movies no longer
            // returned disappear from the category. If the insert then fails, the category stays
            // empty.
            getCachedMovieDao().deleteByCategory(category)
            getCachedMovieDao().insertMovies(cachedMovies)
        } catch (e: Exception) {
            // Any failure in the fetch or filter leaves the cache unchanged, and step 3 still
            // emits the existing rows.
            Log.e("TmdbRepository", "Network fetch failed for $category", e)
        }

        // 3. Get the latest from DB
        flow.map { cachedList ->
            cachedList.map {
                Movie(
                    id = it.id,
                    title = it.title,
                    name = null,
                    overview = it.overview,
                    posterPath = it.posterPath,
                    backdropPath = it.backdropPath,
                    voteAverage = it.voteAverage,
                    releaseDate = it.releaseDate,
                    mediaType = mediaType,
                    hasEn = true, // Mark cached items as having streams since they were filtered before caching
                    isCached = true
                )
            }
        }.collect(this)
    }

}
