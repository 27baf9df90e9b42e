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

    /** Called once from the application's onCreate, before any event is tracked. */
    fun init(context: Context) {
        PostHogAndroid.setup(context, PostHogAndroidConfig(apiKey = POSTHOG_API_KEY, host = ApiClient.ANALYTICS_BASE_URL))
    }

    fun trackAppOpened() {
        PostHog.capture(event = "app_opened")
    }

    fun trackSearch(query: String, resultCount: Int) {
        PostHog.capture(event = "search", properties = mapOf("query" to query, "result_count" to resultCount))
    }
}
