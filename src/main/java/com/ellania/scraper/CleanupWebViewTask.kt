package com.ellania.scraper

class CleanupWebViewTask(
    val webViewRef: kotlin.jvm.internal.Ref.ObjectRef<*>,
    val destroyed: kotlin.jvm.internal.Ref.BooleanRef,
    val kind: Int
) : Runnable {
    /**
     * run ignores kind and always tears the WebView in webViewRef down.
     */
    override fun run() {
        WebViewScraper.cleanupWebView(destroyed, webViewRef.element as android.webkit.WebView?)
    }
}
