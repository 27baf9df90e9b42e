package com.ellania.scraper

import android.webkit.WebView
import kotlinx.coroutines.CompletableDeferred

class ResolveEmbedTask(
    val request: CompletableDeferred<List<StreamLink>>,
    val resultRef: kotlin.jvm.internal.Ref.ObjectRef<*>,
    val target: kotlin.Any,
    val seen: MutableSet<String>,
    val sourceUrl: String,
    val title: String,
    val flagRef: kotlin.jvm.internal.Ref.BooleanRef,
    val kind: Int
) : Runnable {
    /**
     * The WebView goes into target and kind is fixed at 2, which selects the final resolve.
     * Arguments come in a different order than in the primary constructor.
     */
    constructor(
        webView: WebView,
        request: CompletableDeferred<List<StreamLink>>,
        resultRef: kotlin.jvm.internal.Ref.ObjectRef<*>,
        seen: MutableSet<String>,
        sourceUrl: String,
        title: String,
        flagRef: kotlin.jvm.internal.Ref.BooleanRef
    ) : this(request, resultRef, webView, seen, sourceUrl, title, flagRef, 2)

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        // target is cast per kind: an ObjectRef for 0 and 1, a WebView otherwise. A mismatched
        // kind throws ClassCastException when run. resultRef holds the stream bridge, title the
        // provider's name and sourceUrl the embed page.
        val bridgeRef = resultRef as kotlin.jvm.internal.Ref.ObjectRef<WebViewScraper.StreamBridge?>
        when (kind) {
            0 -> WebViewScraper.onEarlyStreamFound(request, target as kotlin.jvm.internal.Ref.ObjectRef<WebView?>,
                bridgeRef, seen, title, sourceUrl, flagRef)
            1 -> WebViewScraper.onEarlyStreamFound(request, target as kotlin.jvm.internal.Ref.ObjectRef<WebView?>,
                bridgeRef, seen, title, sourceUrl, flagRef)
            else -> {
                // The final resolve, 25 s after the page finished loading.
                WebViewScraper.resolveStreams(request, bridgeRef, seen, title, sourceUrl)
                WebViewScraper.cleanupWebView(flagRef, target as android.webkit.WebView)
            }
        }
    }
}
