package com.ellania.repository

import android.util.Log
import com.ellania.data.local.CachedMovie
import com.ellania.model.Movie
import com.ellania.model.TmdbResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

// This file shows part of the TmdbRepository class: the companion helpers that
// check verified TMDB ids, and the paged loader that serves a category from the
// local cache while refreshing it from the network. The members used here, declared elsewhere in the class:
//   companion: @Volatile private var verifiedIds: Set<Int>
//   private suspend fun fetchWithMinCount(mediaType: String, minCount: Int, maxPages: Int, pageFetcher: suspend (Int) -> TmdbResponse): List<Movie>
//   private val cachedMovieDao: CachedMovieDao
//   val streamAvailabilityDao: StreamAvailabilityDao
class TmdbRepository {

    companion object {
        /** True if this TMDB id is in the verified set. */
        fun isVerified(tmdbId: Int): Boolean = tmdbId in verifiedIds

        /** Null if no ids are verified yet; callers then treat every id as verified. */
        fun verifiedSnapshot(): Set<Int>? = verifiedIds.takeIf { it.isNotEmpty() }
    }

    fun getMoviesByCategoryPaged(
        category: String,
        mediaType: String,
        isPreFiltered: Boolean,
        pageFetcher: suspend (Int) -> TmdbResponse
    ): Flow<List<Movie>> = flow {
        // Step 1: Emit cached data first (Fast UI)
        val cacheFlow = cachedMovieDao.getMoviesByCategory(category)
        try {
            // firstOrNull reads a single snapshot, and a cache flow that completes without
            // emitting counts as an empty list.
            val cachedEntities = cacheFlow.firstOrNull() ?: emptyList()
            // The snapshot is read once for this pass, so null lets every cached id through the
            // verified check.
            val verified = verifiedSnapshot()
            val cachedMovies = cachedEntities
                .filter { if (isPreFiltered) verified?.contains(it.id) ?: true else (streamAvailabilityDao.getHasStream(it.id) != 0 && (verified?.contains(it.id) ?: true)) }
                .map { entity ->
                    Movie(
                        id = entity.id,
                        title = entity.title,
                        overview = entity.overview,
                        posterPath = entity.posterPath,
                        backdropPath = entity.backdropPath,
                        voteAverage = entity.voteAverage,
                        releaseDate = entity.releaseDate,
                        mediaType = mediaType,
                        playable = true,
                        verified = true
                    )
                }
            // Nothing is emitted for an empty cache, so the UI gets no empty list before the
            // network result.
            if (cachedMovies.isNotEmpty()) {
                emit(cachedMovies)
            }
        } catch (e: Exception) {
            // A cache read failure is only logged, so the network refresh below still runs.
            Log.e("TmdbRepository", "Error getting cache snapshot", e)
        }

        // Step 2: Fetch from the network and refresh the cache
        try {
            // Pre-filtered categories load page 1 only and are marked playable and verified
            // without a stream check.
            val allNetworkMovies = if (isPreFiltered) {
                val res = pageFetcher(1)
                res.results.forEach { it.mediaType = mediaType; it.playable = true; it.verified = true }
                res.results
            } else {
                // Asks for at least 7 movies over at most 3 pages.
                fetchWithMinCount(mediaType, 7, 3, pageFetcher)
            }
            
            // Prepare entities for the cache
            val entitiesToSave = allNetworkMovies.map { movie ->
                CachedMovie(
                    id = movie.id,
                    category = category,
                    title = movie.title,
                    overview = movie.overview,
                    posterPath = movie.posterPath,
                    backdropPath = movie.backdropPath,
                    voteAverage = movie.voteAverage,
                    releaseDate = movie.releaseDate,
                    mediaType = mediaType
                )
            }
            
            Log.d("TmdbRepository", "Updating cache for category: $category with ${entitiesToSave.size} items")
            
            // Replace the category's cached entries; the cache flow below picks up the change.
            cachedMovieDao.deleteByCategory(category)
            // The delete runs only after a successful fetch, so a failed fetch leaves the old
            // cached entries in place.
            cachedMovieDao.insertMovies(entitiesToSave)
            
        } catch (e: Exception) {
            // The failure is swallowed so the flow goes on to Step 3 and keeps serving the cache.
            Log.e("TmdbRepository", "Network fetch failed for $category", e)
            
        }

        // Step 3: Stay open and emit updates reactively from the cache
        // This ensures that whenever insertMovies is called, the UI updates
        emitAll(
            cacheFlow.map { entities ->
                val verified = verifiedSnapshot()
                // The verified set is re-read on every cache emission, so ids verified later
                // appear on the next change.
                entities
                    .filter { if (isPreFiltered) verified?.contains(it.id) ?: true else (streamAvailabilityDao.getHasStream(it.id) != 0 && (verified?.contains(it.id) ?: true)) }
                    .map { 
                        // playable and verified are set to true because the filter above has
                        // already applied both checks.
                        Movie(
                            id = it.id,
                            title = it.title,
                            overview = it.overview,
                            posterPath = it.posterPath,
                            backdropPath = it.backdropPath,
                            voteAverage = it.voteAverage,
                            releaseDate = it.releaseDate,
                            mediaType = mediaType,
                            playable = true,
                            verified = true
                        )
                    }
            }
        )
    }
}
