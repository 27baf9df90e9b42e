package com.ellania.analytics

import android.content.Context
import com.ellania.network.ApiClient
import com.posthog.PostHog
import com.posthog.android.PostHogAndroid
import com.posthog.android.PostHogAndroidConfig

/**
 * App events sent to the analytics service through PostHog.
 */
object Analytics {
    private const val POSTHOG_API_KEY = "YOUR_POSTHOG_API_KEY"

    private lateinit var appContext: Context

    /**
     * PostHog is set up at the first event, not in [init]: ApiClient fixes its addresses when it is
     * first read, and the application is created before anything else can point them elsewhere.
     */
    private val setUp: Unit by lazy {
        PostHogAndroid.setup(appContext, PostHogAndroidConfig(apiKey = POSTHOG_API_KEY, host = ApiClient.ANALYTICS_BASE_URL))
    }

    /** Called once from the application's onCreate, before any event is tracked. */
    fun init(context: Context) {
        appContext = context.applicationContext
    }

    fun trackAppOpened() {
        setUp
        PostHog.capture(event = "app_opened")
    }

    fun trackSearch(query: String, resultCount: Int) {
        setUp
        PostHog.capture(event = "search", properties = mapOf("query" to query, "result_count" to resultCount))
    }
}
