package com.ellania.scraper

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.ProducerScope

/**
 * Producer for the BitLaunch streams.
 *
 *  - runs `fetchBitLaunch`; a failed fetch counts as no candidates
 *  - for each non-blacklisted candidate: mp4hydra-/925273402675-tagged links are
 *    emitted immediately without a probe, other URLs only after a
 *    reachability probe succeeds.
 *
 * [bitlaunchDone] is completed once this stage has finished, whether it
 * succeeded or failed.
 */
internal suspend fun StreamResolver.collectBitLaunchStreams(
    tmdbId: Int,
    type: String,
    season: Int?,
    episode: Int?,
    bitlaunchDone: CompletableDeferred<Unit>,
    serverEmittedAtLeastOne: AtomicBoolean,
    seenUrls: ConcurrentHashMap<String, Unit>,
    seenDomains: ConcurrentHashMap<String, Unit>,
    channel: ProducerScope<StreamLink>,
) {
    // The finally signals bitlaunchDone even if a probe or emission throws, so anything awaiting
    // it cannot hang.
    try {
        val bitlaunchStream = try {
            fetchBitLaunch(tmdbId, type, season, episode)
        } catch (e: Exception) {
            // A failed fetch yields no candidates rather than aborting the stage.
            emptyList()
        }

        for (c in bitlaunchStream.filterNot { isBlacklisted(it) }) {
            val isMP4Hydra = c.source.lowercase().contains("mp4hydra") ||
                c.url.contains("925273402675")
            // Tagged candidates skip the probe; any other URL that fails it is dropped.
            val ok = if (isMP4Hydra) true else isUrlReachable(c.url)
            if (!ok) continue
            if (tryEmitLink(seenUrls, seenDomains, channel, c)) serverEmittedAtLeastOne.set(true)
        }
    } finally {
        bitlaunchDone.complete(Unit)
    }
}
