/*
 * Implements StreamAvailabilityDao on a RoomDatabase for the stream_availability table. Each read
 * acquires a RoomSQLiteQuery, binds the tmdbId, runs once through CoroutinesRoom.execute with a
 * CancellationSignal, and releases the query in the same finally that closes the cursor, so a
 * query object never serves two calls. The one write goes through an insertion adapter inside a
 * transaction and replaces any existing row for the same tmdbId. The boolean column is stored and
 * read back as the integers 1 and 0.
 */
package com.ellania.data.local

import androidx.room.CoroutinesRoom
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.query
import android.database.Cursor
import android.os.CancellationSignal
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.sqlite.db.SupportSQLiteStatement
import java.util.concurrent.Callable

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "LocalVariableName", "RedundantIf", "ReplaceGetOrSet", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION"])
class StreamAvailabilityDao_Impl(db: RoomDatabase) : StreamAvailabilityDao {
  private val __db: RoomDatabase = db

  /**
   * Binds the three columns in the order of createQuery; tmdbId is the primary key, so OR REPLACE
   * matches on it.
   */
  private val __insertionAdapterOfStreamAvailability: EntityInsertionAdapter<StreamAvailability> = object : EntityInsertionAdapter<StreamAvailability>(db) {
    public override fun bind(statement: SupportSQLiteStatement, entity: StreamAvailability) {
      statement.bindLong(1, entity.tmdbId.toLong())
      // Booleans are stored as 1 / 0
      statement.bindLong(2, (if (entity.hasStream) 1 else 0).toLong())
      // checkedAt is written as given; its default comes from the moment the StreamAvailability
      // object was created, not the moment it is inserted.
      statement.bindLong(3, entity.checkedAt)
    }

    public override fun createQuery(): String = "INSERT OR REPLACE INTO `stream_availability` (`tmdbId`,`hasStream`,`checkedAt`) VALUES (?,?,?)"
  }

  /**
   * Returns 1 or 0 for a recorded id and null when no row exists, so null means the id was never
   * checked, not that it has no stream.
   */
  override suspend fun getHasStream(tmdbId: Int): Int? {
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT hasStream FROM stream_availability WHERE tmdbId = ?", 1)
    var _argIndex: Int = 1
    _statement.bindLong(_argIndex, tmdbId.toLong())
    // Lets Room cancel the running query if the calling coroutine is cancelled.
    val _cancellationSignal: CancellationSignal = CancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<Int?> {
      public override fun call(): Int? {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _result: Int?
          if (_cursor.moveToFirst()) {
            val _tmp: Int?
            if (_cursor.isNull(0)) {
              _tmp = null
            } else {
              _tmp = _cursor.getInt(0)
            }
            _result = _tmp
          } else {
            _result = null
          }
          return _result
        } finally {
          _cursor.close()
          // Released right after the single run, so this query object is not reused by a later
          // call.
          _statement.release()
        }
      }
    })
  }

  /**
   * COUNT(*) always returns exactly one row, so a normal result is 0 when the id was never
   * recorded and 1 when it was.
   */
  override suspend fun isChecked(tmdbId: Int): Int? {
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM stream_availability WHERE tmdbId = ?", 1)
    var _argIndex: Int = 1
    _statement.bindLong(_argIndex, tmdbId.toLong())
    val _cancellationSignal: CancellationSignal = CancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<Int?> {
      public override fun call(): Int? {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _result: Int?
          if (_cursor.moveToFirst()) {
            if (_cursor.isNull(0)) {
              _result = null
            } else {
              _result = _cursor.getInt(0)
            }
          } else {
            _result = null
          }
          return _result
        } finally {
          _cursor.close()
          _statement.release()
        }
      }
    })
  }

  /**
   * Runs in a transaction, so replacing an existing row and inserting the new values happen as one
   * step.
   */
  override suspend fun insert(availability: StreamAvailability): Unit = CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      __db.beginTransaction()
      try {
        __insertionAdapterOfStreamAvailability.insert(availability)
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    }
  })

  /**
   * Takes no arguments, so the query is acquired with an argument count of 0.
   */
  override suspend fun getNoStreamIds(): List<Int?> {
    val _sql: String = "SELECT tmdbId FROM stream_availability WHERE hasStream = 0"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 0)
    val _cancellationSignal: CancellationSignal = CancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<List<Int?>> {
      public override fun call(): List<Int?> {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _result: MutableList<Int?> = ArrayList<Int?>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: Int?
            if (_cursor.isNull(0)) {
              _item = null
            } else {
              _item = _cursor.getInt(0)
            }
            _result.add(_item)
          }
          return _result
        } finally {
          _cursor.close()
          _statement.release()
        }
      }
    })
  }

  /**
   * Empty because the Int, Boolean and Long columns are bound as integers directly, so no type
   * converters are needed.
   */
  public companion object {
    @JvmStatic
    public fun getRequiredConverters(): List<Class<*>> = emptyList()
  }
}
