/*
 * Implements AppDatabase for Room. Room calls createOpenHelper and createInvalidationTracker while
 * it builds the database; the open-helper delegate creates or drops the three tables. On open, the
 * delegate records the connection and starts invalidation tracking, so DAO flows hear of writes to
 * the three tracked tables. Each DAO is built lazily and then reused for every later request.
 */
package com.ellania.data.local

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomOpenHelper
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper

/**
 * What Room's annotation processor would generate for [AppDatabase]: the three tables with the
 * columns the DAO implementations read and write, and the DAO getters.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Created once on first use and bound to this database, so every caller of cachedMovieDao gets
   * the same object.
   */
  private val _cachedMovieDao: CachedMovieDao by lazy { CachedMovieDao_Impl(this) }

  private val _streamAvailabilityDao: StreamAvailabilityDao by lazy { StreamAvailabilityDao_Impl(this) }

  private val _watchHistoryDao: WatchHistoryDao by lazy { WatchHistoryDao_Impl(this) }

  protected override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
    // The 1 passed to the delegate is the schema version Room compares with the version stored in
    // the database file.
    val _openCallback = RoomOpenHelper(config, object : RoomOpenHelper.Delegate(1) {
      public override fun createAllTables(db: SupportSQLiteDatabase) {
        // Composite key on id and category, matching CachedMovie's primaryKeys, so one title may
        // have a row per category.
        db.execSQL("CREATE TABLE IF NOT EXISTS `cached_movies` (`id` INTEGER NOT NULL, `category` TEXT, `title` TEXT, `overview` TEXT, `posterPath` TEXT, `backdropPath` TEXT, `voteAverage` REAL NOT NULL, `releaseDate` TEXT, `mediaType` TEXT, PRIMARY KEY(`id`, `category`))")
        db.execSQL("CREATE TABLE IF NOT EXISTS `stream_availability` (`tmdbId` INTEGER NOT NULL, `hasStream` INTEGER NOT NULL, `checkedAt` INTEGER NOT NULL, PRIMARY KEY(`tmdbId`))")
        // Boolean fields such as isFinished are stored as INTEGER columns, as Room maps booleans.
        db.execSQL("CREATE TABLE IF NOT EXISTS `watch_history` (`imdbId` INTEGER NOT NULL, `title` TEXT NOT NULL, `posterPath` TEXT, `mediaType` TEXT NOT NULL, `seasonNumber` INTEGER, `episodeNumber` INTEGER, `lastPosition` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `isFinished` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`imdbId`))")
      }

      public override fun dropAllTables(db: SupportSQLiteDatabase) {
        db.execSQL("DROP TABLE IF EXISTS `cached_movies`")
        db.execSQL("DROP TABLE IF EXISTS `stream_availability`")
        db.execSQL("DROP TABLE IF EXISTS `watch_history`")
      }

      public override fun onCreate(db: SupportSQLiteDatabase) {}

      public override fun onOpen(db: SupportSQLiteDatabase) {
        // Kept as Room's generated code keeps it; without it Room counts the database closed, so no flow heard of a later write.
        mDatabase = db
        // Starts the invalidation tracker on this connection, so writes to the tables listed in
        // createInvalidationTracker notify observing queries.
        internalInitInvalidationTracker(db)
      }

      public override fun onValidateSchema(db: SupportSQLiteDatabase): RoomOpenHelper.ValidationResult =
          RoomOpenHelper.ValidationResult(true, null)
    }, "ellania-schema-1", "ellania-schema-1")
    val _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name).callback(_openCallback).build()
    return config.sqliteOpenHelperFactory.create(_sqliteConfig)
  }

  /**
   * Lists the three tables with no views or shadow tables; only tables named here can have their
   * observers notified of changes.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker =
      InvalidationTracker(this, HashMap<String, String>(0), HashMap<String, Set<String>>(0),
          "cached_movies", "stream_availability", "watch_history")

  public override fun clearAllTables() {
    // Throws if called on the main thread, since the deletes below block.
    super.assertNotMainThread()
    val _db = super.openHelper.writableDatabase
    // All three deletes share one transaction. If any delete throws, endTransaction runs without
    // setTransactionSuccessful and rolls back the ones already done.
    try {
      super.beginTransaction()
      _db.execSQL("DELETE FROM `cached_movies`")
      _db.execSQL("DELETE FROM `stream_availability`")
      _db.execSQL("DELETE FROM `watch_history`")
      super.setTransactionSuccessful()
    } finally {
      super.endTransaction()
    }
  }

  public override fun cachedMovieDao(): CachedMovieDao = _cachedMovieDao

  public override fun streamAvailabilityDao(): StreamAvailabilityDao = _streamAvailabilityDao

  public override fun watchHistoryDao(): WatchHistoryDao = _watchHistoryDao
}
