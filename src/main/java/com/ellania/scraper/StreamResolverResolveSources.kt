package com.ellania.scraper

import android.util.Log
import com.ellania.scraper.StreamResolver.StreamResult
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Sources are tried in order, and any fetch exception is caught, so failures never escape this
 * function. A result with a null bestStream means nothing was found.
 */
internal suspend fun StreamResolver.resolveSources(
    tmdbId: Int,
    type: String,
    season: Int?,
    episode: Int?
): StreamResult {
            Log.d("StreamResolver", "🔍 Lead Engineer Resolve: tmdbId=$tmdbId type=$type")
            val combinedLinks = mutableListOf<StreamLink>()

            // ── STEP 1: Try Server ──
            try {
                Log.d("StreamResolver", "📡 STEP 1: Calling Server (VixSrc)...")
                
                // Fetch from both server sources
                val gatekeeperLinks = try { fetchGatekeeper(tmdbId, type, season, episode) } catch (e: Exception) { Log.e("StreamResolver", "Gatekeeper fetch failed: ${e.message}"); emptyList() }
                // Each fetch fails on its own, so an exception from one keeps the other's links.
                val bitLaunchLinks = try { fetchBitLaunch(tmdbId, type, season, episode) } catch (e: Exception) { Log.e("StreamResolver", "BitLaunch fetch failed: ${e.message}"); emptyList() }
                
                // Combining and dropping blacklisted links
                val allServerLinks = gatekeeperLinks + bitLaunchLinks
                val cleanedLinks = allServerLinks.filter { !isBlacklisted(it) }

                if (cleanedLinks.isNotEmpty()) {
                    Log.d("StreamResolver", "✅ Server returned ${cleanedLinks.size} stream(s)")
                    combinedLinks.addAll(cleanedLinks)
                }
            } catch (e: Exception) {
                Log.e("StreamResolver", "Server fetch failed: ${e.message}")
            }

            // ── STEP 1.5: Try Real-Debrid ──
            try {
                Log.d("StreamResolver", "🔐 STEP 1.5: Checking Real-Debrid...")
                val debridLinks = fetchRealDebrid(tmdbId, type, season, episode)
                if (debridLinks.isNotEmpty()) {
                    Log.d("StreamResolver", "✅ Real-Debrid returned ${debridLinks.size} stream(s)")
                    combinedLinks.addAll(debridLinks)
                }
            } catch (e: Exception) {
                Log.d("StreamResolver", "Real-Debrid fetch failed: ${e.message}")
            }

            // ── STEP 2: VidSrcScraper fallback ──
            if (combinedLinks.isEmpty()) {
                Log.d("StreamResolver", "⚠️ STEP 2: Server empty, launching VidSrcScraper fallback...")
                try {
                    val scraper = WebViewScraper(context)
                    // Give the WebView scraper at most 25 seconds
                    val movieOrShow = withTimeoutOrNull(25000L) {
                        // A missing season or episode defaults to 1 for shows. Any other type
                        // gives no links.
                        when (type) {
                            "movie" -> scraper.getStreamLinksForTmdb(tmdbId, "movie", null, null)
                            "show", "tv" -> scraper.getStreamLinksForTmdb(tmdbId, "tv", season ?: 1, episode ?: 1)
                            else -> emptyList()
                        }
                    }
                    
                    if (!movieOrShow.isNullOrEmpty()) {
                        combinedLinks.addAll(movieOrShow)
                    }
                } catch (e: Exception) {
                    Log.e("StreamResolver", "VidSrc fallback failed: ${e.message}")
                }
            }

            // ── STEP 3: Failure Handling ──
            if (combinedLinks.isEmpty()) {
                Log.w("StreamResolver", "❌ ALL SOURCES FAILED. Highlighting Server Maintenance.")
                val failLink = StreamLink(
                    url = "maintenance",
                    quality = "N/A",
                    source = "Server Maintenance",
                    headers = emptyMap()
                )
                // The placeholder keeps allStreams non-empty while bestStream stays null.
                return StreamResult(bestStream = null, allStreams = listOf(failLink))
            }

            // ── LEAD ENGINEER SMART PICKER ──
            // Sort by quality (4K > 1080p > others), then stably put direct links before iframes
            val sorted = combinedLinks.sortedByDescending {
                // "4K" or "2160p" ranks 2, "1080p" ranks 1, and "720p" ranks 0. The "4k" match
                // ignores case.
                when {
                    it.quality.contains("4k", true) || it.quality.contains("2160") -> 2
                    it.quality.contains("1080") -> 1
                    else -> 0
                }
            }.sortedByDescending { 
                // For example, [iframe 4K, direct 720p, direct 1080p] becomes [direct 1080p,
                // direct 720p, iframe 4K].
                !it.isIframe
            }

            return StreamResult(
                bestStream = sorted.firstOrNull(),
                allStreams = sorted
            )
        }

/** An embed page (played in a frame) rather than a direct stream. */
private val StreamLink.isIframe: Boolean get() = url.contains("/embed/")
