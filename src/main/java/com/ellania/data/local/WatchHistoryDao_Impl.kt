/*
 * Implements WatchHistoryDao on Room's runtime over SQLite. Writes go through an explicit
 * transaction opened inside a CoroutinesRoom.execute call, and reads map cursor columns to
 * WatchHistory fields by column name. The database handle, one reusable delete statement and one
 * upsert adapter are built in init and shared by all calls. getContinueWatching returns a Flow
 * that Room re-queries whenever watch_history is written through the same database, so
 * saveProgress and clearHistory both push new lists to its collectors.
 */
package com.ellania.data.local

import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.query
import android.database.Cursor
import android.os.CancellationSignal
import androidx.room.CoroutinesRoom
import androidx.room.EntityDeletionOrUpdateAdapter
import androidx.room.EntityInsertionAdapter
import androidx.room.EntityUpsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.SharedSQLiteStatement
import androidx.sqlite.db.SupportSQLiteStatement
import kotlinx.coroutines.flow.Flow
import java.util.concurrent.Callable

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class WatchHistoryDao_Impl(
  __db: RoomDatabase,
) : WatchHistoryDao {
  private val __db: RoomDatabase

  /**
   * Compiled once and handed out through acquire and release, so each clearHistory call reuses the
   * same DELETE statement rather than preparing it again.
   */
  private val __preparedStmtOfClearHistory: SharedSQLiteStatement

  /**
   * Pairs an INSERT adapter with an UPDATE adapter keyed on imdbId; saveProgress relies on this
   * pair to add a new row or overwrite an existing one.
   */
  private val __upsertionAdapterOfWatchHistory: EntityUpsertionAdapter<WatchHistory>
  init {
    this.__db = __db
    this.__preparedStmtOfClearHistory = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _query: String = "DELETE FROM watch_history"
        return _query
      }
    }
    // Both adapters bind the same ten columns in the same order, which must match the column order
    // in the SQL text, or values land in the wrong columns.
    this.__upsertionAdapterOfWatchHistory = EntityUpsertionAdapter(object : EntityInsertionAdapter<WatchHistory>(__db) {
      protected override fun createQuery(): String =
          "INSERT INTO `watch_history` (`imdbId`,`title`,`posterPath`,`mediaType`,`seasonNumber`,`episodeNumber`,`lastPosition`,`duration`,`isFinished`,`timestamp`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SupportSQLiteStatement, entity: WatchHistory) {
        statement.bindLong(1, entity.imdbId.toLong())
        if (entity.title == null) {
          statement.bindNull(2)
        } else {
          statement.bindString(2, entity.title)
        }
        // Nullable properties are stored as SQL NULL; the readers below turn NULL back into null,
        // so a series row keeps its season and episode while a row without them keeps null.
        if (entity.posterPath == null) {
          statement.bindNull(3)
        } else {
          statement.bindString(3, entity.posterPath)
        }
        if (entity.mediaType == null) {
          statement.bindNull(4)
        } else {
          statement.bindString(4, entity.mediaType)
        }
        if (entity.seasonNumber == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, entity.seasonNumber.toLong())
        }
        if (entity.episodeNumber == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, entity.episodeNumber.toLong())
        }
        statement.bindLong(7, entity.lastPosition)
        statement.bindLong(8, entity.duration)
        // SQLite has no boolean type, so isFinished is stored as 1 or 0; getContinueWatching
        // filters on isFinished = 0 against this encoding.
        val _tmp: Int = if (entity.isFinished) 1 else 0
        statement.bindLong(9, _tmp.toLong())
        statement.bindLong(10, entity.timestamp)
      }
    }, object : EntityDeletionOrUpdateAdapter<WatchHistory>(__db) {
      // The primary key is bound twice: once in SET and once in WHERE at index 11, so the row
      // matched is the one whose imdbId equals the entity's.
      protected override fun createQuery(): String =
          "UPDATE `watch_history` SET `imdbId` = ?,`title` = ?,`posterPath` = ?,`mediaType` = ?,`seasonNumber` = ?,`episodeNumber` = ?,`lastPosition` = ?,`duration` = ?,`isFinished` = ?,`timestamp` = ? WHERE `imdbId` = ?"

      protected override fun bind(statement: SupportSQLiteStatement, entity: WatchHistory) {
        statement.bindLong(1, entity.imdbId.toLong())
        if (entity.title == null) {
          statement.bindNull(2)
        } else {
          statement.bindString(2, entity.title)
        }
        if (entity.posterPath == null) {
          statement.bindNull(3)
        } else {
          statement.bindString(3, entity.posterPath)
        }
        if (entity.mediaType == null) {
          statement.bindNull(4)
        } else {
          statement.bindString(4, entity.mediaType)
        }
        if (entity.seasonNumber == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, entity.seasonNumber.toLong())
        }
        if (entity.episodeNumber == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, entity.episodeNumber.toLong())
        }
        statement.bindLong(7, entity.lastPosition)
        statement.bindLong(8, entity.duration)
        val _tmp: Int = if (entity.isFinished) 1 else 0
        statement.bindLong(9, _tmp.toLong())
        statement.bindLong(10, entity.timestamp)
        statement.bindLong(11, entity.imdbId.toLong())
      }
    })
  }

  public override suspend fun clearHistory() {
    // Passing true runs the callable on Room's transaction dispatcher, so it does not block the
    // caller's thread and stays apart from other write transactions.
    return CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
      public override fun call() {
        // The shared statement is taken before the transaction and returned in the outer finally,
        // so it goes back to the pool even when the delete throws.
        val _stmt: SupportSQLiteStatement = __preparedStmtOfClearHistory.acquire()
        try {
          __db.beginTransaction()
          try {
            _stmt.executeUpdateDelete()
            // Marking success before endTransaction is what commits the delete; if
            // executeUpdateDelete throws, this line is skipped and endTransaction rolls back.
            __db.setTransactionSuccessful()
          } finally {
            __db.endTransaction()
          }
        } finally {
          __preparedStmtOfClearHistory.release(_stmt)
        }
      }
    })
  }

  public override fun getContinueWatching(): Flow<List<WatchHistory>> {
    val _sql: String = "SELECT * FROM watch_history WHERE isFinished = 0 ORDER BY timestamp DESC LIMIT 10"
    // Zero bind arguments because the query has no placeholders; the limit of 10 and the filter
    // are fixed in the SQL.
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 0)
    // Room re-runs the callable each time the watch_history table is invalidated; for example,
    // after saveProgress writes a row, collectors get a fresh list of at most ten unfinished rows,
    // newest timestamp first.
    return CoroutinesRoom.createFlow(__db, false, arrayOf("watch_history"), object : Callable<List<WatchHistory>> {
      public override fun call(): List<WatchHistory> {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _cursorIndexOfImdbId: Int = getColumnIndexOrThrow(_cursor, "imdbId")
          val _cursorIndexOfTitle: Int = getColumnIndexOrThrow(_cursor, "title")
          val _cursorIndexOfPosterPath: Int = getColumnIndexOrThrow(_cursor, "posterPath")
          val _cursorIndexOfMediaType: Int = getColumnIndexOrThrow(_cursor, "mediaType")
          val _cursorIndexOfSeasonNumber: Int = getColumnIndexOrThrow(_cursor, "seasonNumber")
          val _cursorIndexOfEpisodeNumber: Int = getColumnIndexOrThrow(_cursor, "episodeNumber")
          val _cursorIndexOfLastPosition: Int = getColumnIndexOrThrow(_cursor, "lastPosition")
          val _cursorIndexOfDuration: Int = getColumnIndexOrThrow(_cursor, "duration")
          val _cursorIndexOfIsFinished: Int = getColumnIndexOrThrow(_cursor, "isFinished")
          val _cursorIndexOfTimestamp: Int = getColumnIndexOrThrow(_cursor, "timestamp")
          // The cursor's row count is used only as the list's starting capacity; on an empty table
          // the loop never runs and an empty list is emitted.
          val _result: MutableList<WatchHistory> = ArrayList<WatchHistory>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: WatchHistory
            val _tmpImdbId: Int
            _tmpImdbId = _cursor.getInt(_cursorIndexOfImdbId)
            val _tmpTitle: String?
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle)
            }
            val _tmpPosterPath: String?
            if (_cursor.isNull(_cursorIndexOfPosterPath)) {
              _tmpPosterPath = null
            } else {
              _tmpPosterPath = _cursor.getString(_cursorIndexOfPosterPath)
            }
            val _tmpMediaType: String?
            if (_cursor.isNull(_cursorIndexOfMediaType)) {
              _tmpMediaType = null
            } else {
              _tmpMediaType = _cursor.getString(_cursorIndexOfMediaType)
            }
            val _tmpSeasonNumber: Int?
            if (_cursor.isNull(_cursorIndexOfSeasonNumber)) {
              _tmpSeasonNumber = null
            } else {
              _tmpSeasonNumber = _cursor.getInt(_cursorIndexOfSeasonNumber)
            }
            val _tmpEpisodeNumber: Int?
            if (_cursor.isNull(_cursorIndexOfEpisodeNumber)) {
              _tmpEpisodeNumber = null
            } else {
              _tmpEpisodeNumber = _cursor.getInt(_cursorIndexOfEpisodeNumber)
            }
            val _tmpLastPosition: Long
            _tmpLastPosition = _cursor.getLong(_cursorIndexOfLastPosition)
            val _tmpDuration: Long
            _tmpDuration = _cursor.getLong(_cursorIndexOfDuration)
            val _tmpIsFinished: Boolean
            val _tmp: Int
            _tmp = _cursor.getInt(_cursorIndexOfIsFinished)
            // Any non-zero stored value reads back as true, not only 1.
            _tmpIsFinished = _tmp != 0
            val _tmpTimestamp: Long
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp)
            // If a row holds NULL in title or mediaType, the !! here throws NullPointerException
            // and the query fails instead of emitting a partial list.
            _item =
                WatchHistory(_tmpImdbId,_tmpTitle!!,_tmpPosterPath,_tmpMediaType!!,_tmpSeasonNumber,_tmpEpisodeNumber,_tmpLastPosition,_tmpDuration,_tmpIsFinished,_tmpTimestamp)
            _result.add(_item)
          }
          return _result
        } finally {
          _cursor.close()
        }
      }

      // The query object is reused for every re-run of the Flow, so it cannot be released after
      // one call; it is released only when this callable is garbage-collected.
      protected fun finalize() {
        _statement.release()
      }
    })
  }

  public override suspend fun getHistoryById(id: Int): WatchHistory? {
    val _sql: String = "SELECT * FROM watch_history WHERE imdbId = ?"
    // One bind slot for the imdbId placeholder; SQLite bind indexes start at 1, not 0.
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindLong(_argIndex, id.toLong())
    // Handed to Room so that cancelling the calling coroutine can also cancel the running SQLite
    // query.
    val _cancellationSignal: CancellationSignal = CancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<WatchHistory?> {
      public override fun call(): WatchHistory? {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _cursorIndexOfImdbId: Int = getColumnIndexOrThrow(_cursor, "imdbId")
          val _cursorIndexOfTitle: Int = getColumnIndexOrThrow(_cursor, "title")
          val _cursorIndexOfPosterPath: Int = getColumnIndexOrThrow(_cursor, "posterPath")
          val _cursorIndexOfMediaType: Int = getColumnIndexOrThrow(_cursor, "mediaType")
          val _cursorIndexOfSeasonNumber: Int = getColumnIndexOrThrow(_cursor, "seasonNumber")
          val _cursorIndexOfEpisodeNumber: Int = getColumnIndexOrThrow(_cursor, "episodeNumber")
          val _cursorIndexOfLastPosition: Int = getColumnIndexOrThrow(_cursor, "lastPosition")
          val _cursorIndexOfDuration: Int = getColumnIndexOrThrow(_cursor, "duration")
          val _cursorIndexOfIsFinished: Int = getColumnIndexOrThrow(_cursor, "isFinished")
          val _cursorIndexOfTimestamp: Int = getColumnIndexOrThrow(_cursor, "timestamp")
          val _result: WatchHistory?
          if (_cursor.moveToFirst()) {
            val _tmpImdbId: Int
            _tmpImdbId = _cursor.getInt(_cursorIndexOfImdbId)
            val _tmpTitle: String?
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle)
            }
            val _tmpPosterPath: String?
            if (_cursor.isNull(_cursorIndexOfPosterPath)) {
              _tmpPosterPath = null
            } else {
              _tmpPosterPath = _cursor.getString(_cursorIndexOfPosterPath)
            }
            val _tmpMediaType: String?
            if (_cursor.isNull(_cursorIndexOfMediaType)) {
              _tmpMediaType = null
            } else {
              _tmpMediaType = _cursor.getString(_cursorIndexOfMediaType)
            }
            val _tmpSeasonNumber: Int?
            if (_cursor.isNull(_cursorIndexOfSeasonNumber)) {
              _tmpSeasonNumber = null
            } else {
              _tmpSeasonNumber = _cursor.getInt(_cursorIndexOfSeasonNumber)
            }
            val _tmpEpisodeNumber: Int?
            if (_cursor.isNull(_cursorIndexOfEpisodeNumber)) {
              _tmpEpisodeNumber = null
            } else {
              _tmpEpisodeNumber = _cursor.getInt(_cursorIndexOfEpisodeNumber)
            }
            val _tmpLastPosition: Long
            _tmpLastPosition = _cursor.getLong(_cursorIndexOfLastPosition)
            val _tmpDuration: Long
            _tmpDuration = _cursor.getLong(_cursorIndexOfDuration)
            val _tmpIsFinished: Boolean
            val _tmp: Int
            _tmp = _cursor.getInt(_cursorIndexOfIsFinished)
            _tmpIsFinished = _tmp != 0
            val _tmpTimestamp: Long
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp)
            // As in getContinueWatching, a stored NULL in title or mediaType makes this throw
            // instead of returning null.
            _result =
                WatchHistory(_tmpImdbId,_tmpTitle!!,_tmpPosterPath,_tmpMediaType!!,_tmpSeasonNumber,_tmpEpisodeNumber,_tmpLastPosition,_tmpDuration,_tmpIsFinished,_tmpTimestamp)
          } else {
            _result = null
          }
          return _result
        } finally {
          _cursor.close()
          // Unlike the Flow query, this statement is used once, so it is released as soon as the
          // cursor is closed.
          _statement.release()
        }
      }
    })
  }

  public override suspend fun saveProgress(history: WatchHistory) {
    // Runs on Room's write path with the upsert inside an explicit transaction, so the insert
    // attempt and any fallback update commit or roll back together.
    return CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
      public override fun call() {
        __db.beginTransaction()
        try {
          // Insert first; on a uniqueness conflict, update the existing row instead.
          __upsertionAdapterOfWatchHistory.upsert(history)
          // Without this call endTransaction rolls back, and the saved progress would be lost even
          // though upsert returned normally.
          __db.setTransactionSuccessful()
        } finally {
          __db.endTransaction()
        }
      }
    })
  }

  public companion object {
    /**
     * The list is empty because every column maps directly to Int, Long, String or a 0/1 boolean,
     * so no type converters are needed.
     */
    @JvmStatic
    public fun getRequiredConverters(): List<Class<*>> = emptyList()
  }
}
