/*
 * Room entity holding one watch_history row per imdbId: playback position, duration, finished
 * flag, optional season and episode numbers, and a timestamp used for ordering.
 */
package com.ellania.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "watch_history")
data class WatchHistory(
    @PrimaryKey val imdbId: Int,
    val title: String,
    val posterPath: String?,
    val mediaType: String,
    val seasonNumber: Int? = null,
    val episodeNumber: Int? = null,
    val lastPosition: Long,
    val duration: Long,
    val isFinished: Boolean,
    val timestamp: Long
)
