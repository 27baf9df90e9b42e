/*
 * Declares the Room operations on stream_availability: lookups by tmdbId, a replacing insert, and
 * a list of the ids recorded without a stream.
 */
package com.ellania.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface StreamAvailabilityDao {
    /**
     * Returns the stored boolean as 1 or 0, or null when the id has no row, which lets a caller
     * tell an unchecked id from one without a stream.
     */
    @Query("SELECT hasStream FROM stream_availability WHERE tmdbId = :tmdbId")
    suspend fun getHasStream(tmdbId: Int): Int?

    @Query("SELECT COUNT(*) FROM stream_availability WHERE tmdbId = :tmdbId")
    suspend fun isChecked(tmdbId: Int): Int?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(availability: StreamAvailability)

    /**
     * Only rows stored with hasStream false match, because booleans are kept as 0 and 1.
     */
    @Query("SELECT tmdbId FROM stream_availability WHERE hasStream = 0")
    suspend fun getNoStreamIds(): List<Int?>
}
