/*
 * Declares the Retrofit calls to TMDB; each one passes the API key as a query parameter. List and
 * search calls return TmdbResponse, and video calls return VideoResponse. Detail, credit and
 * season calls return a raw JsonObject, so callers pick fields from it themselves.
 */
package com.ellania.network

import com.ellania.model.TmdbResponse
import com.ellania.model.VideoResponse
import com.google.gson.JsonObject
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/** TMDB's v3 API. */
interface TmdbApiService {
    @GET("discover/tv")
    suspend fun discoverTvByNetwork(
        @Query("api_key") apiKey: String,
        @Query("with_networks") networkId: String,
        @Query("page") page: Int,
    ): TmdbResponse

    @GET("trending/movie/week")
    suspend fun getTrendingMovies(@Query("api_key") apiKey: String): TmdbResponse

    @GET("search/multi")
    suspend fun searchMulti(
        @Query("api_key") apiKey: String,
        @Query("query") query: String,
        @Query("page") page: Int,
    ): TmdbResponse

    @GET("movie/{id}")
    suspend fun getMovieDetails(@Path("id") id: Int, @Query("api_key") apiKey: String): JsonObject

    @GET("movie/{id}/videos")
    suspend fun getMovieVideos(@Path("id") id: Int, @Query("api_key") apiKey: String): VideoResponse

    @GET("tv/{id}/videos")
    suspend fun getTvVideos(@Path("id") id: Int, @Query("api_key") apiKey: String): VideoResponse

    @GET("tv/{id}")
    suspend fun getTvDetails(@Path("id") id: Int, @Query("api_key") apiKey: String): JsonObject

    @GET("tv/{id}/credits")
    suspend fun getTvCredits(@Path("id") id: Int, @Query("api_key") apiKey: String): JsonObject

    /**
     * The season number is a path segment. If TMDB answers with an error status, this suspend call
     * throws HttpException, because its return type is not wrapped in Response.
     */
    @GET("tv/{id}/season/{season}")
    suspend fun getTvSeasonDetails(
        @Path("id") id: Int,
        @Path("season") season: Int,
        @Query("api_key") apiKey: String,
    ): JsonObject
}
