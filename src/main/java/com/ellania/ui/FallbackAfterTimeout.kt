package com.ellania.ui

import android.util.Log
import com.ellania.scraper.QualityTier
import com.ellania.scraper.StreamLink
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

/** Starts the best-available stream if the preferred quality tier hasn't arrived within the
 *  fallback window. */
internal suspend fun fallbackAfterTimeout(
    activity: PlayerActivity,
    playerStarted: Ref.BooleanRef,
    preferredTier: QualityTier,
    collectedLinks: MutableList<StreamLink>,
    fallbackJob: Ref.ObjectRef<Job?>
) {
    // Cancelling the job during the delay, for example when the preferred tier starts playback, is
    // swallowed so the timer ends quietly.
    try {
        // Give the preferred tier five seconds to arrive.
        delay(5000L)
        // Re-check after the wait, since the preferred stream may have started meanwhile. If
        // pickFallbackStream returns null, nothing starts.
        if (!playerStarted.element) {
            activity.pickFallbackStream(preferredTier, collectedLinks)?.let { fallback ->
                Log.d("PlayerActivity", "⏱ ${preferredTier.label} didn't arrive — using best-available")
                startPlaybackWith(playerStarted, fallbackJob, collectedLinks, activity, fallback)
            }
        }
    } catch (_: CancellationException) { }
}
