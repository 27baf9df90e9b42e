package com.ellania.scraper

import android.webkit.WebView
import x2.r_2

class ResolveEmbedTask(
    val request: r_2,
    val resultRef: kotlin.jvm.internal.Ref.ObjectRef<*>,
    val target: kotlin.Any,
    val seen: MutableSet<String>,
    val sourceUrl: String,
    val title: String,
    val flagRef: kotlin.jvm.internal.Ref.BooleanRef,
    val kind: Int
) : Runnable {
    /**
     * The WebView goes into target and kind is fixed at 2, which selects the load branch.
     * Arguments come in a different order than in the primary constructor.
     */
    constructor(
        webView: WebView,
        request: r_2,
        resultRef: kotlin.jvm.internal.Ref.ObjectRef<*>,
        seen: MutableSet<String>,
        sourceUrl: String,
        title: String,
        flagRef: kotlin.jvm.internal.Ref.BooleanRef
    ) : this(request, resultRef, webView, seen, sourceUrl, title, flagRef, 2)

    override fun run() {
        // target is cast per kind: an ObjectRef for 0 and 1, a WebView otherwise. A mismatched
        // kind throws ClassCastException when run.
        when (kind) {
            0 -> com.ellania.scraper.WebViewEmbedInterceptor.intercept(request, resultRef,
                target as kotlin.jvm.internal.Ref.ObjectRef<*>, seen,
                sourceUrl, title, flagRef)
            1 -> com.ellania.scraper.WebViewEmbedBridge.attach(request, resultRef,
                target as kotlin.jvm.internal.Ref.ObjectRef<*>, seen,
                sourceUrl, title, flagRef)
            else -> com.ellania.scraper.WebViewEmbedLoader.load(target as android.webkit.WebView, request, resultRef,
                seen, sourceUrl, title, flagRef)
        }
    }
}
