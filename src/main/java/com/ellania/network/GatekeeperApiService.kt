/*
 * Declares the Retrofit calls to the app's backend: list endpoints that return TmdbResponse, a
 * search, the verified id list, a batch stream check, and a stream lookup. Most list calls need a
 * page number, while the trending, popular-movie and search calls default it to 1.
 */
package com.ellania.network

import com.ellania.model.TmdbResponse
import com.google.gson.JsonObject
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** The app's own backend: curated lists that hold only titles with streams, verified ids and streams. */
interface GatekeeperApiService {
    @GET("movies/genre/{genreId}")
    suspend fun getMoviesByGenre(@Path("genreId") genreId: String, @Query("page") page: Int): TmdbResponse

    @GET("tv/genre/{genreId}")
    suspend fun getTvByGenre(@Path("genreId") genreId: String, @Query("page") page: Int): TmdbResponse

    @GET("movies/now_playing")
    suspend fun getNowPlayingMovies(@Query("page") page: Int): TmdbResponse

    @GET("tv/popular")
    suspend fun getPopularTv(@Query("page") page: Int): TmdbResponse

    @GET("movies/top_rated")
    suspend fun getTopRatedMovies(@Query("page") page: Int): TmdbResponse

    @GET("tv/top_rated")
    suspend fun getTopRatedTv(@Query("page") page: Int): TmdbResponse

    @GET("tv/airing_today")
    suspend fun getAiringTodayTv(@Query("page") page: Int): TmdbResponse

    @GET("movies/trending")
    suspend fun getTrendingMovies(@Query("page") page: Int = 1): TmdbResponse

    @GET("tv/trending")
    suspend fun getTrendingTv(@Query("page") page: Int = 1): TmdbResponse

    @GET("movies/popular")
    suspend fun getPopularMovies(@Query("page") page: Int = 1): TmdbResponse

    @GET("search")
    suspend fun search(@Query("query") query: String, @Query("page") page: Int = 1): TmdbResponse

    /**
     * Expects the body to be a bare JSON array of ids.
     */
    @GET("verified")
    suspend fun getVerifiedIds(): List<Int>

    /**
     * Sends the ids as a JSON array body and the media type as a query parameter. Because the
     * result is wrapped in Response, a failed HTTP status reaches the caller as a value rather
     * than as an exception.
     */
    @POST("streams/check")
    suspend fun batchCheckStreams(@Body ids: List<Int>, @Query("type") mediaType: String): Response<BatchStreamCheck>

    /**
     * Retrofit leaves a null query parameter out of the URL, so a call without season and episode
     * sends neither.
     */
    @GET("streams/{type}/{tmdbId}")
    suspend fun getStreams(
        @Path("type") type: String,
        @Path("tmdbId") tmdbId: Int,
        @Query("season") season: Int? = null,
        @Query("episode") episode: Int? = null,
    ): JsonObject
}

/** Which of the asked ids have at least one stream. */
data class BatchStreamCheck(val statuses: Map<Int, Boolean> = emptyMap())
