package com.ellania.repository

import com.ellania.model.Movie
import com.ellania.network.GatekeeperApiService
import com.ellania.network.TmdbApiService
import com.ellania.scraper.StreamLink

class TmdbRepository(
    private val api: TmdbApiService,
    private val gatekeeper: GatekeeperApiService
) {

    suspend fun getAiringTodayTvFlow() = getMoviesByCategoryPaged("airing_today_tv", "tv", isPreFiltered = true) { page -> gatekeeper.getAiringTodayTv(page) }

    suspend fun getAmazonPrimeFlow() = getMoviesByCategoryPaged("amazon_prime", "tv") { page -> api.discoverTvByNetwork(getApiKey(), "1024", page) }

    suspend fun getAnimationMoviesFlow() = getMoviesByCategoryPaged("genre_animation", "movie", isPreFiltered = true) { page -> gatekeeper.getMoviesByGenre("16", page) }

    suspend fun getAnimationTvFlow() = getMoviesByCategoryPaged("genre_animation_tv", "tv", isPreFiltered = true) { page -> gatekeeper.getTvByGenre("16", page) }

    suspend fun getAppleTvPlusFlow() = getMoviesByCategoryPaged("apple_tv_plus", "tv") { page -> api.discoverTvByNetwork(getApiKey(), "2552", page) }

    /**
     * Fetch streaming links for a movie.
     */
    suspend fun getBestStreamLink(movie: Movie): Pair<StreamLink?, List<StreamLink>> {
        // Any mediaType other than "tv", including null, is resolved as a movie.
        val type = if (movie.mediaType == "tv") "tv" else "movie"

        // Enforce original title
        val searchTitle = movie.originalTitle.takeIf { !it.isNullOrBlank() } ?: movie.title

        return try {
            android.util.Log.d("TmdbRepository", "📋 getBestStreamLink: title='${movie.title}' originalTitle='${movie.originalTitle}' → searchTitle='$searchTitle'")
            // releaseYear is the first four characters of the date, e.g. "2019-05-02" gives
            // "2019". A null date gives "".
            val result = getStreamResolver().resolve(
                tmdbId = movie.id,
                type = type,
                originalTitle = searchTitle,
                releaseYear = (movie.releaseDate ?: "").take(4)
            )
            android.util.Log.d("TmdbRepository", "Best validated stream: ${result.getBestStream()?.source} (${result.getBestStream()?.quality})")
            Pair(result.getBestStream(), result.getAllStreams())
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Cancellation must be rethrown before the generic catch below; otherwise a cancelled
            // coroutine would be swallowed and reported as an empty result.
            throw e
        } catch (e: Exception) {
            android.util.Log.e("TmdbRepository", "Error resolving streams for ${movie.title}", e)
            // Any failure gives a null best stream and an empty list, which callers see the same
            // as finding no streams.
            Pair(null, emptyList())
        }
    }

    suspend fun getBestTvStreamLink(movie: Movie, season: Int, episode: Int): Pair<StreamLink?, List<StreamLink>> {
        return try {
            val result = getStreamResolver().resolve(
                tmdbId = movie.id,
                type = "tv",
                season = season,
                episode = episode,
                originalTitle = movie.originalTitle.takeIf { !it.isNullOrBlank() } ?: movie.title,
                releaseYear = (movie.releaseDate ?: "").take(4)
            )
            Pair(result.getBestStream(), result.getAllStreams())
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Rethrown for the same reason as in getBestStreamLink, so cancellation still
            // propagates.
            throw e
        } catch (e: Exception) {
            android.util.Log.e("TmdbRepository", "Error resolving TV streams for ${movie.title}", e)
            Pair(null, emptyList())
        }
    }
}
