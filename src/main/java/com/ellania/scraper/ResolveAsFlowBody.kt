package com.ellania.scraper

import android.util.Log
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.launch
import java.net.URL
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

private const val TAG = "StreamResolver"

/**
 * Body of [StreamResolver.resolveAsFlow]. Streams links from the server tier, BitLaunch,
 * a WebView fallback and Real-Debrid, dedups by URL and by domain × quality, and drops
 * blacklisted links.
 */
internal suspend fun ProducerScope<StreamLink>.resolveAsFlowBody(
    resolver: StreamResolver,
    tmdbId: Int,
    type: String,
    season: Int?,
    episode: Int?,
    title: String,
) {
    Log.d(TAG, "🔍 resolveAsFlow: tmdbId=$tmdbId type=$type s=$season e=$episode title=$title")
    // Producers run concurrently and share these maps; putIfAbsent checks and marks a key in one
    // atomic step, so only one producer can emit a given key.
    val seenUrls = ConcurrentHashMap<String, Unit>()
    val seenDomains = ConcurrentHashMap<String, Unit>()

    // Tracks whether at least one server-tier link was emitted.
    val serverEmittedAtLeastOne = AtomicBoolean(false)

    // Completed when the server tier and BitLaunch finish; the WebView fallback gate waits on them.
    val gatekeeperDone = CompletableDeferred<Unit>()
    val bitlaunchDone = CompletableDeferred<Unit>()

    suspend fun tryEmit(link: StreamLink): Boolean = resolver.tryEmitLink(seenUrls, seenDomains, this, link)

    // Server tier
    launch {
        try {
            resolver.fetchGatekeeper(tmdbId, type, season, episode).forEach { link ->
                // Set only for a link that tryEmit sent.
                if (tryEmit(link)) serverEmittedAtLeastOne.set(true)
            }
        } catch (e: Exception) {
            Log.d(TAG, "Server tier fetch failed: ${e.message}")
        } finally {
            // Completes even on failure or cancellation, so an exception never makes the gate wait
            // out its timeout.
            gatekeeperDone.complete(Unit)
        }
    }

    // BitLaunch
    launch {
        try {
            resolver.fetchBitLaunch(tmdbId, type, season, episode).forEach { link ->
                // BitLaunch links also count, so they too suppress the WebView fallback.
                if (tryEmit(link)) serverEmittedAtLeastOne.set(true)
            }
        } catch (e: Exception) {
            Log.d(TAG, "BitLaunch fetch failed: ${e.message}")
        } finally {
            bitlaunchDone.complete(Unit)
        }
    }

    // WebView fallback gate: only runs if the server tier emitted nothing within 3 s.
    launch {
        val deadline = 3_000L
        // Waits for both tiers but for at most 3 s; after a timeout only the flag decides.
        kotlinx.coroutines.withTimeoutOrNull(deadline) {
            gatekeeperDone.await(); bitlaunchDone.await()
        }
        if (serverEmittedAtLeastOne.get()) {
            Log.d(TAG, "✅ Server tier emitted — skipping WebView fallback to keep bandwidth free for playback")
            return@launch
        }
        Log.d(TAG, "⚠️ Server tier empty after 3s — engaging WebView fallback")
        val links = try {
            // Capped at 30 s; a timeout or any exception yields an empty list.
            kotlinx.coroutines.withTimeoutOrNull(30_000) {
                resolver.fetchWebViewLinks(
                    tmdbId = tmdbId, type = type,
                    season = season, episode = episode,
                )
            } ?: emptyList()
        } catch (_: Exception) { emptyList() }
        // Each emit runs in its own child coroutine, so one suspended send does not hold back the
        // rest.
        links.filterNot { resolver.isBlacklisted(it) }.forEach { launch { tryEmit(it) } }
    }

    // Real-Debrid
    launch {
        try {
            val links = resolver.fetchRealDebrid(tmdbId, type, season, episode)
            links.forEach { tryEmit(it) }
        } catch (e: Exception) {
            Log.d(TAG, "Real-Debrid fetch failed: ${e.message}")
        }
    }
}

// Host of the URL without a leading "www.", or the text between "://" and the next "/".
private fun getDomain(url: String): String {
    return try {
        val host = URL(url).host
        if (host.startsWith("www.")) host.substring(4) else host
    } catch (e: Exception) {
        url.substringAfter("://").substringBefore("/")
    }
}

/**
 * Every emit funnels through here: decodes, drops blacklisted links and duplicates (by URL and by
 * domain × quality), then sends. True when the link was sent.
 */
internal suspend fun StreamResolver.tryEmitLink(
    seenUrls: ConcurrentHashMap<String, Unit>,
    seenDomains: ConcurrentHashMap<String, Unit>,
    channel: ProducerScope<StreamLink>,
    link: StreamLink,
): Boolean {
    var url = link.url.trim()
    if (url.isBlank()) return false

    // Anything not starting with "http" is treated as encoded and must decode to an http URL,
    // or the link is dropped.
    if (!url.startsWith("http")) {
        val decoded = decodeUrl(url)
        if (decoded != null && decoded.startsWith("http")) {
            Log.d(TAG, "🔓 Decoded URL for ${link.source}: $decoded")
            url = decoded
        } else {
            Log.d(TAG, "🗑️ Dropped (Invalid/Token): $url")
            return false
        }
    }
    // Encode unsafe characters in URL
    if (url.contains(" ")) {
        url = url.replace(" ", "%20")
    }
    // Blacklist hard-filter.
    if (isBlacklisted(link)) {
        Log.d(TAG, "🗑️ Dropped (Blacklisted): ${link.source} - ${link.quality}")
        return false
    }
    // Copies only when normalisation changed the URL; otherwise the original instance is sent.
    val finalLink = if (url != link.url) link.copy(url = url) else link
    if (seenUrls.putIfAbsent(finalLink.url, Unit) != null) return false
    val domainKey = "${getDomain(finalLink.url).lowercase(Locale.ROOT)}_${finalLink.quality.lowercase(Locale.ROOT)}"
    if (seenDomains.putIfAbsent(domainKey, Unit) != null) {
        Log.d(TAG, "♻️ Deduplicated (Domain match): $domainKey")
        return false
    }
    Log.d(TAG, "📤 Emitting to UI: ${finalLink.source} - ${finalLink.quality} - ${finalLink.url}")
    channel.send(finalLink)
    return true
}
