package com.ellania.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CachedMovieDao {
    @Query("SELECT * FROM cached_movies WHERE category = ?")
    fun getMoviesByCategory(category: String?): Flow<List<CachedMovie>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMovies(movies: List<CachedMovie>)

    @Query("DELETE FROM cached_movies WHERE category = ?")
    suspend fun deleteByCategory(category: String?)

    @Query("DELETE FROM cached_movies WHERE id NOT IN (:keepIds)")
    suspend fun deleteIdsNotIn(keepIds: Collection<Int?>)

    @Query("DELETE FROM cached_movies")
    suspend fun clearAll()

    /**
     * The schema keeps no status column: a title marked [AppDatabase.CATALOG_STATUS_DEAD] leaves
     * every cached row, so no row shows it again until the network lists it anew.
     */
    suspend fun updateBatchCatalogStatus(ids: List<Int>, status: Int)
}
