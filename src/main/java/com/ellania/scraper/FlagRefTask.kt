package com.ellania.scraper

class FlagRefTask(
    val resultRef: kotlin.jvm.internal.Ref.ObjectRef<*>,
    val flagRef: kotlin.jvm.internal.Ref.BooleanRef,
    val kind: Int
) : Runnable {
    /**
     * run ignores kind and always tears the WebView in resultRef down.
     */
    override fun run() {
        WebViewScraper.cleanupWebView(flagRef, resultRef.element as android.webkit.WebView?)
    }
}
