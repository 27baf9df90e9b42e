package com.ellania.scraper

class FlagRefTask(
    val resultRef: kotlin.jvm.internal.Ref.ObjectRef<*>,
    val flagRef: kotlin.jvm.internal.Ref.BooleanRef,
    val kind: Int
) : Runnable {
    /**
     * run ignores kind and always calls markFlag.
     */
    override fun run() {
        WebViewScraper.markFlag(resultRef, flagRef)
    }
}
