/*
 * Queries the Torrentio stream endpoint for a movie or one TV episode by IMDb id and keeps entries
 * that have both an info hash and a title. It ranks them by resolution text in the title and
 * returns at most five. A non-200 response, a missing "streams" array or any exception gives an
 * empty list.
 */
package com.ellania.scraper

import android.util.Log
import com.ellania.network.ApiClient
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

private suspend fun CoroutineScope.fetchTorrentioResults(
    type: String,
    season: Int?,
    episode: Int?,
    imdbId: String
): List<StreamResolver.TorrentResult> {
    try {
        // The series path, such as "imdbId:2:5.json", is used only when type is "tv" and both
        // season and episode are set; otherwise the movie path is used.
        val url = if (type == "tv" && season != null && episode != null) {
            "${ApiClient.TORRENTIO_BASE_URL}stream/series/$imdbId:$season:$episode.json"
        } else {
            "${ApiClient.TORRENTIO_BASE_URL}stream/movie/$imdbId.json"
        }
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15000
            readTimeout = 15000
            connect()
        }
        if (conn.responseCode != 200) return emptyList()
        val json = conn.inputStream.bufferedReader().use { it.readText() }
        val jObj = JSONObject(json)
        val streams = jObj.optJSONArray("streams") ?: return emptyList()
        val results = mutableListOf<StreamResolver.TorrentResult>()
        for (i in 0 until streams.length()) {
            val stream = streams.getJSONObject(i)
            // optString returns "" for a missing key, and ifEmpty turns that into null so the
            // entry is skipped.
            val infoHash = stream.optString("infoHash").ifEmpty { null } ?: continue
            val title = stream.optString("title").ifEmpty { null } ?: continue
            val behaviorHints = stream.optJSONObject("behaviorHints")
            // Defaults to 0 when behaviorHints or its fileIndex is absent.
            val fileIdx = behaviorHints?.optInt("fileIndex") ?: 0
            results.add(StreamResolver.TorrentResult(infoHash, title, fileIdx))
        }
        // The sort is stable, so equal scores keep API order; a title with both "1080p" and
        // "2160p" scores 5 because the first branch wins.
        results.sortByDescending { t ->
            when {
                t.title.contains("1080p") -> 5
                t.title.contains("720p") -> 3
                t.title.contains("4k") || t.title.contains("2160p") -> 2
                else -> 1
            }
        }
        return results.take(5)
    } catch (e: Exception) {
        Log.d("StreamResolver", "fetchTorrentioResults failed: ${e.message}")
        return emptyList()
    }
}
