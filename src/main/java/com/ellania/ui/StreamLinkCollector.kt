package com.ellania.ui

import com.ellania.scraper.QualityTier
import com.ellania.scraper.StreamLink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/** Consumes the live scraper stream: buffer streams, start the player on the first stream of the
 *  preferred tier (or on the first stream if there is none), and append later ones for in-player failover. */
internal class StreamLinkCollector(
    private val collectedLinks: MutableList<StreamLink>,
    private val playerStarted: Ref.BooleanRef,
    private val firstEmissionAt: Ref.LongRef,
    private val preferredTier: QualityTier?,
    private val fallbackJob: Ref.ObjectRef<Job?>,
    private val scope: CoroutineScope,
    private val activity: PlayerActivity
) : FlowCollector<StreamLink> {
    override suspend fun emit(link: StreamLink) {
        // Blank URLs and the "maintenance" marker are dropped before buffering, so they never
        // reach the fallback pick or the failover list.
        if (link.url.isBlank() || link.url == "maintenance") return
        collectedLinks.add(link)
        if (!playerStarted.element) {
            // A zero timestamp means no usable stream has arrived yet. The fallback timer is armed
            // once, on the first accepted link, and only when a preferred tier is set.
            if (firstEmissionAt.element == 0L) {
                firstEmissionAt.element = System.currentTimeMillis()
                preferredTier?.let { tier ->
                    fallbackJob.element = scope.launch {
                        fallbackAfterTimeout(activity, playerStarted, tier, collectedLinks, fallbackJob)
                    }
                }
            }
            // A non-matching link stays buffered for fallback and failover but doesn't start
            // playback. With no preferred tier, the first link starts it.
            if (preferredTier != null && QualityTier.fromQualityString(link.quality) != preferredTier) return
            startPlaybackWith(playerStarted, fallbackJob, collectedLinks, activity, link)
        } else {
            // Each later emission passes the whole buffer. appendForFailover skips URLs already
            // listed.
            appendForFailover(activity, collectedLinks)
        }
    }
}
