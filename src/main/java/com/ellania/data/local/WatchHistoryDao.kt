/*
 * Room data access for watch_history: saveProgress inserts or updates a row by imdbId,
 * getContinueWatching streams the ten most recent unfinished rows, getHistoryById loads one row,
 * and clearHistory deletes every row.
 */
package com.ellania.data.local

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface WatchHistoryDao {
    @Upsert
    suspend fun saveProgress(history: WatchHistory)

    @Query("SELECT * FROM watch_history WHERE isFinished = 0 ORDER BY timestamp DESC LIMIT 10")
    fun getContinueWatching(): Flow<List<WatchHistory>>

    @Query("SELECT * FROM watch_history WHERE imdbId = :id")
    suspend fun getHistoryById(id: Int): WatchHistory?
    
    @Query("DELETE FROM watch_history")
    suspend fun clearHistory()
}
