package com.ellania.ui

import android.util.Log
import com.ellania.scraper.StreamLink
import com.ellania.scraper.displayName
import org.json.JSONObject

/** Replaces the player's stream list with [ordered], writes the intent extras, and starts playback
 *  from the first stream. */
internal suspend fun setPlaybackStreams(activity: PlayerActivity, ordered: List<StreamLink>, chosen: StreamLink) {
    activity.streamUrls = ordered.map { it.url }.toTypedArray()
    activity.streamNames = ordered.map { stream -> runCatching { stream.displayName() }.getOrDefault("${stream.source} (${stream.quality})") }.toTypedArray()
    val headersList = ordered.map { stream -> runCatching { JSONObject(stream.headers).toString() }.getOrDefault("{}") }.toTypedArray()
    // The tried indices pointed into the old list, so they are meaningless for the new order.
    activity.triedStreamIndices.clear()
    activity.intent.putExtra("VIDEO_URLS", activity.streamUrls)
    activity.intent.putExtra("STREAM_NAMES", activity.streamNames)
    activity.intent.putExtra("STREAM_HEADERS_LIST", headersList)
    // This holds the headers of the first stream, matching currentStreamIndex 0. An empty list
    // gives "{}".
    activity.intent.putExtra("STREAM_HEADERS", headersList.firstOrNull() ?: "{}")
    Log.d("PlayerActivity", "⚡ Starting playback: ${chosen.source} (${chosen.quality})")
    // Turn the spinner off, then build the player.
    activity.isResolving.value = false
    // The index and intent extras must be set before initializePlayer reads them.
    activity.currentStreamIndex = 0
    activity.initializePlayer()
}
