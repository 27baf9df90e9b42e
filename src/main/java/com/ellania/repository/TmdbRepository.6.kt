package com.ellania.repository

import android.util.Log
import androidx.compose.runtime.internal.StabilityInferred
import com.ellania.model.Movie
import com.ellania.network.GatekeeperApiService
import com.ellania.network.TmdbApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@StabilityInferred(parameters = 0)
class TmdbRepository(
    private val api: TmdbApiService,
    internal val gatekeeper: GatekeeperApiService
) {

    /**
     * Shares the genre lookup with other media types by passing "movie" as the type.
     */
    suspend fun getMoviesByGenre(genreId: String, page: Int): Result<List<Movie>> =
        getItemsByGenre("movie", genreId, page)

    suspend fun getMysteryTvFlow() =
        getMoviesByCategoryPaged("genre_mystery_tv", "tv", true) { page ->
            gatekeeper.getTvByGenre("9648", page)
        }

    /**
     * Unlike the other feeds, this one calls the TMDB API directly with the API key instead of the
     * gatekeeper, and leaves the third flag unset.
     */
    suspend fun getNetflixOriginalsFlow() =
        getMoviesByCategoryPaged("netflix_originals", "tv") { page ->
            // "213" is the network id of Netflix
            api.discoverTvByNetwork(getApiKey(), "213", page)
        }

    /**
     * Reads the DAO on Dispatchers.IO so the lookup stays off the calling dispatcher, and returns
     * a Set for fast membership checks.
     */
    suspend fun getNoStreamIds(): Set<Int> = withContext(Dispatchers.IO) {
        try {
            getStreamAvailabilityDao().getNoStreamIds().toSet()
        } catch (e: Exception) {
            Log.e("TmdbRepository", "Error loading no-stream IDs", e)
            // On any failure, this returns an empty set, which looks the same as having no
            // recorded IDs; the error is only logged.
            emptySet()
        }
    }

    suspend fun getNowPlayingMoviesFlow() =
        getMoviesByCategoryPaged("now_playing", "movie", true) { page ->
            gatekeeper.getNowPlayingMovies(page)
        }

    suspend fun getPopularTvFlow() =
        getMoviesByCategoryPaged("popular_tv", "tv", true) { page ->
            gatekeeper.getPopularTv(page)
        }

    suspend fun getRomanceMoviesFlow() =
        getMoviesByCategoryPaged("genre_romance", "movie", true) { page ->
            gatekeeper.getMoviesByGenre("10749", page)
        }

    suspend fun getSciFiMoviesFlow() =
        getMoviesByCategoryPaged("genre_scifi", "movie", true) { page ->
            gatekeeper.getMoviesByGenre("878", page)
        }

    suspend fun getSciFiTvFlow() =
        getMoviesByCategoryPaged("genre_scifi_tv", "tv", true) { page ->
            gatekeeper.getTvByGenre("10765", page)
        }
}
