package com.ellania.repository

import com.ellania.model.Movie
import com.ellania.network.GatekeeperApiService
import com.ellania.network.TmdbApiService
import coroutines.withContext
import dispatchers.AppDispatchers
import flow.Flow
import java.util.concurrent.CancellationException

class TmdbRepository(
    private val api: TmdbApiService,
    private val gatekeeper: GatekeeperApiService
) {

    companion object {
        /** Fast synchronous check: is this TMDb ID in the verified set? */
        fun isVerified(tmdbId: Int): Boolean = verifiedIds.contains(tmdbId)

        /** The verified TMDb IDs, or null while none are known. */
        fun verifiedSnapshot(): Set<Int>? = verifiedIds.takeIf { it.isNotEmpty() }
    }

    /**
     * Returns a [Flow] from the stream resolver for the given title,
     * optionally for one season and episode.
     */
    fun getStreamLinkFlow(movie: Movie, season: Int? = null, episode: Int? = null) = kotlin.run {
        android.util.Log.d("TmdbRepository", "getStreamLinkFlow: id=${movie.id} title='${movie.title}' originalTitle='${movie.originalTitle}' mediaType=${movie.mediaType}")
        // Any media type other than "tv", including null, is resolved as a movie.
        val mediaType = if (movie.mediaType == "tv") "tv" else "movie"
        val primaryTitle = movie.originalTitle?.takeIf { it.isNotBlank() } ?: movie.title
        // Null when the original title is missing, blank or the same as the title, so a second
        // search title is only passed when it differs.
        val titleFallback = if (primaryTitle != movie.title) movie.title else null
        // Takes the year prefix of the release date, e.g. "2019-05-30" gives "2019". A missing
        // date gives "".
        val titleYear = movie.releaseDate?.take(4) ?: ""
        streamResolver.resolveAsFlow(movie.id, mediaType, season, episode, primaryTitle, titleFallback, titleYear)
    }

    /** One-shot stream link resolution without progress reporting. */
    suspend fun getStreamLinks(movie: Movie): List<com.ellania.scraper.StreamLink> {
        android.util.Log.d("TmdbRepository", "Resolving stream links for: ${movie.title} (TMDb ID: ${movie.id})")
        return try {
            val mediaType = if (movie.mediaType == "tv") "tv" else "movie"
            // Build search title from TMDb local data.
            val primaryTitle = movie.originalTitle?.takeIf { it.isNotBlank() } ?: movie.title
            android.util.Log.d("TmdbRepository", "📋 title='${movie.title}' originalTitle='${movie.originalTitle}' → searchTitle='$primaryTitle'")
            val titleYear = movie.releaseDate?.take(4) ?: ""
            val result = streamResolver.resolve(movie.id, mediaType, primaryTitle = primaryTitle, primaryYear = titleYear)
            android.util.Log.d("TmdbRepository", "Resolved ${result.allStreams.size} link(s) for ${movie.title}")
            result.allStreams
        } catch (e: CancellationException) {
            throw e // propagate structured concurrency cancellation
        } catch (e: Exception) {
            android.util.Log.e("TmdbRepository", "Error resolving links for ${movie.title}", e)
            // Any failure yields an empty list, so callers see the same result for an error and
            // for no links.
            emptyList()
        }
    }

    suspend fun getThrillerMoviesFlow(): Flow<*> {
        return getMoviesByCategoryPaged("genre_thriller", "movie", isPreFiltered = true) { page ->
            gatekeeper.getMoviesByGenre("53", page)
        }
    }

    suspend fun getTopRatedMoviesFlow(): Flow<*> {
        return getMoviesByCategoryPaged("top_rated", "movie", isPreFiltered = true) { page ->
            gatekeeper.getTopRatedMovies(page)
        }
    }

    suspend fun getTopRatedTvFlow(): Flow<*> {
        return getMoviesByCategoryPaged("top_rated_tv", "tv", isPreFiltered = true) { page ->
            gatekeeper.getTopRatedTv(page)
        }
    }

    /** Non-paged trending movies — uses TMDB API directly (no gatekeeper pre-filter) */
    suspend fun getTrendingMovies(): Result<List<com.ellania.model.Movie>> = withContext(AppDispatchers.io) {
        try {
            val response = api.getTrendingMovies(getApiKey())
            Result.success(response.results)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

}
