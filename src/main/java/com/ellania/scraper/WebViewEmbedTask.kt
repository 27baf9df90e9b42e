package com.ellania.scraper

import android.webkit.WebView

class WebViewEmbedTask(
    val flagRef: kotlin.jvm.internal.Ref.BooleanRef,
    val webView: WebView,
    val kind: Int
) : Runnable {
    override fun run() {
        // Kind 0 calls finish. Every other value, not only 1, calls start.
        when (kind) {
            0 -> com.ellania.scraper.WebViewEmbedLoader.finish(flagRef, webView)
            else -> com.ellania.scraper.WebViewEmbedLoader.start(flagRef, webView)
        }
    }
}
