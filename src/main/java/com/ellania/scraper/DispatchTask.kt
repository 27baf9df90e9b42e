package com.ellania.scraper

import android.media.AudioTrack
import android.os.Handler
import androidx.media3.common.util.ConditionVariable
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import x2.r_2

// kind selects which target the arguments are passed to
class DispatchTask(
    val first: kotlin.Any,
    val second: kotlin.Any,
    val third: kotlin.Any,
    val fourth: kotlin.Any,
    val fifth: kotlin.Any,
    val kind: Int
) : Runnable {
    /**
     * Kinds 0 and 1 both call WebViewScraper.deliverResult with the same casts, and any other kind
     * calls DefaultAudioSink.a. Casts happen only when run, so a wrong argument type throws
     * ClassCastException then.
     */
    override fun run() {
        when (kind) {
            0 -> WebViewScraper.deliverResult(first as r_2, second as kotlin.jvm.internal.Ref.ObjectRef<*>,
                third as MutableSet<String>, fourth as String, fifth as String)
            1 -> WebViewScraper.deliverResult(first as r_2, second as kotlin.jvm.internal.Ref.ObjectRef<*>,
                third as MutableSet<String>, fourth as String, fifth as String)
            else -> DefaultAudioSink.a(first as AudioTrack, second as AudioSink.Listener, third as Handler,
                fourth as AudioSink.AudioTrackConfig, fifth as ConditionVariable)
        }
    }
}
