package com.ellania.data.local

interface StreamAvailabilityDao {
    /**
     * Stored 1 or 0, or null when tmdbId has never been recorded.
     */
    suspend fun getHasStream(tmdbId: Int): Int?

    suspend fun isChecked(tmdbId: Int): Int?

    suspend fun insert(availability: StreamAvailability)

    suspend fun getNoStreamIds(): List<Int?>
}
