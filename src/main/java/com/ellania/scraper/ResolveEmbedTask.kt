package com.ellania.scraper

import android.webkit.WebView
import kotlinx.coroutines.CompletableDeferred

class ResolveEmbedTask(
    val request: CompletableDeferred<List<StreamLink>>,
    val bridgeRef: kotlin.jvm.internal.Ref.ObjectRef<*>,
    val target: kotlin.Any,
    val seen: MutableSet<String>,
    val sourceUrl: String,
    val providerName: String,
    val destroyed: kotlin.jvm.internal.Ref.BooleanRef,
    val kind: Int
) : Runnable {
    /**
     * The WebView goes into target and kind is fixed at 2, which selects the final resolve.
     * Arguments come in a different order than in the primary constructor.
     */
    constructor(
        webView: WebView,
        request: CompletableDeferred<List<StreamLink>>,
        bridgeRef: kotlin.jvm.internal.Ref.ObjectRef<*>,
        seen: MutableSet<String>,
        sourceUrl: String,
        providerName: String,
        destroyed: kotlin.jvm.internal.Ref.BooleanRef
    ) : this(request, bridgeRef, webView, seen, sourceUrl, providerName, destroyed, 2)

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        // target is cast per kind: an ObjectRef for 0 and 1, a WebView otherwise. A mismatched
        // kind throws ClassCastException when run. sourceUrl is the embed page.
        val bridgeInstance = bridgeRef as kotlin.jvm.internal.Ref.ObjectRef<WebViewScraper.StreamBridge?>
        when (kind) {
            0 -> WebViewScraper.onEarlyStreamFound(request, target as kotlin.jvm.internal.Ref.ObjectRef<WebView?>,
                bridgeInstance, seen, providerName, sourceUrl, destroyed)
            1 -> WebViewScraper.onEarlyStreamFound(request, target as kotlin.jvm.internal.Ref.ObjectRef<WebView?>,
                bridgeInstance, seen, providerName, sourceUrl, destroyed)
            else -> {
                // The final resolve, 25 s after the page finished loading.
                WebViewScraper.resolveStreams(request, bridgeInstance, seen, providerName, sourceUrl)
                WebViewScraper.cleanupWebView(destroyed, target as android.webkit.WebView)
            }
        }
    }
}
