package com.ellania.repository

import android.util.Log
import com.ellania.model.TmdbResponse
import com.ellania.network.GatekeeperApiService
import com.ellania.network.TmdbApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

class TmdbRepository(
    private val client: OkHttpClient,
    private val networkClient: OkHttpClient,
    private val tmdbBaseUrl: String,
    private val donorBaseUrl: String,
    private val gatekeeperBaseUrl: String = "https://gatekeeper.example/",
    private val cloudflareAuthHeader: String = "YOUR_GATEKEEPER_AUTH_HEADER"
) {
    internal val gatekeeper: GatekeeperApiService
    private val api: TmdbApiService

    // --- Trending Movies ---
    // Paged Gatekeeper Trending Movies
    suspend fun getTrendingMoviesFlow(): Flow<TmdbResponse> {
        // The lambda is given each page number to fetch, and getMoviesByCategoryPaged decides
        // which pages are requested.
        return getMoviesByCategoryPaged("trending", "movie", isPreFiltered = true) { page ->
            gatekeeper.getTrendingMovies(page = page)
        }
    }

    // --- TV Trending (Gatekeeper) ---
    suspend fun getTrendingTvFlow(): Flow<TmdbResponse> {
        return getMoviesByCategoryPaged("trending_tv", "tv", isPreFiltered = true) { page ->
            gatekeeper.getTrendingTv(page = page)
        }
    }



    // --- TV Metadata ---
    suspend fun getTvDetails(tvId: Int): com.google.gson.JsonObject? = withContext(Dispatchers.IO) {
        // getApiKey runs inside the try, so a key failure is logged and returns null, the same as
        // a failed request.
        try {
            val apiKey = getApiKey()
            val result = api.getTvDetails(tvId, apiKey)
            val seasonsArray = result.getAsJsonArray("seasons")
            // A response without a seasons array logs 0 seasons rather than failing, and the JSON
            // is returned unchanged.
            Log.d("TmdbRepository", "✅ TV Details loaded for $tvId: ${seasonsArray?.size() ?: 0} seasons")
            result
        } catch (e: Exception) {
            Log.e("TmdbRepository", "❌ Error fetching TV details for $tvId", e)
            null
        }
    }

    suspend fun getTvSeasonDetails(tvId: Int, season: Int): com.google.gson.JsonObject? = withContext(Dispatchers.IO) {
        // Returns null on any failure, so a missing season and a failed request look the same to
        // callers.
        try {
            val apiKey = getApiKey()
            api.getTvSeasonDetails(tvId, season, apiKey)
        } catch (e: Exception) {
            Log.e("TmdbRepository", "Error fetching Season $season for $tvId", e)
            null
        }
    }

    suspend fun getTvTrailers(tvId: Int): List<com.ellania.model.Video> = withContext(Dispatchers.IO) {
        // Any failure, including one from getApiKey, yields an empty list, so callers cannot tell
        // an error from a show with no trailers.
        try {
            val apiKey = getApiKey()
            // Substring matches, ignoring case, so only entries whose site contains "YouTube" and
            // whose type contains "Trailer" are kept. Other types, such as teasers, are dropped.
            api.getTvVideos(tvId, apiKey).results.filter { it.site.contains("YouTube", ignoreCase = true) && it.type.contains("Trailer", ignoreCase = true) }
        } catch (e: Exception) {
            Log.e("TmdbRepository", "Error fetching TV trailers for $tvId", e)
            emptyList()
        }
    }

    // TV Credits
    suspend fun getTvCredits(tvId: Int): com.google.gson.JsonObject? = withContext(Dispatchers.IO) {
        try {
            val apiKey = getApiKey()
            api.getTvCredits(tvId, apiKey)
        } catch (e: Exception) {
            Log.e("TmdbRepository", "Error fetching TV credits for $tvId", e)
            null
        }
    }

    suspend fun getUpcomingMoviesFlow(): Flow<TmdbResponse> {
        // Mapping Upcoming -> Popular via Gatekeeper
        return getMoviesByCategoryPaged("popular", "movie", isPreFiltered = true) { page ->
            gatekeeper.getPopularMovies(page = page)
        }
    }

}
