/*
 * Gathers playable video stream links for a TMDB title from several backends, then ranks them.
 * resolve runs four fetchers at once on the IO dispatcher and waits for all of them. It then
 * merges their lists, drops blacklisted entries and sorts by resolution and then provider, so the
 * first entry is the pick. resolveAsFlow passes this same resolver to resolveAsFlowBody inside a
 * channelFlow, so links can be emitted as they arrive. The Real-Debrid path chains a TMDB lookup,
 * a Torrentio search and four Real-Debrid POSTs per torrent, while the internal helpers fetch
 * HTML, regex out media URLs and decode Base64 sources.
 */
package com.ellania.scraper

import android.content.Context
import android.util.Base64
import android.util.Log
import com.google.gson.JsonObject
import com.ellania.data.local.AppPreferences
import com.ellania.network.ApiClient
import com.ellania.network.CustomScraperApiService
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

class StreamResolver(internal val context: Context) {

    /**
     * Shared service from ApiClient; fetchGatekeeper is its only caller in this class.
     */
    private val gatekeeper = com.ellania.network.ApiClient.gatekeeperService

    /** BitLaunch custom scraper API (port 8787) */
    private val customApi: CustomScraperApiService = com.ellania.network.ApiClient.customScraperService

    internal val validator = LinkValidator()

    companion object {
        private const val TAG = "StreamResolver"
        // Matched as plain substrings against source, quality and URL together in isBlacklisted,
        // so "hdts" also catches "HDTS-Rip", and "cam" drops any URL that merely contains those
        // three letters.
        private val QUALITY_BLACKLIST = listOf("cam", "hdcam", "hdcorsub", "korsub", "1xbet", "hdts", "telecine", "telesync")

        // Resolution ranking map — higher value = higher priority
        // 4K > 1080p > 720p > 480p > 360p
        internal val RESOLUTION_RANK = mapOf(
            "4k" to 5, "2160p" to 5, "uhd" to 5,
            "1080p" to 4, "1080" to 4,
            "720p" to 3, "720" to 3,
            "480p" to 2, "480" to 2,
            "360p" to 1, "360" to 1,
            "auto" to 0,
        )

        // Provider reliability ranking — higher = preferred
        internal val PROVIDER_RANK = mapOf(
            "vixsrc" to 10,
            "vidsrc" to 9,
            "bitlaunch" to 10,
            "gatekeeper" to 11,
            "realdebrid" to 12,
        )

        // Captures an absolute http(s) URL containing ".m3u8" plus any trailing query, stopping at
        // whitespace, quotes or angle brackets; group 1 is the URL.
        private val M3U8_REGEX = Regex("""(https?://[^\s"'<>]+\.m3u8[^\s"'<>]*)""")
        // Same shape as M3U8_REGEX but for ".mp4" URLs.
        private val MP4_REGEX = Regex("""(https?://[^\s"'<>]+\.mp4[^\s"'<>]*)""")
        private val FILE_SOURCE_REGEX = Regex("""[\"']?(?:file|source|src|url)[\"']?\s*[:=]\s*[\"'](https?://[^\"']+)[\"']""")
    }

    /**
     * bestStream is the head of allStreams after sorting, and it is null when every provider came
     * back empty or blacklisted.
     */
    data class StreamResult(
        val bestStream: StreamLink?,
        val allStreams: List<StreamLink>
    )

    /**
     * fileIdx falls back to 0 when Torrentio omits it.
     */
    data class TorrentResult(
        val infoHash: String,
        val title: String,
        val fileIdx: Int
    )

    /**
     * @param tmdbId TMDB movie/TV ID
     * @param type "movie" or "tv"
     * @param season Season number (required for TV)
     * @param episode Episode number (required for TV)
     * @param title Movie/TV title
     * @param year Release year
     */
    suspend fun resolve(
        tmdbId: Int,
        type: String,
        season: Int? = null,
        episode: Int? = null,
        title: String? = null,
        year: String? = null
    ): StreamResult = withContext(Dispatchers.IO) {
        Log.d(TAG, "━━━━━━ RESOLVE START ━━━━━━")
        /**
         * title and year are only accepted here; none of the four fetchers receives them.
         */
        Log.d(TAG, "Resolver called for tmdbId=$tmdbId type=$type season=$season episode=$episode")

        // Launch ALL providers in parallel
        val results = coroutineScope {
            // All four fetchers start concurrently inside coroutineScope. Gatekeeper, Real-Debrid
            // and BitLaunch catch their own errors and return empty lists, but an exception from
            // the WebView path cancels the scope and propagates out of resolve.
            val jobs = listOf(
                async { fetchGatekeeper(tmdbId, type, season, episode) },
                async { fetchWebViewProviders(tmdbId, type, season, episode) },
                async { fetchRealDebrid(tmdbId, type, season, episode) },
                async { fetchBitLaunch(tmdbId, type, season, episode) },
            )
            // Awaiting in list order keeps the provider order Gatekeeper, WebView, Real-Debrid,
            // BitLaunch, which later decides ties because sortedWith is stable.
            jobs.mapNotNull { it.await() }
        }

        /**
         * Blacklisting happens after merging, so every provider's links go through the same
         * filter.
         */
        val allLinks = results.flatten()
            .filter { !isBlacklisted(it) }

        /**
         * Example: "1080p" from "Real-Debrid" (4, 12) sorts ahead of "1080p" from "Gatekeeper (x)"
         * (4, 11), and both sort ahead of any "720p" link.
         */
        val sorted = sortStreams(allLinks)
        val best = sorted.firstOrNull()

        // Log every discovered stream with source + resolution
        Log.d(TAG, "━━━━━━ RESOLVE COMPLETE ━━━━━━")
        Log.d(TAG, "$TAG: Total discovered: ${sorted.size} links")
        sorted.forEachIndexed { i, link ->
            Log.d(TAG, "  #${i+1} [${link.quality}] from ${link.source} — ${link.url.take(80)}")
        }
        Log.d(TAG, "$TAG: BEST PICK: [${best?.quality}] from ${best?.source} — ${best?.url?.take(80)}")

        StreamResult(bestStream = best, allStreams = sorted)
    }

    /**
     * Parallel multi-source stream resolver.
     * Emits each playable link as soon as a provider returns it (see [resolveAsFlowBody]).
     * The caller's collector can display the FIRST stream ASAP.
     */
    fun resolveAsFlow(
        tmdbId: Int,
        type: String,
        season: Int? = null,
        episode: Int? = null,
        title: String? = null,
        fallbackTitle: String? = null,
        year: String? = null
    ): Flow<StreamLink> = channelFlow {
        // The collector receives links as resolveAsFlowBody sends them. An empty title is passed
        // when both title and fallbackTitle are null.
        resolveAsFlowBody(this@StreamResolver, tmdbId, type, season, episode, title ?: fallbackTitle ?: "")
    }

    internal suspend fun fetchWebViewProviders(tmdbId: Int, type: String, season: Int?, episode: Int?): List<StreamLink> {
        // A fresh scraper is built for each call, and no instance is kept between calls.
        val scraper = WebViewScraper(context)
        return scraper.getStreamLinksForTmdb(tmdbId, type, season, episode)
    }

    /**
     * Query the Gatekeeper API for streams of the given title.
     */
    internal suspend fun fetchGatekeeper(tmdbId: Int, type: String, season: Int?, episode: Int?): List<StreamLink> {
        return try {
            // season and episode are passed through as given, including null for movies.
            val response = gatekeeper.getStreams(type = type, tmdbId = tmdbId, season = season, episode = episode)

            // Response shape: { streams: [ { url, quality, provider?, name?, title?, headers? } ] }
            val streamsArray = response.getAsJsonArray("streams")
            // A response without a "streams" array is treated as zero streams, not as a failure.
            if (streamsArray == null) {
                Log.d(TAG, "🏛️ Gatekeeper: no streams array for tmdbId=$tmdbId")
                return emptyList()
            }

            // Entries without "url" are skipped; an element that is not an object makes Gson
            // throw, and the catch below turns that into an empty result for the whole call.
            streamsArray.mapNotNull { streamElem ->
                val streamObj = streamElem.asJsonObject
                val url = streamObj.get("url")?.asString ?: return@mapNotNull null
                // "Auto" ranks 0 in sortStreams, so unlabeled streams sort last within their
                // provider rank.
                val quality = streamObj.get("quality")?.asString ?: "Auto"
                // Gatekeeper backend uses "provider" or "name" for source
                val providerName = streamObj.get("provider")?.asString
                    ?: streamObj.get("name")?.asString
                    ?: "Gatekeeper"
                // Raw title, parsed for language info
                val titleField = streamObj.get("title")?.asString

                // Extract headers from JSON
                val headersObj = streamObj.getAsJsonObject("headers")
                // A header value that is JSON null becomes a Gson JsonNull whose asString throws,
                // so in that case this provider returns nothing.
                val headers = if (headersObj != null) {
                    headersObj.entrySet().associate { entry ->
                        entry.key to (entry.value?.asString ?: "")
                    }
                } else emptyMap()

                // parseStreamTitle is also given null when the entry has no title.
                val (releaseType, sizeGb, language) = parseStreamTitle(titleField)

                // The "Gatekeeper (…)" prefix is what lets sortStreams rank these links with the
                // "gatekeeper" provider weight, whatever the inner provider name.
                StreamLink(
                    url = url,
                    quality = quality,
                    source = "Gatekeeper ($providerName)",
                    headers = headers,
                    title = titleField,
                    releaseType = releaseType,
                    sizeGb = sizeGb,
                    language = language
                )
            }.also { links ->
                Log.d(TAG, "🏛️ Gatekeeper: ${links.size} stream(s) for tmdbId=$tmdbId")
            }
        } catch (e: Exception) {
            // Any network or parsing error yields an empty list, so the other providers in resolve
            // are unaffected.
            Log.d(TAG, "🏛️ Gatekeeper FAILED for tmdbId=$tmdbId: ${e.message}")
            emptyList()
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // Real-Debrid
    // ═══════════════════════════════════════════════════════════════

    internal suspend fun fetchRealDebrid(tmdbId: Int, type: String, season: Int?, episode: Int?): List<StreamLink> = withContext(Dispatchers.IO) {
        // Takes only the first value of the preference flow; the value is trimmed so a
        // whitespace-only token counts as empty.
        val rdToken = AppPreferences.getRdAccessToken(context).first()?.trim()
        Log.d("RealDebrid", "fetchRealDebrid called, token=${if (rdToken.isNullOrEmpty()) "EMPTY" else "SET"}")
        Log.d("RealDebrid", "Using token of length ${rdToken?.length ?: 0}")
        if (rdToken.isNullOrEmpty()) {
            Log.d(TAG, "Real-Debrid: no access token, skipping")
            return@withContext emptyList()
        }

        // Need IMDb ID for Torrentio
        val imdbId = fetchImdbId(tmdbId, type)
        Log.d("RealDebrid", "IMDb ID for TMDB $tmdbId = $imdbId")
        // Torrentio is queried by IMDb id, so a missing mapping ends the Real-Debrid path with no
        // links.
        if (imdbId == null) {
            Log.d(TAG, "Real-Debrid: could not get IMDb ID for TMDB $tmdbId")
            return@withContext emptyList()
        }

        // The results are already filtered for cam/TS and Blu-ray titles inside
        // fetchTorrentioResults.
        val torrents = fetchTorrentioResults(imdbId, type, season, episode)
        Log.d("RealDebrid", "Torrentio returned ${torrents.size} results")
        if (torrents.isEmpty()) {
            Log.d(TAG, "Real-Debrid: no torrents found for IMDb $imdbId")
            return@withContext emptyList()
        }

        val links = mutableListOf<StreamLink>()
        // At most eight torrents are tried, one after another. Each try can cost up to four HTTP
        // round trips, and a failure only skips that torrent.
        for (torrent in torrents.take(8)) {
            try {
                val link = unrestrictRdTorrent(torrent.infoHash, rdToken, torrent.title)
                if (link != null) links.add(link)
            } catch (e: Exception) {
                Log.d(TAG, "Real-Debrid: failed to unrestrict ${torrent.infoHash}", e)
            }
        }
        links
    }

    private suspend fun fetchImdbId(tmdbId: Int, type: String): String? = withContext(Dispatchers.IO) {
        try {
            val apiKey = AppPreferences.getCurrentTmdbApiKey(context).first()
            // type is inserted directly into the path, so it must be a TMDB media type such as
            // "movie" or "tv".
            val url = "${ApiClient.TMDB_BASE_URL}$type/$tmdbId/external_ids?api_key=$apiKey"
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 10_000
            conn.readTimeout = 10_000
            conn.connect()
            // Any status other than 200 gives null with no retry.
            if (conn.responseCode != 200) return@withContext null

            val text = conn.inputStream.bufferedReader().use { it.readText() }
            val json = org.json.JSONObject(text)
            // An absent or blank imdb_id is reported as null rather than as an empty string.
            json.optString("imdb_id").takeIf { it.isNotBlank() }
        } catch (e: Exception) {
            Log.d(TAG, "fetchImdbId failed: ${e.message}")
            null
        }
    }

    private suspend fun fetchTorrentioResults(imdbId: String, type: String, season: Int?, episode: Int?): List<TorrentResult> = withContext(Dispatchers.IO) {
        try {
            // "|" percent-encoded, as Android's HttpURLConnection sends it; the JVM's sends it raw, which servers may refuse.
            val params = "cached=only&language=english%7Chindi%7Cspanish%7Cfrench"
            // The episode path is used only when type is "tv" and both numbers are present.
            // Example: season 1, episode 2 gives "tv/S01E02"; otherwise the movie path is used.
            val path = if (type == "tv" && season != null && episode != null) {
                "tv/S${"%02d".format(season)}E${"%02d".format(episode)}"
            } else {
                "movie"
            }
            // Final URL shape: base, then the option string, then "/<imdbId>/<path>".
            val url = "${ApiClient.TORRENTIO_BASE_URL}$params/$imdbId/$path"
            Log.d("RealDebrid", "Querying Torrentio: $url")

            val conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 15_000
            conn.readTimeout = 15_000
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
            conn.connect()

            if (conn.responseCode != 200) {
                Log.d("RealDebrid", "Torrentio responded ${conn.responseCode}")
                return@withContext emptyList()
            }

            val text = conn.inputStream.bufferedReader().readText()
            val json = org.json.JSONObject(text)
            // A body without a "streams" array gives an empty list.
            val streams = json.optJSONArray("streams") ?: return@withContext emptyList()
            Log.d("RealDebrid", "Torrentio returned ${streams.length()} streams before filtering")

            val results = mutableListOf<TorrentResult>()
            for (i in 0 until streams.length()) {
                val stream = streams.getJSONObject(i)
                // Entries without an infoHash cannot be added to Real-Debrid, so they are skipped.
                val infoHash = stream.optString("infoHash", "").takeIf { it.isNotEmpty() } ?: continue
                val title = stream.optString("title", "") ?: ""
                val fileIdx = stream.optInt("fileIdx", 0)

                val lowerTitle = title.lowercase()
                // The word-bounded pattern drops titles tagged cam, ts, hdcam, hdts, camrip or
                // tsrip. Example: "Movie.2023.HDTS.x264" is dropped, while "Movie.2023.1080p.WEB"
                // is kept. Titles mentioning bluray or bdrip are dropped as well.
                if (Regex("""\b(hd)?(cam|ts)(rip)?\b""").containsMatchIn(lowerTitle) || lowerTitle.contains("bluray") || lowerTitle.contains("bdrip")) {
                    continue
                }

                results.add(TorrentResult(infoHash = infoHash, title = title, fileIdx = fileIdx))
            }
            Log.d("RealDebrid", "Torrentio returned ${results.size} quality streams after filtering")
            results
        } catch (e: Exception) {
            Log.d("RealDebrid", "Torrentio exception: ${e.message}")
            Log.d(TAG, "fetchTorrentioResults failed: ${e.message}")
            emptyList()
        }
    }

    private suspend fun unrestrictRdTorrent(infoHash: String, accessToken: String, title: String): StreamLink? = withContext(Dispatchers.IO) {
        try {
            // Step 1: Add magnet to RD
            val magnet = "magnet:?xt=urn:btih:$infoHash&tr=udp://tracker.opentrackr.org:1337/announce&tr=udp://exodus.desync.com:6969/announce"
            // Step order matters: the torrent id from addMagnet is needed by selectFiles and
            // unrestrict/torrent, and the hoster link from that call is needed by unrestrict/link.
            val addConn = URL("${ApiClient.REAL_DEBRID_BASE_URL}rest/1.0/torrents/addMagnet").openConnection() as HttpURLConnection
            addConn.requestMethod = "POST"
            addConn.setRequestProperty("Authorization", "Bearer $accessToken")
            addConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            addConn.doOutput = true
            OutputStreamWriter(addConn.outputStream).use { it.write("magnet=${java.net.URLEncoder.encode(magnet, "UTF-8")}") }
            // addMagnet must answer 201 Created; any other code abandons this torrent.
            if (addConn.responseCode != 201) return@withContext null

            val addResponse = addConn.inputStream.bufferedReader().readText()
            // Without a torrent id none of the later steps can run.
            val torrentId = org.json.JSONObject(addResponse).optString("id", "").takeIf { it.isNotEmpty() ?: false } ?: return@withContext null

            // Step 2: Select all files
            val selectConn = URL("${ApiClient.REAL_DEBRID_BASE_URL}rest/1.0/torrents/selectFiles/$torrentId").openConnection() as HttpURLConnection
            selectConn.requestMethod = "POST"
            selectConn.setRequestProperty("Authorization", "Bearer $accessToken")
            selectConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            selectConn.doOutput = true
            OutputStreamWriter(selectConn.outputStream).use { it.write("files=all") }
            // Reading responseCode makes the request go out and waits for the answer. Its value is
            // not checked, and the next step runs whatever it was.
            selectConn.responseCode // consume

            // Step 3: Unrestrict torrent to get links
            val unrestrictConn = URL("${ApiClient.REAL_DEBRID_BASE_URL}rest/1.0/unrestrict/torrent").openConnection() as HttpURLConnection
            unrestrictConn.requestMethod = "POST"
            unrestrictConn.setRequestProperty("Authorization", "Bearer $accessToken")
            unrestrictConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            unrestrictConn.doOutput = true
            OutputStreamWriter(unrestrictConn.outputStream).use { it.write("torrent_id=$torrentId") }
            // Only a 200 answer whose "links" array is non-empty continues.
            if (unrestrictConn.responseCode != 200) return@withContext null

            val unrestrictResponse = unrestrictConn.inputStream.bufferedReader().readText()
            val unrestrictJson = org.json.JSONObject(unrestrictResponse)
            val links = unrestrictJson.optJSONArray("links") ?: return@withContext null
            if (links.length() == 0) return@withContext null

            // Get first link, then unrestrict it for final direct URL
            val restrictedLink = links.getString(0)
            // Only the first hoster link is turned into a direct URL; further files of a
            // multi-file torrent are not used.
            val directConn = URL("${ApiClient.REAL_DEBRID_BASE_URL}rest/1.0/unrestrict/link").openConnection() as HttpURLConnection
            directConn.requestMethod = "POST"
            directConn.setRequestProperty("Authorization", "Bearer $accessToken")
            directConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            directConn.doOutput = true
            OutputStreamWriter(directConn.outputStream).use { it.write("link=${java.net.URLEncoder.encode(restrictedLink, "UTF-8")}") }
            if (directConn.responseCode != 200) return@withContext null

            val directResponse = directConn.inputStream.bufferedReader().readText()
            val directJson = org.json.JSONObject(directResponse)
            val downloadUrl = directJson.optString("download") ?: return@withContext null
            // The "download" field must be an absolute http(s) URL, or the torrent yields no link.
            if (!downloadUrl.startsWith("http")) return@withContext null

            // Extract quality from torrent title
            val quality = run {
                val lower = title.lowercase()
                // Checks run from highest to lowest and the first hit wins. Example:
                // "Show.S01.2160p.HDR" gives "4K" even if "1080" also appears elsewhere in the
                // title.
                when {
                    lower.contains("4k") || lower.contains("2160") -> "4K"
                    lower.contains("1080") -> "1080p"
                    lower.contains("720") -> "720p"
                    lower.contains("480") -> "480p"
                    lower.contains("360") -> "360p"
                    else -> "Auto"
                }
            }

            // The same title feeds both the quality guess and the parsed release details.
            val (releaseType, sizeGb, language) = parseStreamTitle(title)
            StreamLink(
                url = downloadUrl,
                quality = quality,
                source = "Real-Debrid",
                title = title,
                releaseType = releaseType,
                sizeGb = sizeGb,
                language = language
            )
        } catch (e: Exception) {
            Log.d(TAG, "unrestrictRdTorrent failed for $infoHash", e)
            null
        }
    }

    /**
     * Query the custom scraper API (port 8787) for movie or TV streams.
     */
    internal suspend fun fetchBitLaunch(tmdbId: Int, type: String, season: Int?, episode: Int?): List<StreamLink> {
        return try {
            // The TV endpoint needs both season and episode; with either missing, even a "tv"
            // request falls back to the movie endpoint.
            val response = if (type == "tv" && season != null && episode != null) {
                customApi.getTvStreams(tmdbId, season, episode)
            } else {
                customApi.getMovieStreams(tmdbId)
            }

            // parseCustomApiResponse returns empty when "success" is false or absent, so that case
            // is logged as zero streams, not as a failure.
            val links = parseCustomApiResponse(response)
            Log.d(TAG, "📡 BitLaunch(8787): ${links.size} stream(s) for tmdbId=$tmdbId")
            links
        } catch (e: Exception) {
            Log.e(TAG, "📡 BitLaunch(8787) FAILED: ${e.message}")
            emptyList()
        }
    }

    /**
     * Parse the custom scraper API JSON response.
     * Expected format: { success, streams: [ { url, quality, provider, name?, title?, headers? } ] }
     */
    private fun parseCustomApiResponse(response: JsonObject): List<StreamLink> {
        // A missing "success" flag counts as false and discards the whole response.
        val success = response.get("success")?.asBoolean ?: false
        if (!success) return emptyList()

        val streamsArray = response.getAsJsonArray("streams") ?: return emptyList()

        return streamsArray.mapNotNull { streamElem ->
            val obj = streamElem.asJsonObject
            val url = obj.get("url")?.asString ?: return@mapNotNull null
            val quality = obj.get("quality")?.asString ?: "auto"
            val provider = obj.get("provider")?.asString ?: "BitLaunch"
            // Optional display name (falls back to provider) and raw title
            val nameField = obj.get("name")?.asString
            // The source string drives provider ranking. Example: name "VixSrc" gives rank 10,
            // provider "vidsrc" with no name gives 9, and any other name gives 0.
            val source = nameField ?: provider
            val titleField = obj.get("title")?.asString

            // Extract headers from JSON
            val headersObj = obj.getAsJsonObject("headers")
            // Header values go through asString, so a JSON null value throws; fetchBitLaunch then
            // catches it and returns an empty list.
            val headers = if (headersObj != null) {
                headersObj.entrySet().associate { entry ->
                    entry.key to (entry.value?.asString ?: "")
                }
            } else emptyMap()

            // The triple from parseStreamTitle is spread into the three StreamLink fields below.
            val (releaseType, sizeGb, language) = parseStreamTitle(titleField)

            StreamLink(
                url = url,
                quality = quality,
                source = source,
                headers = headers,
                title = titleField,
                releaseType = releaseType,
                sizeGb = sizeGb,
                language = language
            )
        }
    }

    /**
     * Fetch the embed page and extract stream URLs from its HTML body.
     */
    private suspend fun fetchEmbed(providerName: String, embedUrl: String, referer: String): List<StreamLink> = withContext(Dispatchers.IO) {
        val links = mutableListOf<StreamLink>()
        // A failed or non-2xx fetch gives an empty list; otherwise matches are appended by
        // extractStreamUrls.
        val html = fetchHtml(embedUrl, referer) ?: return@withContext links
        extractStreamUrls(html, providerName, embedUrl, links)
        links
    }

    /**
     * Enforce quality & source blacklist.
     * Skip files labeled HDCAM/HDCORSUB/KORSUB or from 1xBet, Telecine, etc.
     */
    internal fun isBlacklisted(link: StreamLink): Boolean {
        // Source, quality and URL are joined into one lowercase string, so a blacklisted word in
        // any of them rejects the link.
        val combined = (link.source + " " + link.quality + " " + link.url).lowercase()
        return QUALITY_BLACKLIST.any { combined.contains(it) }
    }

    // ── Helpers ──

    internal fun fetchHtml(url: String, referer: String): String? {
        return try {
            val request = Request.Builder()
                .url(url)
                .header("Referer", referer)
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
                .build()

            // Blocking execute on the calling thread, so callers need to be on a background
            // dispatcher.
            val response = ApiClient.scraperOkHttpClient.newCall(request).execute()
            // The body is read before close, because it cannot be read after the response is
            // closed.
            val body = response.body?.string()
            response.close()
            // Non-2xx answers are logged and give null even when they had a body.
            if (response.isSuccessful) body else {
                Log.d(TAG, "HTTP ${response.code} for $url")
                null
            }
        } catch (e: Exception) {
            Log.d(TAG, "Fetch error for $url: ${e.message}")
            null
        }
    }

    /** HEAD request; true for a 2xx (or 206) answer. */
    internal fun isUrlReachable(url: String): Boolean {
        return try {
            val request = Request.Builder()
                .url(url)
                .head()
                .header("User-Agent", "Mozilla/5.0")
                .header("Referer", "https://mp4hydra.org/")
                .build()

            val response = ApiClient.scraperOkHttpClient.newCall(request).execute()
            val code = response.code
            // Any 2xx status counts as reachable, 206 Partial Content included. Redirect handling
            // is left to scraperOkHttpClient, and a network error gives false.
            val reachable = code in 200..299 || response.code == 206
            response.close()
            reachable
        } catch (e: Exception) {
            false
        }
    }

    private fun decodeSourceUrl(encoded: String): String? {
        return try {
            // Already-absolute URLs are returned unchanged; the decodes below are tried in order
            // and the first result starting with "http" wins.
            if (encoded.startsWith("http")) encoded
            else {
                // Try standard Base64
                val decoded = String(Base64.decode(encoded, Base64.DEFAULT), Charsets.UTF_8)
                // If the standard decode throws on bad input, the catch returns null at once and
                // the URL-safe and reversed attempts are not made.
                if (decoded.startsWith("http")) decoded
                else {
                    // Try URL-safe Base64
                    val urlSafe = String(Base64.decode(encoded, Base64.URL_SAFE), Charsets.UTF_8)
                    if (urlSafe.startsWith("http")) urlSafe
                    else {
                        // Try reversed input
                        val reversedBytes = Base64.decode(encoded.reversed(), Base64.DEFAULT)
                        // Last attempt decodes the reversed input; null if that does not look like
                        // a URL either.
                        String(reversedBytes, Charsets.UTF_8).let { if (it.startsWith("http")) it else null }
                    }
                }
            }
        } catch (_: Exception) { null }
    }

    internal fun decodeUrl(encoded: String): String? {
        return try {
            // Decoded text is accepted if it starts with "http" or merely contains ".m3u8" or
            // ".mp4", so relative media paths pass here.
            var decoded = String(Base64.decode(encoded, Base64.DEFAULT), Charsets.UTF_8)
            if (decoded.startsWith("http") || decoded.contains(".m3u8") || decoded.contains(".mp4")) {
                decoded
            } else {
                // The reversed fallback is stricter and needs an absolute "http" URL.
                val rev = String(Base64.decode(encoded.reversed(), Base64.DEFAULT), Charsets.UTF_8)
                if (rev.startsWith("http")) rev else null
            }
        } catch (_: Exception) { null }
    }

    internal fun extractStreamUrls(html: String, source: String, baseUrl: String, links: MutableList<StreamLink>) {
        // found is shared by all three passes, so a URL matched by several patterns is added only
        // once, under the first pattern that hit.
        val found = mutableSetOf<String>()

        // Passes run HLS first, then MP4, then config keys, which sets the order of the appended
        // links. Each link carries the page URL as Referer.
        M3U8_REGEX.findAll(html).forEach { match ->
            val url = match.groupValues[1]
            if (url.startsWith("http") && found.add(url)) {
                links.add(StreamLink(url, guessQuality(url), source, mapOf("Referer" to baseUrl)))
            }
        }

        MP4_REGEX.findAll(html).forEach { match ->
            val url = match.groupValues[1]
            if (url.startsWith("http") && found.add(url)) {
                links.add(StreamLink(url, guessQuality(url), source, mapOf("Referer" to baseUrl)))
            }
        }

        // Key-value matches are kept only when the URL contains a media marker (.m3u8, .mp4, .mpd
        // or /hls/), since these keys also point at images and scripts.
        FILE_SOURCE_REGEX.findAll(html).forEach { match ->
            val url = match.groupValues[1]
            if (url.startsWith("http") && found.add(url)) {
                // found.add runs before this check, so a rejected URL also counts as seen.
                if (url.contains(".m3u8") || url.contains(".mp4") || url.contains(".mpd") || url.contains("/hls/")) {
                    links.add(StreamLink(url, guessQuality(url), source, mapOf("Referer" to baseUrl)))
                }
            }
        }
    }

    internal suspend fun parseAjaxSources(json: String, source: String, baseUrl: String, referer: String, links: MutableList<StreamLink>) {
        try {
            val obj = JSONObject(json)
            // The payload must report status 200 and carry a "result" array, or nothing is added.
            if (obj.optInt("status", 0) != 200) return
            val result = obj.optJSONArray("result") ?: return
            for (i in 0 until result.length()) {
                val connId = result.getJSONObject(i).optString("id", "")
                if (connId.isEmpty()) continue
                // For each connection id, fetches "<baseUrl>/ajax/embed/source/<id>", reads its
                // "result" string, decodes it with decodeSourceUrl and appends the link with the
                // given referer. One malformed reply throws out of the whole loop, so later ids
                // are not tried.
                val encoded = fetchHtml("$baseUrl/ajax/embed/source/$connId", referer)
                    ?.let { JSONObject(it).optString("result", "") }
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { decodeSourceUrl(it) }
                    ?.let { links.add(StreamLink(it, guessQuality(it), source, mapOf("Referer" to referer))) }
            }
        } catch (e: Exception) {
            Log.d(TAG, "AJAX parse error for $source: ${e.message}")
        }
    }

    internal fun resolveUrl(src: String, base: String): String? {
        return when {
            src.startsWith("http") -> src
            src.startsWith("//") -> "https:$src"
            src.startsWith("/") -> {
                try {
                    val uri = java.net.URI(base)
                    "${uri.scheme}://${uri.host}$src"
                } catch (_: Exception) { null }
            }
            else -> null
        }
    }

    private fun guessQuality(url: String): String {
        val lower = url.lowercase()
        // Example: ".../movie_1080/index.m3u8" gives "1080p"; a URL with none of the numbers gives
        // "Auto". The first matching check wins, from highest to lowest.
        return when {
            lower.contains("4k") || lower.contains("2160") -> "4K"
            lower.contains("1080") -> "1080p"
            lower.contains("720") -> "720p"
            lower.contains("480") -> "480p"
            lower.contains("360") -> "360p"
            else -> "Auto"
        }
    }

    /**
     * Two-level stream sorting:
     * 1. Resolution: 4K > 1080p > 720p > 480p > 360p > Auto
     * 2. Provider reliability: Real-Debrid > Gatekeeper > BitLaunch/VixSrc > VidSrc
     */
    internal fun sortStreams(links: List<StreamLink>): List<StreamLink> {
        // Sorts on two descending keys: resolution rank first, then provider rank. The sort is
        // stable, so equal pairs keep their input order.
        return links.sortedWith(
            compareByDescending<StreamLink> { link ->
                val key = link.quality.lowercase()
                // Only exact keys match after lowercasing. Example: "1080P" gives 4, but "1080p
                // HDR" and "Auto" give 0.
                RESOLUTION_RANK[key] ?: 0
            }.thenByDescending { link ->
                // "Gatekeeper (VixSrc)" ranks as Gatekeeper, "Real-Debrid" as realdebrid.
                val source = link.source.lowercase().replace("-", "")
                // Hyphens are removed before prefix matching, and the first matching key in map
                // order wins. Example: "Real-Debrid" becomes "realdebrid" and gets 12; a source
                // with no known prefix gets 0.
                PROVIDER_RANK.entries.firstOrNull { source.startsWith(it.key) }?.value ?: 0
            }
        )
    }
}
