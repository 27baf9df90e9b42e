/*
 * Collects stream links from an embed page by handing its HTML to the resolver's extractors, then
 * following iframes two levels deep and querying an AJAX sources endpoint for each element with a
 * data-id. Every extractor call appends to one shared list, so links appear in the order pages are
 * visited. An exception outside the per-id AJAX block discards everything gathered and yields an
 * empty list.
 */
package com.ellania.scraper

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import org.jsoup.Jsoup
import org.jsoup.nodes.Element

// "ads" at the start of a word, as in ads.example.com or /ads/, and not inside uploads or downloads.
private val AD_PATH = Regex("(?<![A-Za-z])ads")

private suspend fun CoroutineScope.fetchEmbedStreams(
    providerName: String,
    embedUrl: String,
    resolver: StreamResolver,
    referer: String
): List<StreamLink> {
    try {
        Log.d("StreamResolver", "🌐 $providerName: Fetching $embedUrl")
        val links = mutableListOf<StreamLink>()
        val html = resolver.fetchHtml(embedUrl, referer)
        // An unfetchable embed page ends the search before any iframe or AJAX step runs.
        if (html == null) {
            Log.w("StreamResolver", "🌐 $providerName: Failed to fetch HTML")
            return emptyList()
        }
        resolver.extractStreamUrls(html, providerName, referer, links)
        val doc = Jsoup.parse(html)
        val iframes = doc.select("iframe[src]")
        for (iframe in iframes) {
            val src = iframe.attr("src")
            val resolved = resolver.resolveUrl(src, embedUrl)
            // Top-level iframes whose URL has AD_PATH or "google" are skipped. Nested iframes
            // below are filtered on AD_PATH only.
            if (resolved != null && resolved.isNotBlank() && !resolved.contains(AD_PATH) && !resolved.contains("google")) {
                Log.d("StreamResolver", "🌐 $providerName: Following iframe → $resolved")
                // Each fetch sends the page that held the iframe as referer: embedUrl here, the
                // outer iframe URL for nested ones; a failed fetch skips only this iframe.
                val iframeHtml = resolver.fetchHtml(resolved, embedUrl) ?: continue
                resolver.extractStreamUrls(iframeHtml, providerName, resolved, links)
                val nested = Jsoup.parse(iframeHtml).select("iframe[src]")
                for (n in nested) {
                    val nestedSrc = n.attr("src")
                    val nestedResolved = resolver.resolveUrl(nestedSrc, resolved)
                    if (nestedResolved != null && nestedResolved.isNotBlank() && !nestedResolved.contains(AD_PATH)) {
                        Log.d("StreamResolver", "🌐 $providerName: Following nested iframe → $nestedResolved")
                        val nestedHtml = resolver.fetchHtml(nestedResolved, resolved) ?: continue
                        resolver.extractStreamUrls(nestedHtml, providerName, nestedResolved, links)
                    }
                }
            }
        }
        val dataEls = doc.select("[data-id]")
        for (el in dataEls) {
            val dataId = el.attr("data-id")
            if (dataId.isBlank()) continue
            // A failure for one data-id is logged and the loop moves to the next id, keeping links
            // already found.
            try {
                val baseUrl = embedUrl.substringBeforeLast("/embed")
                val ajaxUrl = "$baseUrl/ajax/embed/episode/$dataId/sources"
                val ajaxHtml = resolver.fetchHtml(ajaxUrl, embedUrl) ?: continue
                resolver.parseAjaxSources(ajaxHtml, providerName, baseUrl, embedUrl, links)
            } catch (e: Exception) {
                Log.d("StreamResolver", "🌐 $providerName: AJAX error for $dataId: ${e.message}")
            }
        }
        Log.d("StreamResolver", "🌐 $providerName: ${links.size} stream(s) extracted")
        return links
    } catch (e: Exception) {
        Log.e("StreamResolver", "🌐 $providerName FAILED: ${e.message}")
        return emptyList()
    }
}
