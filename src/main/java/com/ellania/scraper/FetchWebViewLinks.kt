package com.ellania.scraper

/**
 * Fetches the links offered by the WebView providers.
 */
internal suspend fun StreamResolver.fetchWebViewLinks(
    tmdbId: Int,
    type: String,
    season: Int?,
    episode: Int?,
): List<StreamLink> = fetchWebViewProviders(tmdbId, type, season, episode)
