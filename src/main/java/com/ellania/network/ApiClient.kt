/*
 * Builds one base address per outside service and the Retrofit clients for three of them. Every
 * address is computed once, when the object is first initialized, so a later change to the system
 * property has no effect. The service clients are created lazily on first access and share one
 * OkHttp client, except the scraper client, which uses a copy with shorter timeouts.
 */
package com.ellania.network

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * One base address per outside service. Each is the code's own address unless the system property
 * `ellania.server` is set (e.g. `http://127.0.0.1:8700`): then every service is that address plus
 * the service's path.
 */
object ApiClient {
    /**
     * Trailing slashes are trimmed so that adding a path that starts with '/' never gives a double
     * slash; a server value ending in '/' followed by '/tmdb/3/' yields a single slash before
     * tmdb.
     */
    private val server: String? = System.getProperty("ellania.server")?.trimEnd('/')

    private fun address(own: String, path: String): String = server?.let { it + path } ?: own

    val TMDB_BASE_URL = address("https://api.themoviedb.org/3/", "/tmdb/3/")
    val IMAGE_BASE_URL = address("https://image.tmdb.org/", "/image/")
    val GATEKEEPER_BASE_URL = address("https://gatekeeper.example/", "/gatekeeper/")
    val SCRAPER_BASE_URL = address("http://scraper.example:8787/", "/scraper/")
    val TORRENTIO_BASE_URL = address("https://torrentio.strem.fun/", "/torrentio/")
    val REAL_DEBRID_BASE_URL = address("https://api.real-debrid.com/", "/realdebrid/")
    val VIDSRC_BASE_URL = address("https://vidsrc.to/", "/vidsrc/")
    val VIDSRC_ALT_BASE_URL = address("https://vidsrc.me/", "/vidsrc/")
    val UPDATE_BASE_URL = address("https://update.example/", "/update/")
    val ANALYTICS_BASE_URL = address("https://analytics.example/", "/analytics/")

    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /** Shorter timeouts: a scraper source that hangs must not hold the others up. */
    val scraperOkHttpClient: OkHttpClient = okHttpClient.newBuilder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Every instance parses bodies with Gson. Retrofit rejects base URLs that do not end in '/',
     * and every address and path above ends in one.
     */
    private fun retrofit(baseUrl: String, client: OkHttpClient = okHttpClient): Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    val tmdbService: TmdbApiService by lazy { retrofit(TMDB_BASE_URL).create(TmdbApiService::class.java) }

    val gatekeeperService: GatekeeperApiService by lazy {
        retrofit(GATEKEEPER_BASE_URL).create(GatekeeperApiService::class.java)
    }

    val customScraperService: CustomScraperApiService by lazy {
        retrofit(SCRAPER_BASE_URL, scraperOkHttpClient).create(CustomScraperApiService::class.java)
    }
}
