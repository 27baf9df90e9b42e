/*
 * Adds collected streams that the player does not have yet to the end of its failover list. URLs,
 * display names and header JSON are kept as parallel arrays, and all three are written back to the
 * intent extras.
 */
package com.ellania.ui

import android.util.Log
import com.ellania.scraper.StreamLink
import com.ellania.scraper.displayName
import org.json.JSONObject

/** Adds streams that arrived after playback started to the in-player failover list. */
internal suspend fun appendForFailover(activity: PlayerActivity, collectedLinks: List<StreamLink>) {
    val knownUrls = activity.streamUrls.toHashSet()
    // The filter drops URLs the player already has, and distinctBy keeps one copy of a URL
    // repeated in the batch; for example, known [a] and collected [a, b, b] give [b].
    val newStreams = collectedLinks.filter { it.url !in knownUrls }.distinctBy { it.url }
    if (newStreams.isEmpty()) return
    val urls = activity.streamUrls.toMutableList().apply { addAll(newStreams.map { it.url }) }
    val names = activity.streamNames.toMutableList().apply {
        addAll(newStreams.map { stream -> runCatching { stream.displayName() }.getOrDefault("${stream.source} (${stream.quality})") })
    }
    // When no header extra exists yet, one "{}" is added per current URL so that header indices
    // line up with streamUrls; this reads the old size, so it must run before the reassignment
    // below.
    val headers = activity.intent.getStringArrayExtra("STREAM_HEADERS_LIST")?.toMutableList() ?: MutableList(activity.streamUrls.size) { "{}" }
    headers.addAll(newStreams.map { stream -> runCatching { JSONObject(stream.headers).toString() }.getOrDefault("{}") })
    activity.streamUrls = urls.toTypedArray()
    activity.streamNames = names.toTypedArray()
    activity.intent.putExtra("VIDEO_URLS", activity.streamUrls)
    activity.intent.putExtra("STREAM_NAMES", activity.streamNames)
    activity.intent.putExtra("STREAM_HEADERS_LIST", headers.toTypedArray())
    Log.d("PlayerActivity", "+ ${newStreams.size} failover stream(s) — total ${activity.streamUrls.size}")
}
