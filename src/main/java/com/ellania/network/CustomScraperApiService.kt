package com.ellania.network

import com.google.gson.JsonObject
import retrofit2.http.GET
import retrofit2.http.Path

/** The custom ("BitLaunch") scraper API: {success, streams: [{url, quality, provider, name, title, headers}]}. */
interface CustomScraperApiService {
    @GET("movie/{tmdbId}")
    suspend fun getMovieStreams(@Path("tmdbId") tmdbId: Int): JsonObject

    @GET("tv/{tmdbId}/{season}/{episode}")
    suspend fun getTvStreams(
        @Path("tmdbId") tmdbId: Int,
        @Path("season") season: Int,
        @Path("episode") episode: Int,
    ): JsonObject
}
