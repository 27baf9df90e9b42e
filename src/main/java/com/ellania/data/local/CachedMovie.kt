package com.ellania.data.local

import androidx.room.Entity

/**
 * One title in one home row. Keyed by id and category together, so a title shown in two rows
 * keeps a row in each.
 */
@Entity(tableName = "cached_movies", primaryKeys = ["id", "category"])
data class CachedMovie(
    val id: Int,
    val category: String?,
    val title: String?,
    val overview: String?,
    val posterPath: String?,
    val backdropPath: String?,
    val voteAverage: Double,
    val releaseDate: String?,
    val mediaType: String?
)
