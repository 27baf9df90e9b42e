package com.ellania.scraper

import android.util.Log

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Checks scraper links by sending a HEAD request, with a GET Range fallback for servers
 * that reject HEAD requests.
 */
class LinkValidator {

    companion object {
        private const val TAG = "LinkValidator"
        /**
         * Applies to connect and to reads separately, and a link may need both HEAD and GET, so
         * one check can take several times this long.
         */
        private const val TIMEOUT_MS = 35_000L
    }

    private val client = OkHttpClient.Builder()
        .connectTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .readTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .followRedirects(true)
        .build()

    /**
     * Validates all links concurrently, reporting each result with its index through [onResult].
     */
    suspend fun validateAll(
        links: List<StreamLink>,
        onResult: (index: Int, isValid: Boolean) -> Unit,
    ): List<Unit> = coroutineScope {
        // Every link is checked at once, with no cap on parallel requests.
        links.mapIndexed { index, link ->
            async(Dispatchers.IO) {
                val isValid = validateLink(link)
                // Runs on an IO thread in completion order, not index order. Callers get neither
                // ordering nor the main thread.
                onResult(index, isValid)
            }
        }.awaitAll()
    }

    /**
     * Performs a HEAD request to the link URL. Returns true if it responds with success (200-206).
     * If HEAD fails, falls back to a GET request with minimal range (bytes=0-0).
     */
    suspend fun validateLink(link: StreamLink): Boolean = withContext(Dispatchers.IO) {
        // 1. Try HEAD request first
        val headRequest = Request.Builder()
            .url(link.url)
            .head()
            .header(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36",
            )
            .apply {
                // header() replaces by name, so a User-Agent from the link overrides the default.
                link.headers.forEach { (k, v) -> header(k, v) }
            }
            .build()

        // Any exception, including a timeout, falls through to the GET attempt.
        try {
            client.newCall(headRequest).execute().use { response ->
                val code = response.code
                if (code in 200..206) {
                    Log.d(TAG, "\u2705 HEAD ${link.source} (${link.quality}): HTTP $code")
                    return@withContext true
                }
                Log.d(TAG, "\u26a0\ufe0f HEAD failed for ${link.source}: HTTP $code. Trying GET fallback...")
            }
        } catch (e: Exception) {
            Log.d(TAG, "\u26a0\ufe0f HEAD error for ${link.source}: ${e.message}. Trying GET fallback...")
        }

        // 2. Try GET fallback with Range: bytes=0-0
        val getRequest = Request.Builder()
            .url(link.url)
            .header("Range", "bytes=0-0")
            .header(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36",
            )
            .apply {
                // Added after Range, so a Range header from the link would replace bytes=0-0.
                link.headers.forEach { (k, v) -> header(k, v) }
            }
            .build()

        return@withContext try {
            client.newCall(getRequest).execute().use { response ->
                val code = response.code
                // 206 is the expected reply to the one-byte range. A server that ignores Range
                // answers 200, and use closes the body unread.
                val success = code in 200..206
                Log.d(TAG, "${if (success) "\u2705" else "\u274c"} GET fallback ${link.source}: HTTP $code")
                success
            }
        } catch (e: Exception) {
            Log.d(TAG, "\u274c GET fallback error for ${link.source}: ${e.message}")
            false
        }
    }
}
