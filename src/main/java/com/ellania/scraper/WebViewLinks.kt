/*
 * Passes every argument unchanged to the WebViewScraper's TMDB lookup and returns its links.
 */
package com.ellania.scraper

import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.webViewLinks(
    scraper: WebViewScraper,
    tmdbId: Int,
    type: String,
    season: Int?,
    episode: Int?
): List<StreamLink> = scraper.getStreamLinksForTmdb(tmdbId, type, season, episode)
