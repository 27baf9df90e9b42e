/*
 * Applies a previous-episode lookup: when best is non-null, it stores each stream's URL and
 * "source (quality)" label on the activity and its intent, then restarts from position zero on the
 * first listed stream; otherwise it shows a failure toast.
 */
package com.ellania.ui

import android.widget.Toast
import com.ellania.scraper.StreamLink
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal suspend fun CoroutineScope.finishPreviousEpisodeLookup(
    best: StreamLink?,
    activity: PlayerActivity,
    allStreams: List<StreamLink>
) {
    if (best != null) {
        activity.streamUrls = allStreams.map { it.url }.toTypedArray()
        activity.streamNames =
            allStreams.map { "${it.source} (${it.quality})" }.toTypedArray()
        activity.intent.putExtra("VIDEO_URLS", activity.streamUrls)
        activity.intent.putExtra("STREAM_NAMES", activity.streamNames)
        // Headers that fail to convert become "{}", so this list keeps one entry per URL.
        activity.intent.putExtra("STREAM_HEADERS_LIST", allStreams.map { runCatching { JSONObject(it.headers).toString() }.getOrDefault("{}") }.toTypedArray())
        activity.intent.putExtra("SEASON", activity.seasonNum)
        activity.intent.putExtra("EPISODE", activity.episodeNum)
        activity.startPosition = 0
        activity.currentStreamIndex = 0
        activity.initializePlayer()
    } else {
        Toast.makeText(activity, "Failed to find episode", Toast.LENGTH_SHORT).show()
    }
}
