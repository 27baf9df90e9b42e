/*
 * Stores the application context and the single Room database in the companion when the process
 * starts, then hands the context to analytics.
 */
package com.ellania

import android.app.Application
import android.content.Context
import com.ellania.analytics.Analytics
import com.ellania.data.local.AppDatabase

class AggregatorApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
        database = AppDatabase.getDatabase(this)
        Analytics.init(this)
    }

    companion object {
        lateinit var appContext: Context
            private set
        lateinit var database: AppDatabase
            private set
    }
}
