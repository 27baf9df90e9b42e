/*
 * Turns a movie id into an embed URL, then scrapes that page into playable stream links.
 * getStreamLinks runs the work on the IO dispatcher: it fetches the embed page, reads server ids
 * from data-id elements, fetches each server's sources JSON, then fetches and decodes each source
 * detail into a URL. If a step yields nothing, it falls back in turn to the page's iframe, a
 * movie-level AJAX endpoint, and the alternate mirror. All paths append to one shared mutable list
 * that is passed between the helpers, and every HTTP call goes through fetchUrl.
 */
package com.ellania.scraper

import android.util.Base64
import android.util.Log
import com.ellania.model.Movie
import com.ellania.network.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject
import org.jsoup.Jsoup

class VidSrcScraper : BaseScraper {

    companion object {
        private const val TAG = "VidSrcScraper"
        /**
         * Trailing slashes are trimmed so paths joined as "$BASE_URL/..." never get a double
         * slash, and so removePrefix and replace in the fallbacks match the bare host form.
         */
        private val BASE_URL = ApiClient.VIDSRC_BASE_URL.trimEnd('/')
        private val ALT_BASE_URL = ApiClient.VIDSRC_ALT_BASE_URL.trimEnd('/')
    }

    override val name = "VidSrc"

    /**
     * Makes a blocking OkHttp call, so it is only reached from inside getStreamLinks' IO context.
     * It returns null on any non-2xx status or any thrown exception, and null when there is no
     * body. The response is closed on both branches, after the body has been read. Extra headers
     * are set with header(), which replaces any earlier value of the same name.
     */
    private fun fetchUrl(url: String, extraHeaders: Map<String, String> = emptyMap()): String? {
        return try {
            val request = Request.Builder()
                .url(url)
                .apply { extraHeaders.forEach { (k, v) -> header(k, v) } }
                .build()
            val response = ApiClient.scraperOkHttpClient.newCall(request).execute()
            if (!response.isSuccessful) {
                Log.w(TAG, "HTTP ${response.code} for $url")
                response.close()
                null
            } else {
                val body = response.body?.string()
                response.close()
                body
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching $url", e)
            null
        }
    }

    /**
     * Makes no network call and never returns null despite the nullable type; with id 42 the
     * result is "$BASE_URL/embed/movie/42".
     */
    override suspend fun search(movie: Movie): String? {
        // The embed URL is built directly from the movie's id
        val movieId = movie.id
        val embedUrl = "$BASE_URL/embed/movie/$movieId"
        Log.d(TAG, "Constructed embed URL: $embedUrl")
        return embedUrl
    }

    override suspend fun getStreamLinks(moviePageUrl: String): List<StreamLink> = withContext(Dispatchers.IO) {
        val links = mutableListOf<StreamLink>()

        try {
            Log.d(TAG, "Step 1: Fetching embed page: $moviePageUrl")
            // If the embed page cannot be fetched, parsing is skipped and the still-empty list
            // goes straight to the mirror fallback.
            val embedHtml = fetchUrl(moviePageUrl) ?: run {
                Log.e(TAG, "Failed to fetch embed page")
                return@withContext tryAlternative(moviePageUrl, links)
            }
            val doc = Jsoup.parse(embedHtml)

            // Step 2: Find server items with data-id attributes
            val servers = doc.select("[data-id]")
            Log.d(TAG, "Step 2: Found ${servers.size} servers")

            // Without servers, fall back to the page's iframe source
            if (servers.isEmpty()) {
                // Elements.attr returns the value from the first matched iframe that has a src, or
                // an empty string if there is none, so only one iframe is ever tried.
                val iframeSrc = doc.select("iframe").attr("src")
                if (iframeSrc.isNotEmpty()) {
                    Log.d(TAG, "Found iframe src: $iframeSrc")
                    val resolved = resolveIframeSource(iframeSrc)
                    if (resolved != null) {
                        links.add(StreamLink(url = resolved, quality = "Auto", source = "VidSrc", headers = mapOf("Referer" to BASE_URL)))
                    }
                }
            }

            // Step 3: For each server, fetch sources
            for (server in servers) {
                val dataId = server.attr("data-id")
                // Elements matched only by having a data-id can still carry an empty value, and
                // these are skipped.
                if (dataId.isBlank()) continue

                // This per-server try lets one failing server be logged while the loop moves on to
                // the next.
                try {
                    val serverName = server.text().ifBlank { "Server" }
                    Log.d(TAG, "Step 3: Fetching sources for server: $serverName ($dataId)")

                    val sourcesUrl = "$BASE_URL/ajax/embed/episode/$dataId/sources"
                    val sourcesJson = fetchUrl(sourcesUrl)
                    if (sourcesJson != null) {
                        parseSourcesJson(sourcesJson, serverName, links)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error processing server $dataId", e)
                }
            }

            // Step 4: If no links were found, try the movie-level AJAX endpoint
            if (links.isEmpty()) {
                // Only reached when neither the servers nor the iframe produced a link.
                Log.d(TAG, "Step 4: Trying movie-level AJAX endpoint")
                tryMovieAjaxEndpoint(moviePageUrl, links)
            }

        } catch (e: Exception) {
            // Links collected before a failure are kept, because the list lives outside this try.
            Log.e(TAG, "Error extracting links from $moviePageUrl", e)
        }

        if (links.isEmpty()) {
            // The mirror is the last resort; tryAlternative adds to the same list and returns it.
            return@withContext tryAlternative(moviePageUrl, links)
        }

        links
    }

    /**
     * The status checked is the JSON field, not the HTTP code; a missing field defaults to 0 and
     * is rejected. Each result entry with a non-empty id costs one extra request for its detail.
     * An exception anywhere inside the loop, such as malformed detail JSON, ends the loop, because
     * the try wraps it.
     */
    private suspend fun parseSourcesJson(json: String, serverName: String, links: MutableList<StreamLink>) {
        try {
            val root = JSONObject(json)
            val status = root.optInt("status", 0)
            if (status != 200) {
                Log.w(TAG, "Sources endpoint returned status: $status")
                return
            }

            val result = root.optJSONArray("result") ?: return
            for (i in 0 until result.length()) {
                val sourceObj = result.getJSONObject(i)
                val sourceId = sourceObj.optString("id", "")
                // The title falls back to the server label and feeds both the quality guess and
                // the "VidSrc (title)" source name.
                val title = sourceObj.optString("title", serverName)

                if (sourceId.isNotEmpty()) {
                    // Step 5: Fetch actual source detail
                    val detailUrl = "$BASE_URL/ajax/embed/source/$sourceId"
                    Log.d(TAG, "Fetching source detail: $detailUrl")

                    val detailJson = fetchUrl(detailUrl)
                    if (detailJson != null) {
                        val detailRoot = JSONObject(detailJson)
                        // This result is the detail's string, a separate value from the outer
                        // result array.
                        val result = detailRoot.optString("result", "")
                        if (result.isNotEmpty()) {
                            // Decode base64 URL
                            val streamUrl = decodeSourceUrl(result)
                            if (streamUrl != null) {
                                Log.d(TAG, "Resolved stream URL from $title: $streamUrl")
                                links.add(
                                    StreamLink(
                                        url = streamUrl,
                                        quality = guessQuality(title),
                                        source = "VidSrc ($title)",
                                        headers = mapOf("Referer" to BASE_URL)
                                    )
                                )
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing sources JSON", e)
        }
    }

    /**
     * Tries four forms in order and returns the first that starts with "http": the raw string,
     * standard Base64, URL-safe Base64, then standard Base64 of the reversed string. A malformed
     * input throws IllegalArgumentException, which is caught per attempt and becomes null, so the
     * next form is still tried.
     */
    private fun decodeSourceUrl(encoded: String): String? {
        return try {
            // Maybe it's already a URL
            if (encoded.startsWith("http")) return encoded

            // Try base64 decode
            val decoded = try {
                String(android.util.Base64.decode(encoded, android.util.Base64.DEFAULT), Charsets.UTF_8)
            } catch (e: IllegalArgumentException) {
                null
            }

            if (decoded != null && decoded.startsWith("http")) {
                Log.d(TAG, "Base64 decoded URL: $decoded")
                return decoded
            }

            // Try URL-safe base64
            val urlSafeDecoded = try {
                String(android.util.Base64.decode(encoded, android.util.Base64.URL_SAFE), Charsets.UTF_8)
            } catch (e: IllegalArgumentException) {
                null
            }

            if (urlSafeDecoded != null && urlSafeDecoded.startsWith("http")) {
                Log.d(TAG, "URL-safe Base64 decoded: $urlSafeDecoded")
                return urlSafeDecoded
            }

            // Try reversing the base64 string first
            val reversed = encoded.reversed()
            val reversedDecoded = try {
                String(android.util.Base64.decode(reversed, android.util.Base64.DEFAULT), Charsets.UTF_8)
            } catch (e: IllegalArgumentException) {
                null
            }

            if (reversedDecoded != null && reversedDecoded.startsWith("http")) {
                Log.d(TAG, "Reverse+Base64 decoded: $reversedDecoded")
                return reversedDecoded
            }

            // Only the first 50 characters are logged, to keep long encoded blobs out of the log.
            Log.w(TAG, "Could not decode URL: ${encoded.take(50)}...")
            null
        } catch (e: Exception) {
            Log.e(TAG, "Error decoding source URL", e)
            null
        }
    }

    private suspend fun resolveIframeSource(iframeSrc: String): String? {
        return try {
            val fullUrl = when {
                iframeSrc.startsWith("http") -> iframeSrc
                iframeSrc.startsWith("//") -> "https:$iframeSrc"
                else -> "$BASE_URL$iframeSrc"
            }

            Log.d(TAG, "Resolving iframe: $fullUrl")
            val html = fetchUrl(fullUrl, mapOf("Referer" to BASE_URL)) ?: return null

            // Look for m3u8 in the page
            val m3u8Regex = Regex("""(https?://[^\s"']+\.m3u8[^\s"']*)""")
            val m3u8Match = m3u8Regex.find(html)
            if (m3u8Match != null) {
                Log.d(TAG, "Found m3u8 URL in iframe: ${m3u8Match.value}")
                return m3u8Match.value
            }

            // Look for mp4
            val mp4Regex = Regex("""(https?://[^\s"']+\.mp4[^\s"']*)""")
            val mp4Match = mp4Regex.find(html)
            if (mp4Match != null) {
                Log.d(TAG, "Found mp4 URL in iframe: ${mp4Match.value}")
                return mp4Match.value
            }

            // Look for nested iframe
            val nestedDoc = Jsoup.parse(html)
            val nestedSrc = nestedDoc.select("iframe").attr("src")
            // Comparing with the raw src only stops a page whose iframe points at exactly the same
            // string.
            if (nestedSrc.isNotEmpty() && nestedSrc != iframeSrc) {
                // Resolved against the nested page's own address, which may be on another host.
                return resolveIframeSource(java.net.URL(java.net.URL(fullUrl), nestedSrc).toString())
            }

            // Look for a source URL assigned in JavaScript
            val jsUrlRegex = Regex("""["']?(?:file|source|src)["']?\s*[:=]\s*["'](https?://[^"']+)["']""")
            val jsMatch = jsUrlRegex.find(html)
            if (jsMatch != null) {
                val url = jsMatch.groupValues[1]
                Log.d(TAG, "Found source URL in JS: $url")
                return url
            }

            null
        } catch (e: Exception) {
            Log.e(TAG, "Error resolving iframe $iframeSrc", e)
            null
        }
    }

    /**
     * The known host prefix is stripped and "/ajax" is inserted after the base. For example,
     * "$BASE_URL/embed/movie/42" becomes "$BASE_URL/ajax/embed/movie/42". The result may be an
     * array, or an object with an "episodes" array.
     */
    private suspend fun tryMovieAjaxEndpoint(embedUrl: String, links: MutableList<StreamLink>) {
        try {
            val endpoint = "$BASE_URL/ajax" + embedUrl.removePrefix(BASE_URL).removePrefix(ALT_BASE_URL)
            Log.d(TAG, "Trying AJAX endpoint: $endpoint")
            val json = fetchUrl(endpoint) ?: return
            val root = JSONObject(json)
            val servers = root.optJSONArray("result") ?: root.optJSONObject("result")?.optJSONArray("episodes") ?: return
            for (i in 0 until servers.length()) {
                val server = servers.getJSONObject(i)
                val serverId = server.optString("id", "")
                if (serverId.isNotEmpty()) {
                    val sourcesUrl = "$BASE_URL/ajax/embed/episode/$serverId/sources"
                    val sourcesJson = fetchUrl(sourcesUrl)
                    if (sourcesJson != null) {
                        // Labels come from the array index, so entries without an id still use up
                        // a number; the third entry is always "Server 3".
                        parseSourcesJson(sourcesJson, "Server ${i + 1}", links)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error in movie AJAX endpoint", e)
        }
    }

    private suspend fun tryAlternative(originalUrl: String, existingLinks: MutableList<StreamLink>): List<StreamLink> {
        // A URL already on the mirror is returned as it is, which stops the mirror from being
        // tried twice.
        if (originalUrl.contains(ALT_BASE_URL)) return existingLinks

        try {
            // If BASE_URL does not occur in the URL, replace leaves it unchanged and the same page
            // is fetched again.
            val altUrl = originalUrl.replace(BASE_URL, ALT_BASE_URL)
            Log.d(TAG, "Trying alternative mirror: $altUrl")

            val altHtml = fetchUrl(altUrl) ?: return existingLinks
            val doc = Jsoup.parse(altHtml)
            // Only the first iframe of the mirror page is used; no server or AJAX steps are run on
            // the mirror.
            val iframeSrc = doc.select("iframe").attr("src")
            if (iframeSrc.isNotEmpty()) {
                val resolved = resolveIframeSource(iframeSrc)
                if (resolved != null) {
                    existingLinks.add(
                        StreamLink(url = resolved, quality = "Auto", source = "VidSrc (Alt)", headers = mapOf("Referer" to ALT_BASE_URL))
                    )
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error trying alternative mirror", e)
        }

        return existingLinks
    }

    /**
     * Checks run top to bottom and the first match wins, by substring anywhere in the title. So
     * "FHD" gives 1080p because it is checked before the plain "hd" test, while "HD Server" gives
     * 720p and "Server 2160" gives 4K.
     */
    private fun guessQuality(title: String): String {
        val lower = title.lowercase()
        return when {
            lower.contains("4k") || lower.contains("2160") -> "4K"
            lower.contains("1080") || lower.contains("fhd") -> "1080p"
            lower.contains("720") || lower.contains("hd") -> "720p"
            lower.contains("480") -> "480p"
            lower.contains("360") -> "360p"
            else -> "Auto"
        }
    }
}
