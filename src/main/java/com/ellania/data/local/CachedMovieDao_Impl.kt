/*
 * Implements CachedMovieDao against the cached_movies table of a RoomDatabase. Rows go in through
 * one insertion adapter that binds nine columns into an INSERT OR REPLACE. Deletes either reuse a
 * shared prepared statement or compile SQL with one placeholder per id when called. Every write
 * runs through CoroutinesRoom.execute inside a begin, mark-successful, end transaction, so a throw
 * before setTransactionSuccessful leaves the table unchanged. The one read is a Flow that re-runs
 * its query each time Room reports that cached_movies changed, so writes to the table lead to a
 * fresh list for its collectors.
 */
package com.ellania.data.local

import androidx.room.CoroutinesRoom
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.query
import android.database.Cursor
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.SharedSQLiteStatement
import androidx.sqlite.db.SupportSQLiteStatement
import java.util.concurrent.Callable
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "LocalVariableName", "RedundantIf", "ReplaceGetOrSet", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION"])
class CachedMovieDao_Impl(db: RoomDatabase) : CachedMovieDao {
  /**
   * The database that every query, statement and transaction in this class runs against; the
   * adapter and the shared statements below are built on the same instance.
   */
  private val __db: RoomDatabase = db

  /**
   * Turns one CachedMovie into one row: bind fills the nine placeholders of the createQuery SQL in
   * column order, and writes SQL NULL for any null text field.
   */
  private val __insertionAdapterOfCachedMovie: EntityInsertionAdapter<CachedMovie> = object : EntityInsertionAdapter<CachedMovie>(db) {
    public override fun bind(statement: SupportSQLiteStatement, entity: CachedMovie) {
      // Placeholder indexes are 1-based, so id goes to 1 and mediaType to 9, matching the column
      // list in createQuery.
      statement.bindLong(1, entity.id.toLong())
      val _tmpCategory: String? = entity.category
      if (_tmpCategory == null) {
        statement.bindNull(2)
      } else {
        statement.bindString(2, _tmpCategory)
      }
      val _tmpTitle: String? = entity.title
      if (_tmpTitle == null) {
        statement.bindNull(3)
      } else {
        statement.bindString(3, _tmpTitle)
      }
      val _tmpOverview: String? = entity.overview
      if (_tmpOverview == null) {
        statement.bindNull(4)
      } else {
        statement.bindString(4, _tmpOverview)
      }
      val _tmpPosterPath: String? = entity.posterPath
      if (_tmpPosterPath == null) {
        statement.bindNull(5)
      } else {
        statement.bindString(5, _tmpPosterPath)
      }
      val _tmpBackdropPath: String? = entity.backdropPath
      if (_tmpBackdropPath == null) {
        statement.bindNull(6)
      } else {
        statement.bindString(6, _tmpBackdropPath)
      }
      // Binds the double at argument index 7
      statement.bindDouble(7, entity.voteAverage)
      val _tmpReleaseDate: String? = entity.releaseDate
      if (_tmpReleaseDate == null) {
        statement.bindNull(8)
      } else {
        statement.bindString(8, _tmpReleaseDate)
      }
      val _tmpMediaType: String? = entity.mediaType
      if (_tmpMediaType == null) {
        statement.bindNull(9)
      } else {
        statement.bindString(9, _tmpMediaType)
      }
    }

    // With OR REPLACE, a row that conflicts with an existing one on a unique key replaces it
    // instead of failing, so inserting a cached movie again refreshes it.
    public override fun createQuery(): String = "INSERT OR REPLACE INTO `cached_movies` (`id`,`category`,`title`,`overview`,`posterPath`,`backdropPath`,`voteAverage`,`releaseDate`,`mediaType`) VALUES (?,?,?,?,?,?,?,?,?)"
  }

  /**
   * Prepared once and reused through acquire and release; its single placeholder takes the
   * category to delete.
   */
  private val __preparedStmtOfDeleteByCategory: SharedSQLiteStatement = object : SharedSQLiteStatement(db) {
    public override fun createQuery(): String = "DELETE FROM cached_movies WHERE category = ?"
  }

  /**
   * Shared statement with no arguments that empties the whole table, whatever the category.
   */
  private val __preparedStmtOfClearAll: SharedSQLiteStatement = object : SharedSQLiteStatement(db) {
    public override fun createQuery(): String = "DELETE FROM cached_movies"
  }

  /**
   * A null category is bound as NULL, and because category = NULL is never true in SQL, that flow
   * emits only empty lists.
   */
  override fun getMoviesByCategory(category: String?): Flow<List<CachedMovie>> {
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT * FROM cached_movies WHERE category = ?", 1)
    if (category == null) {
      _statement.bindNull(1) 
    } else {
      _statement.bindString(1, category)
    } 
    // The false argument runs the query outside a transaction. The table array tells Room which
    // table's invalidations trigger another run of call, and each run yields a new list.
    return CoroutinesRoom.createFlow(__db, false, arrayOf("cached_movies"), object : Callable<List<CachedMovie>> {
      // Releases the query when the callable is garbage collected
      protected fun finalize() {
        _statement.release()
      }

      // Runs once per emission against the same bound statement. For that reason the statement is
      // released only in finalize and not in the finally below, unlike the suspend queries in
      // StreamAvailabilityDao_Impl.
      public override fun call(): List<CachedMovie> {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          // Columns are found by name on each run, so the column order of SELECT * does not
          // matter; a missing column throws before any row is read.
          val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfCategory: Int = getColumnIndexOrThrow(_cursor, "category")
          val _cursorIndexOfTitle: Int = getColumnIndexOrThrow(_cursor, "title")
          val _cursorIndexOfOverview: Int = getColumnIndexOrThrow(_cursor, "overview")
          val _cursorIndexOfPosterPath: Int = getColumnIndexOrThrow(_cursor, "posterPath")
          val _cursorIndexOfBackdropPath: Int = getColumnIndexOrThrow(_cursor, "backdropPath")
          val _cursorIndexOfVoteAverage: Int = getColumnIndexOrThrow(_cursor, "voteAverage")
          val _cursorIndexOfReleaseDate: Int = getColumnIndexOrThrow(_cursor, "releaseDate")
          val _cursorIndexOfMediaType: Int = getColumnIndexOrThrow(_cursor, "mediaType")
          // Presized to the row count and built fresh on each run, so lists that were already
          // emitted are never changed.
          val _result: MutableList<CachedMovie> = ArrayList<CachedMovie>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: CachedMovie
            val _tmpId: Int
            _tmpId = _cursor.getInt(_cursorIndexOfId)
            // Each nullable text column is checked with isNull first, so a SQL NULL becomes a
            // Kotlin null and not a string.
            val _tmpCategory: String?
            if (_cursor.isNull(_cursorIndexOfCategory)) {
              _tmpCategory = null
            } else {
              _tmpCategory = _cursor.getString(_cursorIndexOfCategory)
            }
            val _tmpTitle: String?
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle)
            }
            val _tmpOverview: String?
            if (_cursor.isNull(_cursorIndexOfOverview)) {
              _tmpOverview = null
            } else {
              _tmpOverview = _cursor.getString(_cursorIndexOfOverview)
            }
            val _tmpPosterPath: String?
            if (_cursor.isNull(_cursorIndexOfPosterPath)) {
              _tmpPosterPath = null
            } else {
              _tmpPosterPath = _cursor.getString(_cursorIndexOfPosterPath)
            }
            val _tmpBackdropPath: String?
            if (_cursor.isNull(_cursorIndexOfBackdropPath)) {
              _tmpBackdropPath = null
            } else {
              _tmpBackdropPath = _cursor.getString(_cursorIndexOfBackdropPath)
            }
            // voteAverage, like id, is read without an isNull check because CachedMovie takes both
            // as non-null values.
            val _tmpVoteAverage: Double
            _tmpVoteAverage = _cursor.getDouble(_cursorIndexOfVoteAverage)
            val _tmpReleaseDate: String?
            if (_cursor.isNull(_cursorIndexOfReleaseDate)) {
              _tmpReleaseDate = null
            } else {
              _tmpReleaseDate = _cursor.getString(_cursorIndexOfReleaseDate)
            }
            val _tmpMediaType: String?
            if (_cursor.isNull(_cursorIndexOfMediaType)) {
              _tmpMediaType = null
            } else {
              _tmpMediaType = _cursor.getString(_cursorIndexOfMediaType)
            }
            // Arguments follow CachedMovie's constructor order, which is the same order bind
            // writes them in.
            _item = CachedMovie(_tmpId,_tmpCategory,_tmpTitle,_tmpOverview,_tmpPosterPath,_tmpBackdropPath,_tmpVoteAverage,_tmpReleaseDate,_tmpMediaType)
            _result.add(_item)
          }
          return _result
        } finally {
          // Closes the cursor even when reading throws; the statement stays open for the next run.
          _cursor.close()
        }
      }
    })
  }

  /**
   * All movies are inserted in one transaction, so the list is stored as a whole or not at all; an
   * empty list inserts nothing.
   */
  override suspend fun insertMovies(movies: List<CachedMovie>): Unit = CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      __db.beginTransaction()
      try {
        __insertionAdapterOfCachedMovie.insert(movies)
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    }
  })

  /**
   * Same null rule as getMoviesByCategory: a null category matches no rows and deletes nothing.
   */
  override suspend fun deleteByCategory(category: String?): Unit = CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      val _stmt: SupportSQLiteStatement = __preparedStmtOfDeleteByCategory.acquire()
      if (category == null) {
        _stmt.bindNull(1) 
      } else {
        _stmt.bindString(1, category)
      } 
      try {
        __db.beginTransaction()
        try {
          _stmt.executeUpdateDelete()
          __db.setTransactionSuccessful()
        } finally {
          __db.endTransaction()
        }
      } finally {
        // Released in the outer finally so the shared statement goes back for reuse even if the
        // delete throws.
        __preparedStmtOfDeleteByCategory.release(_stmt)
      }
    }
  })

  /**
   * Deletes every row whose id is not listed in keepIds, so only the listed movies remain.
   */
  override suspend fun deleteIdsNotIn(keepIds: Collection<Int?>): Unit = CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      val _stringBuilder: StringBuilder = StringBuilder()
      _stringBuilder.append("DELETE FROM cached_movies WHERE id NOT IN (")
      val _inputSize: Int = keepIds.size
      // One comma-separated placeholder per id
      for (_i: Int in 0 until _inputSize) {
        _stringBuilder.append("?")
        // No comma follows the last placeholder: for 3 ids, _i runs 0..2 and the SQL ends in
        // (?,?,?).
        if (_i < _inputSize - 1) {
          _stringBuilder.append(",")
        }
      }
      _stringBuilder.append(")")
      // The SQL text depends on keepIds.size, so it is compiled again on each call and no shared
      // statement is used.
      val _sql: String = _stringBuilder.toString()
      val _stmt: SupportSQLiteStatement = __db.compileStatement(_sql)
      var _argIndex: Int = 1
      // Binding walks keepIds in iteration order from index 1, so the nth id fills the nth
      // placeholder.
      for (_item: Int? in keepIds) {
        if (_item == null) {
          _stmt.bindNull(_argIndex) 
        } else {
          _stmt.bindLong(_argIndex, _item.toLong())
        } 
        _argIndex++
      }
      __db.beginTransaction()
      try {
        _stmt.executeUpdateDelete()
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    }
  })

  override suspend fun clearAll(): Unit = CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      val _stmt: SupportSQLiteStatement = __preparedStmtOfClearAll.acquire()
      try {
        __db.beginTransaction()
        try {
          _stmt.executeUpdateDelete()
          __db.setTransactionSuccessful()
        } finally {
          __db.endTransaction()
        }
      } finally {
        __preparedStmtOfClearAll.release(_stmt)
      }
    }
  })

  /**
   * Only the dead status has an effect, and it deletes the rows with those ids; nothing is
   * updated. Any other status, or an empty ids list, returns before the database is touched, and
   * this also prevents building an empty IN ().
   */
  override suspend fun updateBatchCatalogStatus(ids: List<Int>, status: Int): Unit = CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      if (status != AppDatabase.CATALOG_STATUS_DEAD || ids.isEmpty()) return
      val _stmt: SupportSQLiteStatement = __db.compileStatement(
          "DELETE FROM cached_movies WHERE id IN (" + ids.joinToString(",") { "?" } + ")")
      // Parameters are 1-based, hence _i + 1: ids [7, 9] give IN (?,?), with 7 bound to 1 and 9
      // bound to 2.
      ids.forEachIndexed { _i, _id -> _stmt.bindLong(_i + 1, _id.toLong()) }
      __db.beginTransaction()
      try {
        _stmt.executeUpdateDelete()
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    }
  })

  /**
   * Empty because every column is bound and read as a plain string, integer or double, so no type
   * converters are needed.
   */
  public companion object {
    @JvmStatic
    public fun getRequiredConverters(): List<Class<*>> = emptyList()
  }
}
