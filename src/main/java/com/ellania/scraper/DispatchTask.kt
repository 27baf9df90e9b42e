package com.ellania.scraper

import kotlinx.coroutines.CompletableDeferred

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
     * Kinds 0 and 1 both call WebViewScraper.resolveStreams with the same casts. Casts happen only
     * when run, so a wrong argument type throws ClassCastException then.
     */
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            0 -> WebViewScraper.resolveStreams(first as CompletableDeferred<List<StreamLink>>, second as kotlin.jvm.internal.Ref.ObjectRef<WebViewScraper.StreamBridge?>,
                third as MutableSet<String>, fourth as String, fifth as String)
            1 -> WebViewScraper.resolveStreams(first as CompletableDeferred<List<StreamLink>>, second as kotlin.jvm.internal.Ref.ObjectRef<WebViewScraper.StreamBridge?>,
                third as MutableSet<String>, fourth as String, fifth as String)
        }
    }
}
