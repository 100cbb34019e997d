/*
 * Backs CachedPathDao with a RoomDatabase. Inserts go through one reusable insertion adapter that
 * binds both columns inside a transaction. The lookup binds the key to a pooled query, turns at
 * most the first row into a CachedPath, and always closes the cursor and releases the statement.
 */
package com.almerix.audace.colis_assurance.colis_assurance.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.almerix.audace.colis_assurance.colis_assurance.Models.CachedPath;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CachedPathDao_Impl implements CachedPathDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<CachedPath> __insertionAdapterOfCachedPath;

  public CachedPathDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    // The adapter is built once per instance and reused by every insertPath call; because of OR
    // REPLACE, a conflicting row is overwritten rather than raising an error.
    this.__insertionAdapterOfCachedPath = new EntityInsertionAdapter<CachedPath>(__db) {
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `cached_paths` (`livraisonId`,`pathJson`) VALUES (?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement stmt, final CachedPath value) {
        // Indices 1 and 2 follow the column order in the INSERT; a null field is stored as SQL
        // NULL through bindNull.
        if (value.getLivraisonId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getLivraisonId());
        }
        if (value.getPathJson() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPathJson());
        }
      }
    };
  }

  @Override
  public void insertPath(final CachedPath path) {
    __db.assertNotSuspendingTransaction();
    // setTransactionSuccessful is reached only if the insert does not throw, and endTransaction in
    // finally then commits or rolls back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfCachedPath.insert(path);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public CachedPath getPathByLivraisonId(final String livraisonId) {
    final String _sql = "SELECT * FROM cached_paths WHERE livraisonId = ?";
    // The statement is taken from a pool with one argument slot and must be released in the
    // finally block below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null key binds NULL, and "livraisonId = NULL" matches no row in SQL, so this method
    // returns null.
    if (livraisonId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, livraisonId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are found by name, so a missing column throws instead of reading the
      // wrong data.
      final int _cursorIndexOfLivraisonId = CursorUtil.getColumnIndexOrThrow(_cursor, "livraisonId");
      final int _cursorIndexOfPathJson = CursorUtil.getColumnIndexOrThrow(_cursor, "pathJson");
      final CachedPath _result;
      // Only the first row is read; an empty result yields null.
      if (_cursor.moveToFirst()) {
        final String _tmpLivraisonId;
        if (_cursor.isNull(_cursorIndexOfLivraisonId)) {
          _tmpLivraisonId = null;
        } else {
          _tmpLivraisonId = _cursor.getString(_cursorIndexOfLivraisonId);
        }
        final String _tmpPathJson;
        if (_cursor.isNull(_cursorIndexOfPathJson)) {
          _tmpPathJson = null;
        } else {
          _tmpPathJson = _cursor.getString(_cursorIndexOfPathJson);
        }
        _result = new CachedPath(_tmpLivraisonId,_tmpPathJson);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Both columns are plain strings, so no type converters are required.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
