package com.ellania.scraper

import kotlinx.coroutines.CompletableDeferred

// kind selects which target the arguments are passed to
class ResolveStreamsTask(
    val deferred: kotlin.Any,
    val bridgeRef: kotlin.Any,
    val capturedUrls: kotlin.Any,
    val providerName: kotlin.Any,
    val embedUrl: kotlin.Any,
    val kind: Int
) : Runnable {
    /**
     * Kinds 0 and 1 both call WebViewScraper.resolveStreams with the same casts. Casts happen only
     * when run, so a wrong argument type throws ClassCastException then.
     */
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            0 -> WebViewScraper.resolveStreams(deferred as CompletableDeferred<List<StreamLink>>, bridgeRef as kotlin.jvm.internal.Ref.ObjectRef<WebViewScraper.StreamBridge?>,
                capturedUrls as MutableSet<String>, providerName as String, embedUrl as String)
            1 -> WebViewScraper.resolveStreams(deferred as CompletableDeferred<List<StreamLink>>, bridgeRef as kotlin.jvm.internal.Ref.ObjectRef<WebViewScraper.StreamBridge?>,
                capturedUrls as MutableSet<String>, providerName as String, embedUrl as String)
        }
    }
}
