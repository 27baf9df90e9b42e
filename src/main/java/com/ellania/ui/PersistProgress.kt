/*
 * Saves one watch-history record through the application-wide database DAO, then logs its
 * position, duration and finished flag.
 */
package com.ellania.ui

import android.util.Log
import com.ellania.AggregatorApplication
import com.ellania.data.local.WatchHistory

/** Writes the watch-progress record to the local database. */
internal suspend fun persistProgress(history: WatchHistory) {
    val db = AggregatorApplication.database
    db.watchHistoryDao().saveProgress(history)
    Log.d("PlayerActivity", "Saved progress: ${history.lastPosition}/${history.duration} (Fin: ${history.isFinished})")
}
