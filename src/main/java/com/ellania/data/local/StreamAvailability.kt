/*
 * Room row for stream_availability: one row per tmdbId records whether a stream exists, and
 * checkedAt defaults to the construction time in epoch milliseconds.
 */
package com.ellania.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "stream_availability")
data class StreamAvailability(
    @PrimaryKey val tmdbId: Int,
    val hasStream: Boolean,
    val checkedAt: Long = System.currentTimeMillis()
)
