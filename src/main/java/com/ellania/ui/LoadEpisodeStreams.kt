package com.ellania.ui

import com.ellania.scraper.StreamLink
import org.json.JSONObject

// Replaces the player's stream list with the streams of the given episode and rewinds playback state.
internal suspend fun PlayerActivity.loadEpisodeStreams(
    allStreams: List<StreamLink>,
    season: Int,
    episode: Int
) {
    streamUrls = allStreams.map { it.url }.toTypedArray()
    streamNames = allStreams.map { "${it.source} (${it.quality})" }.toTypedArray()
    // Keep the intent extras in step with the new episode, so later reads of them match.
    intent.putExtra("VIDEO_URLS", streamUrls)
    intent.putExtra("STREAM_NAMES", streamNames)
    intent.putExtra("STREAM_HEADERS_LIST", allStreams.map { runCatching { JSONObject(it.headers).toString() }.getOrDefault("{}") }.toTypedArray())
    intent.putExtra("SEASON", season)
    intent.putExtra("EPISODE", episode)
    seasonNum = season
    episodeNum = episode
    // Start from the beginning, not the previous episode's position.
    startPosition = 0L
    // The old index may not exist in the new list, and the tried indices pointed into the old one.
    currentStreamIndex = 0
    triedStreamIndices.clear()
}
