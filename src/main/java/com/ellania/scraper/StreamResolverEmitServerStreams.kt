/*
 * Fetches gatekeeper links for a title and sends each one through tryEmitLink, which checks them
 * against the shared URL and domain maps.
 */
package com.ellania.scraper

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.ProducerScope

internal suspend fun StreamResolver.emitServerStreams(
        tmdbId: Int, type: String, season: Int?, episode: Int?,
        gatekeeperDone: CompletableDeferred<Unit>,
        serverEmittedAtLeastOne: AtomicBoolean,
        seenUrls: ConcurrentHashMap<String, Unit>,
        seenDomains: ConcurrentHashMap<String, Unit>,
        channel: ProducerScope<StreamLink>
    ) {
        try {
            val gkLinks = try {
                fetchGatekeeper(tmdbId, type, season, episode)
            } catch (e: Exception) {
                // A failed fetch is treated as no links, so the loop is skipped.
                emptyList()
            }
            for (link in gkLinks) {
                // The flag is set only when tryEmitLink sent the link.
                if (tryEmitLink(seenUrls, seenDomains, channel, link)) serverEmittedAtLeastOne.set(true)
            }
        } finally {
            // This runs in finally, so gatekeeperDone completes even when a fetch or emit throws
            // or the coroutine is cancelled.
            gatekeeperDone.complete(Unit)
        }
    }
