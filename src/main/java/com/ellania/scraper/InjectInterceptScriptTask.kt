package com.ellania.scraper

import android.webkit.WebView

class InjectInterceptScriptTask(
    val destroyed: kotlin.jvm.internal.Ref.BooleanRef,
    val webView: WebView,
    val kind: Int
) : Runnable {
    override fun run() {
        // Kind 0 is the 7 s re-injection, every other value the 3 s one; both inject the script again.
        when (kind) {
            0 -> WebViewScraper.injectInterceptScript(destroyed, webView)
            else -> WebViewScraper.injectInterceptScript(destroyed, webView)
        }
    }
}
