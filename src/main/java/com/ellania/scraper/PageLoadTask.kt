/*
 * Packages the arguments of one page load into a Runnable. Its run method passes all ten fields,
 * in constructor order, to WebViewScraper.loadPage and does nothing else.
 */
package com.ellania.scraper

import android.os.Handler
import android.webkit.WebView
import kotlinx.coroutines.CompletableDeferred

class PageLoadTask(
    val scraper: WebViewScraper,
    val bridgeRef: kotlin.jvm.internal.Ref.ObjectRef<WebViewScraper.StreamBridge?>,
    val sourceUrl: String,
    val providerName: String,
    val request: CompletableDeferred<List<StreamLink>>,
    val bridge: WebViewScraper.StreamBridge,
    val seen: MutableSet<String>,
    val handler: Handler,
    val webViewRef: kotlin.jvm.internal.Ref.ObjectRef<WebView?>,
    val destroyed: kotlin.jvm.internal.Ref.BooleanRef
) : Runnable {
    override fun run() {
        // The Ref holders are passed as the same objects, so loadPage shares them with the other
        // tasks that hold them.
        WebViewScraper.loadPage(scraper, bridgeRef, sourceUrl, providerName, request, bridge, seen, handler, webViewRef, destroyed)
    }
}
