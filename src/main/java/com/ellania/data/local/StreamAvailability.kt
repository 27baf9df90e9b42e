package com.ellania.data.local

/**
 * checkedAt defaults to epoch milliseconds when the object is built, not when it is stored.
 */
data class StreamAvailability(
    val tmdbId: Int,
    val hasStream: Boolean,
    val checkedAt: Long = System.currentTimeMillis()
)
