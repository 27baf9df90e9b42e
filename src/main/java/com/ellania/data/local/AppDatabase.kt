/*
 * Declares the Room database over three entity tables and hands out one shared instance, which is
 * built on the first call to getDatabase.
 */
package com.ellania.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [CachedMovie::class, StreamAvailability::class, WatchHistory::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun cachedMovieDao(): CachedMovieDao
    abstract fun streamAvailabilityDao(): StreamAvailabilityDao
    abstract fun watchHistoryDao(): WatchHistoryDao

    companion object {
        /** Catalog status of a title that the backend reports as having no stream. */
        const val CATALOG_STATUS_DEAD = 2

        @Volatile
        private var instance: AppDatabase? = null

        /**
         * The volatile read skips the lock once the instance exists. The second check inside the
         * lock stops two threads that race on first use from building two databases.
         */
        fun getDatabase(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                // If the stored schema version differs and no migration is given, Room drops and
                // recreates the tables instead of failing.
                instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "ellania.db")
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { instance = it }
            }
    }
}
