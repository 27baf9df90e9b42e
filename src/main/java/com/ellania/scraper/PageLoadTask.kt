package com.ellania.scraper

import android.os.Handler
import x2.r_2
import x2.s_2

/**
 * Runnable that hands its captured arguments unchanged to WebViewScraper.loadPage, so the call can
 * be posted to a Handler.
 */
class PageLoadTask(
    val scraper: WebViewScraper,
    val resultRef: kotlin.jvm.internal.Ref.ObjectRef<*>,
    val sourceUrl: String,
    val title: String,
    request: s_2,
    val bridge: WebViewScraper.StreamBridge,
    val seen: MutableSet<String>,
    val handler: Handler,
    val linkRef: kotlin.jvm.internal.Ref.ObjectRef<*>,
    val doneFlag: kotlin.jvm.internal.Ref.BooleanRef
) : Runnable {
    /**
     * The s_2 argument is stored as r_2, the type loadPage takes.
     */
    val request: r_2 = request

    override fun run() {
        WebViewScraper.loadPage(scraper, resultRef, sourceUrl, title, request, bridge, seen, handler, linkRef, doneFlag)
    }
}
