package com.ellania.scraper

import android.os.Handler
import android.webkit.WebView
import kotlinx.coroutines.CompletableDeferred

/**
 * Runnable that hands its captured arguments unchanged to WebViewScraper.loadPage, so the call can
 * be posted to a Handler.
 */
class PageLoadTask(
    val scraper: WebViewScraper,
    val resultRef: kotlin.jvm.internal.Ref.ObjectRef<WebViewScraper.StreamBridge?>,
    val sourceUrl: String,
    val title: String,
    request: CompletableDeferred<List<StreamLink>>,
    val bridge: WebViewScraper.StreamBridge,
    val seen: MutableSet<String>,
    val handler: Handler,
    val linkRef: kotlin.jvm.internal.Ref.ObjectRef<WebView?>,
    val doneFlag: kotlin.jvm.internal.Ref.BooleanRef
) : Runnable {
    val request: CompletableDeferred<List<StreamLink>> = request

    override fun run() {
        WebViewScraper.loadPage(scraper, resultRef, sourceUrl, title, request, bridge, seen, handler, linkRef, doneFlag)
    }
}
