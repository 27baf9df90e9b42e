/*
 * Resolves a torrent info hash to a direct download link through four Real-Debrid REST calls made
 * in sequence: add the magnet, select all files, read the torrent info, then unrestrict its first
 * link. The torrent id from the first call goes into the URLs of the second and third calls, and
 * the first link from the third call is the body of the fourth. A blank token, a rejected status,
 * an empty link list, a missing JSON key or any thrown exception gives null, each logged. On
 * success the result is a StreamLink whose quality is guessed from the title.
 */
package com.ellania.scraper

import android.util.Log
import com.ellania.network.ApiClient
import kotlinx.coroutines.delay
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Suspends only during the two-second delay, while each HttpURLConnection call blocks whichever
 * thread runs the coroutine.
 */
internal suspend fun unrestrictRdTorrent(accessToken: String, infoHash: String, title: String): StreamLink? {
    return try {
        // Trim any whitespace/newlines from token
        val cleanToken = accessToken.trim()
        // Only the length is logged, not the token value.
        Log.d("RealDebrid", "Trimmed token length: ${cleanToken.length}")

        if (cleanToken.isEmpty()) {
            Log.d("RealDebrid", "Empty token after trimming")
            return null
        }

        // Step 1: Add magnet to RD (BLOCKING HTTP call)
        val addConn = URL("${ApiClient.REAL_DEBRID_BASE_URL}rest/1.0/torrents/addMagnet").openConnection() as HttpURLConnection
        addConn.requestMethod = "POST"
        addConn.setRequestProperty("Authorization", "Bearer $cleanToken")
        addConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        addConn.doOutput = true
        // The magnet URI is built from the hash alone, with no display name or trackers.
        val addBody = "magnet=magnet:?xt=urn:btih:$infoHash"
        addConn.outputStream.bufferedWriter().use { it.write(addBody) }
        addConn.connect()

        if (addConn.responseCode !in 200..299) {
            Log.d("StreamResolver", "RD add magnet failed: ${addConn.responseCode}")
            return null
        }

        val addJson = JSONObject(addConn.inputStream.bufferedReader().use { it.readText() })
        // A missing id key throws JSONException, which the catch below turns into null.
        val torrentId = addJson.getString("id")

        // Step 2: Select all files
        val selConn = URL("${ApiClient.REAL_DEBRID_BASE_URL}rest/1.0/torrents/selectFiles/$torrentId").openConnection() as HttpURLConnection
        selConn.requestMethod = "POST"
        selConn.setRequestProperty("Authorization", "Bearer $cleanToken")
        selConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        selConn.doOutput = true
        // Every file in the torrent is selected rather than one chosen by index.
        selConn.outputStream.bufferedWriter().use { it.write("files=all") }
        selConn.connect()

        if (selConn.responseCode !in 200..299) {
            Log.d("StreamResolver", "RD select files failed: ${selConn.responseCode}")
            return null
        }

        // Pause two seconds before fetching the torrent info
        delay(2000)

        // Step 3: Get torrent info with links
        val infoConn = URL("${ApiClient.REAL_DEBRID_BASE_URL}rest/1.0/torrents/info/$torrentId").openConnection() as HttpURLConnection
        infoConn.requestMethod = "GET"
        infoConn.setRequestProperty("Authorization", "Bearer $cleanToken")
        // Only the info request sets timeouts, 10 s each for connect and read; the other three
        // requests use the connection defaults.
        infoConn.connectTimeout = 10000
        infoConn.readTimeout = 10000
        infoConn.connect()

        // Here only exactly 200 passes, while the other steps accept any 2xx code.
        if (infoConn.responseCode != 200) {
            Log.d("StreamResolver", "RD get torrent info failed: ${infoConn.responseCode}")
            return null
        }

        val infoJson = JSONObject(infoConn.inputStream.bufferedReader().use { it.readText() })
        val links = infoJson.getJSONArray("links")
        // An empty array returns null; nothing retries after the single two-second wait.
        if (links.length() == 0) {
            Log.d("StreamResolver", "RD torrent info has no links")
            return null
        }

        // Only the first link is unrestricted and any others are ignored.
        val firstLink = links.getString(0)

        // Step 4: Unrestrict the link
        val unrestrictConn = URL("${ApiClient.REAL_DEBRID_BASE_URL}rest/1.0/unrestrict/link").openConnection() as HttpURLConnection
        unrestrictConn.requestMethod = "POST"
        unrestrictConn.setRequestProperty("Authorization", "Bearer $cleanToken")
        unrestrictConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        unrestrictConn.doOutput = true
        val unrestrictBody = "link=$firstLink"
        unrestrictConn.outputStream.bufferedWriter().use { it.write(unrestrictBody) }
        unrestrictConn.connect()

        if (unrestrictConn.responseCode !in 200..299) {
            Log.d("StreamResolver", "RD unrestrict failed: ${unrestrictConn.responseCode}")
            return null
        }

        val unrestrictJson = JSONObject(unrestrictConn.inputStream.bufferedReader().use { it.readText() })
        // The download field becomes the stream URL.
        val downloadUrl = unrestrictJson.getString("download")

        // Quality label derived from the title
        val quality = when {
            // Matching ignores case and runs top down. "x 2160p 720p" yields "4K", and "x 4K"
            // too.
            title.contains("4k", true) || title.contains("2160p", true) -> "4K"
            title.contains("1080p", true) -> "1080p"
            // A title such as "x 720p 1080p" gives "1080p", because the 1080p check runs first.
            title.contains("720p", true) -> "720p"
            else -> "Auto"
        }

        // Source is fixed to Real-Debrid and no request headers are attached.
        StreamLink(
            url = downloadUrl,
            quality = quality,
            source = "Real-Debrid",
            headers = emptyMap()
        )
    } catch (e: Exception) {
        // CancellationException is also an Exception, so cancellation during the delay ends here
        // as null as well.
        Log.d("StreamResolver", "unrestrictRdTorrent failed: ${e.message}")
        null
    }
}
