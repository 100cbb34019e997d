/*
 * Stores and reads rows of the SQLite table livraisons through Room. On write, each
 * LivraisonEntity's nested Expediteur, Destinataire, Colis and two Adresse objects are flattened
 * into prefixed columns, and on read they are rebuilt from those columns. Writes go through one
 * reusable insert adapter and two shared DELETE statements, each run in its own transaction on the
 * single RoomDatabase held by the instance. The three reads return LiveData that reruns its query
 * whenever livraisons changes. Rows with userId 0 or NULL are split by statut into active and
 * historic lists, or one given userId is selected, always sorted by date descending.
 */
package com.almerix.audace.colis_assurance.colis_assurance.data.local.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.almerix.audace.colis_assurance.colis_assurance.Models.Adresse;
import com.almerix.audace.colis_assurance.colis_assurance.Models.Colis;
import com.almerix.audace.colis_assurance.colis_assurance.Models.Destinataire;
import com.almerix.audace.colis_assurance.colis_assurance.Models.Expediteur;
import com.almerix.audace.colis_assurance.colis_assurance.data.local.entity.LivraisonEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LivraisonDao_Impl implements LivraisonDao {
  // Database that every statement and query in this class runs against. All transactions begin and
  // end on it, and its invalidation tracker drives the LiveData returned by the read methods.
  private final RoomDatabase __db;

  // Built once in the constructor and reused by every insertAll call. It holds the INSERT text and
  // the bind logic that maps one entity onto its 19 placeholders.
  private final EntityInsertionAdapter<LivraisonEntity> __insertionAdapterOfLivraisonEntity;

  // DELETE for one userId, held as a shared statement. acquire hands the statement out, and every
  // use must be followed by release so that later calls can reuse it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteByFilleulId;

  // DELETE with no WHERE clause, shared and released in the same way as the per-user delete
  // statement.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Only builds the insert adapter and the two delete statement holders against the given
  // database. The read queries are built fresh on each call to the read methods.
  public LivraisonDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLivraisonEntity = new EntityInsertionAdapter<LivraisonEntity>(__db) {
      @Override
      protected String createQuery() {
        // The column order here must match the bind indices 1 to 19 in bind below. OR REPLACE
        // means a row that clashes with an existing one on a primary key or unique constraint
        // replaces it instead of failing the insert.
        return "INSERT OR REPLACE INTO `livraisons` (`userId`,`id`,`statut`,`date`,`code`,`expediteur_name`,`expediteur_lastName`,`expediteur_phone`,`destinataire_phone`,`colis_title`,`colis_description`,`colis_code`,`colis_value`,`colis_picture1`,`colis_picture2`,`adresse_debut_longitude`,`adresse_debut_lat`,`adresse_fin_longitude`,`adresse_fin_lat`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, LivraisonEntity value) {
        // These three ints are always bound as numbers, so userId, id and statut are never NULL in
        // rows written here. That is why each such row falls into exactly one of the statut = 1
        // and statut != 1 queries.
        stmt.bindLong(1, value.userId);
        stmt.bindLong(2, value.id);
        stmt.bindLong(3, value.statut);
        if (value.date == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.date);
        }
        if (value.code == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.code);
        }
        // Expediteur fills indices 6 to 8. When it is null, all three columns are NULL, and the
        // readers map that back to a null Expediteur. An Expediteur whose three fields are all
        // null also reads back as null.
        final Expediteur _tmpExpediteur = value.expediteur;
        if (_tmpExpediteur != null) {
          if (_tmpExpediteur.getName() == null) {
            stmt.bindNull(6);
          } else {
            stmt.bindString(6, _tmpExpediteur.getName());
          }
          if (_tmpExpediteur.getLastName() == null) {
            stmt.bindNull(7);
          } else {
            stmt.bindString(7, _tmpExpediteur.getLastName());
          }
          if (_tmpExpediteur.getPhone() == null) {
            stmt.bindNull(8);
          } else {
            stmt.bindString(8, _tmpExpediteur.getPhone());
          }
        } else {
          stmt.bindNull(6);
          stmt.bindNull(7);
          stmt.bindNull(8);
        }
        // Only the phone of Destinataire is stored, at index 9. A Destinataire whose phone is null
        // therefore writes NULL and reads back as a null Destinataire, not as an empty one.
        final Destinataire _tmpDestinataire = value.destinataire;
        if (_tmpDestinataire != null) {
          if (_tmpDestinataire.getPhone() == null) {
            stmt.bindNull(9);
          } else {
            stmt.bindString(9, _tmpDestinataire.getPhone());
          }
        } else {
          stmt.bindNull(9);
        }
        // Colis fills indices 10 to 15. Only a null Colis makes all six columns NULL, because its
        // value is bound as a number whenever the object exists.
        final Colis _tmpColis = value.colis;
        if (_tmpColis != null) {
          if (_tmpColis.getTitle() == null) {
            stmt.bindNull(10);
          } else {
            stmt.bindString(10, _tmpColis.getTitle());
          }
          if (_tmpColis.getDescription() == null) {
            stmt.bindNull(11);
          } else {
            stmt.bindString(11, _tmpColis.getDescription());
          }
          if (_tmpColis.getCode() == null) {
            stmt.bindNull(12);
          } else {
            stmt.bindString(12, _tmpColis.getCode());
          }
          // Example: a Colis with title, description, code and both pictures null but value 0
          // still writes 0 here. The row then has one non-NULL colis column, so the readers
          // rebuild a Colis with null strings and value 0.
          stmt.bindLong(13, _tmpColis.getValue());
          if (_tmpColis.getPicture1() == null) {
            stmt.bindNull(14);
          } else {
            stmt.bindString(14, _tmpColis.getPicture1());
          }
          if (_tmpColis.getPicture2() == null) {
            stmt.bindNull(15);
          } else {
            stmt.bindString(15, _tmpColis.getPicture2());
          }
        } else {
          stmt.bindNull(10);
          stmt.bindNull(11);
          stmt.bindNull(12);
          stmt.bindNull(13);
          stmt.bindNull(14);
          stmt.bindNull(15);
        }
        // The start Adresse writes longitude at 16 and lat at 17, in the same order as the column
        // list. A null Adresse writes NULL to both.
        final Adresse _tmpAdresseDebut = value.adresseDebut;
        if (_tmpAdresseDebut != null) {
          stmt.bindDouble(16, _tmpAdresseDebut.getLongitude());
          stmt.bindDouble(17, _tmpAdresseDebut.getLat());
        } else {
          stmt.bindNull(16);
          stmt.bindNull(17);
        }
        // The end Adresse follows the same rule at indices 18 and 19, so the start and end
        // addresses are independent of each other.
        final Adresse _tmpAdresseFin = value.adresseFin;
        if (_tmpAdresseFin != null) {
          stmt.bindDouble(18, _tmpAdresseFin.getLongitude());
          stmt.bindDouble(19, _tmpAdresseFin.getLat());
        } else {
          stmt.bindNull(18);
          stmt.bindNull(19);
        }
      }
    };
    // Removes every row whose userId equals the bound argument. Its only placeholder is filled in
    // deleteByFilleulId.
    this.__preparedStmtOfDeleteByFilleulId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM livraisons WHERE userId = ?";
        return _query;
      }
    };
    // Removes every row of livraisons regardless of userId or statut.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM livraisons";
        return _query;
      }
    };
  }

  // Writes the whole list in a single transaction, so either all rows land or none do. If an
  // insert throws, setTransactionSuccessful is skipped and endTransaction rolls back the rows
  // already inserted in this call. An empty list opens and commits a transaction with no inserts.
  @Override
  public void insertAll(final List<LivraisonEntity> livraisons) {
    // Room check made before opening a blocking transaction. It throws instead of running when the
    // call comes from inside a suspending Room transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The adapter binds and executes its insert once per entity in list order. Since every
      // insert is OR REPLACE, a later entity in the same list that clashes with an earlier one
      // overwrites it.
      __insertionAdapterOfLivraisonEntity.insert(livraisons);
      __db.setTransactionSuccessful();
    } finally {
      // Running endTransaction in finally ends the transaction even when an insert throws. Without
      // it, the transaction would stay open on this database and later work would be blocked.
      __db.endTransaction();
    }
  }

  // The filleulId argument is matched against userId. Example: deleteByFilleulId(0) removes rows
  // with userId 0, which the current-user reads also show, but keeps rows with a NULL userId,
  // because "= ?" never matches NULL.
  @Override
  public void deleteByFilleulId(final int filleulId) {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired and its single placeholder is bound before the transaction starts.
    // Index 1 refers to the only ? in the DELETE text.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByFilleulId.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, filleulId);
    try {
      __db.beginTransaction();
      try {
        // Returns the number of rows deleted, but the count is not used. Deleting an id that has
        // no rows is not an error.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      // The release sits in the outer finally, so the shared statement goes back for reuse even
      // when beginTransaction or the delete throws.
      __preparedStmtOfDeleteByFilleulId.release(_stmt);
    }
  }

  // Follows the same acquire, transaction and release pattern as deleteByFilleulId, minus the
  // binding step, since the statement has no placeholders.
  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      // Runs after endTransaction, so the statement is returned only once the transaction has
      // finished, whether it committed or rolled back.
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  // Builds the query once and returns LiveData without reading anything yet. The Callable runs the
  // query each time the LiveData computes, which happens when it is observed and again after every
  // change to livraisons.
  @Override
  public LiveData<List<LivraisonEntity>> getActiveLivraisonsForCurrentUser() {
    // "userId IS NULL" is needed alongside "userId = 0" because comparing NULL with 0 is never
    // true in SQL. Rows qualify only when statut is exactly 1. ORDER BY date DESC compares date as
    // text, and rows with a NULL date sort last.
    final String _sql = "SELECT * FROM livraisons WHERE (userId = 0 OR userId IS NULL) AND statut = 1 ORDER BY date DESC";
    // The statement comes from Room's pool with zero bound arguments, since the SQL has no
    // placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The array names livraisons as the table whose changes rerun the Callable. Passing false
    // means the query is not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"livraisons"}, false, new Callable<List<LivraisonEntity>>() {
      @Override
      public List<LivraisonEntity> call() throws Exception {
        // Opens the cursor on the shared database, without copying the window and with no
        // cancellation signal.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Each column index is found by name once, before the loop, so the mapping does not
          // depend on SELECT * column order. getColumnIndexOrThrow throws if a named column is
          // absent from the result.
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStatut = CursorUtil.getColumnIndexOrThrow(_cursor, "statut");
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "expediteur_name");
          final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "expediteur_lastName");
          final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "expediteur_phone");
          final int _cursorIndexOfPhone_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "destinataire_phone");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "colis_title");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "colis_description");
          final int _cursorIndexOfCode_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "colis_code");
          final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "colis_value");
          final int _cursorIndexOfPicture1 = CursorUtil.getColumnIndexOrThrow(_cursor, "colis_picture1");
          final int _cursorIndexOfPicture2 = CursorUtil.getColumnIndexOrThrow(_cursor, "colis_picture2");
          final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "adresse_debut_longitude");
          final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "adresse_debut_lat");
          final int _cursorIndexOfLongitude_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "adresse_fin_longitude");
          final int _cursorIndexOfLat_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "adresse_fin_lat");
          // Pre-sized with the cursor's row count, so it starts with room for every row. A query
          // with no matches returns an empty list, not null.
          final List<LivraisonEntity> _result = new ArrayList<LivraisonEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Expediteur _tmpExpediteur;
            // A null Expediteur is restored only when all three of its columns are NULL. A single
            // non-NULL column, such as only a phone, yields an Expediteur whose other two fields
            // are null.
            if (_cursor.isNull(_cursorIndexOfName) && _cursor.isNull(_cursorIndexOfLastName) && _cursor.isNull(_cursorIndexOfPhone)) {
              _tmpExpediteur = null;
            } else {
              _tmpExpediteur = new Expediteur();
              final String _tmpName;
              if (_cursor.isNull(_cursorIndexOfName)) {
                _tmpName = null;
              } else {
                _tmpName = _cursor.getString(_cursorIndexOfName);
              }
              _tmpExpediteur.setName(_tmpName);
              final String _tmpLastName;
              if (_cursor.isNull(_cursorIndexOfLastName)) {
                _tmpLastName = null;
              } else {
                _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
              }
              _tmpExpediteur.setLastName(_tmpLastName);
              final String _tmpPhone;
              if (_cursor.isNull(_cursorIndexOfPhone)) {
                _tmpPhone = null;
              } else {
                _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
              }
              _tmpExpediteur.setPhone(_tmpPhone);
            }
            final Destinataire _tmpDestinataire;
            // Destinataire exists exactly when destinataire_phone is non-NULL, since that is its
            // only stored column.
            if (!_cursor.isNull(_cursorIndexOfPhone_1)) {
              _tmpDestinataire = new Destinataire();
              final String _tmpPhone_1;
              if (_cursor.isNull(_cursorIndexOfPhone_1)) {
                _tmpPhone_1 = null;
              } else {
                _tmpPhone_1 = _cursor.getString(_cursorIndexOfPhone_1);
              }
              _tmpDestinataire.setPhone(_tmpPhone_1);
            } else {
              _tmpDestinataire = null;
            }
            final Colis _tmpColis;
            // Colis is restored as null only when all six of its columns are NULL, which matches
            // what bind writes for a null Colis.
            if (_cursor.isNull(_cursorIndexOfTitle) && _cursor.isNull(_cursorIndexOfDescription) && _cursor.isNull(_cursorIndexOfCode_1) && _cursor.isNull(_cursorIndexOfValue) && _cursor.isNull(_cursorIndexOfPicture1) && _cursor.isNull(_cursorIndexOfPicture2)) {
              _tmpColis = null;
            } else {
              _tmpColis = new Colis();
              final String _tmpTitle;
              if (_cursor.isNull(_cursorIndexOfTitle)) {
                _tmpTitle = null;
              } else {
                _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
              }
              _tmpColis.setTitle(_tmpTitle);
              final String _tmpDescription;
              if (_cursor.isNull(_cursorIndexOfDescription)) {
                _tmpDescription = null;
              } else {
                _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
              }
              _tmpColis.setDescription(_tmpDescription);
              final String _tmpCode;
              if (_cursor.isNull(_cursorIndexOfCode_1)) {
                _tmpCode = null;
              } else {
                _tmpCode = _cursor.getString(_cursorIndexOfCode_1);
              }
              _tmpColis.setCode(_tmpCode);
              final int _tmpValue;
              // Read as an int, even though bind stored it through bindLong.
              _tmpValue = _cursor.getInt(_cursorIndexOfValue);
              _tmpColis.setValue(_tmpValue);
              final String _tmpPicture1;
              if (_cursor.isNull(_cursorIndexOfPicture1)) {
                _tmpPicture1 = null;
              } else {
                _tmpPicture1 = _cursor.getString(_cursorIndexOfPicture1);
              }
              _tmpColis.setPicture1(_tmpPicture1);
              final String _tmpPicture2;
              if (_cursor.isNull(_cursorIndexOfPicture2)) {
                _tmpPicture2 = null;
              } else {
                _tmpPicture2 = _cursor.getString(_cursorIndexOfPicture2);
              }
              _tmpColis.setPicture2(_tmpPicture2);
            }
            final Adresse _tmpAdresseDebut;
            // The start Adresse is null only when both coordinates are NULL. Otherwise both values
            // are read with getDouble.
            if (_cursor.isNull(_cursorIndexOfLongitude) && _cursor.isNull(_cursorIndexOfLat)) {
              _tmpAdresseDebut = null;
            } else {
              _tmpAdresseDebut = new Adresse();
              final double _tmpLongitude;
              _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
              _tmpAdresseDebut.setLongitude(_tmpLongitude);
              final double _tmpLat;
              _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
              _tmpAdresseDebut.setLat(_tmpLat);
            }
            final Adresse _tmpAdresseFin;
            // The end Adresse is restored independently of the start Adresse, so a row may have
            // one without the other.
            if (_cursor.isNull(_cursorIndexOfLongitude_1) && _cursor.isNull(_cursorIndexOfLat_1)) {
              _tmpAdresseFin = null;
            } else {
              _tmpAdresseFin = new Adresse();
              final double _tmpLongitude_1;
              _tmpLongitude_1 = _cursor.getDouble(_cursorIndexOfLongitude_1);
              _tmpAdresseFin.setLongitude(_tmpLongitude_1);
              final double _tmpLat_1;
              _tmpLat_1 = _cursor.getDouble(_cursorIndexOfLat_1);
              _tmpAdresseFin.setLat(_tmpLat_1);
            }
            final LivraisonEntity _item;
            _item = new LivraisonEntity();
            // userId, id and statut are read with getInt, with no NULL check, unlike the String
            // columns that follow.
            _item.userId = _cursor.getInt(_cursorIndexOfUserId);
            _item.id = _cursor.getInt(_cursorIndexOfId);
            _item.statut = _cursor.getInt(_cursorIndexOfStatut);
            if (_cursor.isNull(_cursorIndexOfDate)) {
              _item.date = null;
            } else {
              _item.date = _cursor.getString(_cursorIndexOfDate);
            }
            if (_cursor.isNull(_cursorIndexOfCode)) {
              _item.code = null;
            } else {
              _item.code = _cursor.getString(_cursorIndexOfCode);
            }
            // The nested objects built above are attached only after the scalar fields are filled,
            // and then the finished entity is added in cursor order, which preserves the date
            // ordering.
            _item.expediteur = _tmpExpediteur;
            _item.destinataire = _tmpDestinataire;
            _item.colis = _tmpColis;
            _item.adresseDebut = _tmpAdresseDebut;
            _item.adresseFin = _tmpAdresseFin;
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed on every run, including runs that throw while mapping a row.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled query goes back to Room only when the Callable is finalized, not after each
        // run. The same statement is re-executed on every invalidation while the LiveData lives.
        _statement.release();
      }
    });
  }

  // Uses the same LiveData mechanism and rebuilding rules as the active list, but keeps rows with
  // statut other than 1. Example: rows with userId 0 and statut 0 or 2 appear here, and those with
  // statut 1 appear only in the active list.
  @Override
  public LiveData<List<LivraisonEntity>> getHistoricLivraisonsForCurrentUser() {
    // "statut != 1" skips rows whose statut is NULL. Rows written by insertAll always carry a
    // number, though, so none of them are lost between the two lists.
    final String _sql = "SELECT * FROM livraisons WHERE (userId = 0 OR userId IS NULL) AND statut != 1 ORDER BY date DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Watches the livraisons table, so the active and historic lists both refresh after the same
    // writes, such as an insertAll that moves a row's statut away from 1.
    return __db.getInvalidationTracker().createLiveData(new String[]{"livraisons"}, false, new Callable<List<LivraisonEntity>>() {
      @Override
      public List<LivraisonEntity> call() throws Exception {
        // Runs the pooled query on each recomputation, exactly as in the active-list read.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // The index lookups and the row mapping below repeat the active-list read line for line,
          // so a column change must be made in all three read methods and in bind.
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStatut = CursorUtil.getColumnIndexOrThrow(_cursor, "statut");
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "expediteur_name");
          final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "expediteur_lastName");
          final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "expediteur_phone");
          final int _cursorIndexOfPhone_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "destinataire_phone");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "colis_title");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "colis_description");
          final int _cursorIndexOfCode_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "colis_code");
          final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "colis_value");
          final int _cursorIndexOfPicture1 = CursorUtil.getColumnIndexOrThrow(_cursor, "colis_picture1");
          final int _cursorIndexOfPicture2 = CursorUtil.getColumnIndexOrThrow(_cursor, "colis_picture2");
          final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "adresse_debut_longitude");
          final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "adresse_debut_lat");
          final int _cursorIndexOfLongitude_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "adresse_fin_longitude");
          final int _cursorIndexOfLat_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "adresse_fin_lat");
          final List<LivraisonEntity> _result = new ArrayList<LivraisonEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Expediteur _tmpExpediteur;
            // Expediteur is null only when name, lastName and phone are all NULL.
            if (_cursor.isNull(_cursorIndexOfName) && _cursor.isNull(_cursorIndexOfLastName) && _cursor.isNull(_cursorIndexOfPhone)) {
              _tmpExpediteur = null;
            } else {
              _tmpExpediteur = new Expediteur();
              final String _tmpName;
              if (_cursor.isNull(_cursorIndexOfName)) {
                _tmpName = null;
              } else {
                _tmpName = _cursor.getString(_cursorIndexOfName);
              }
              _tmpExpediteur.setName(_tmpName);
              final String _tmpLastName;
              if (_cursor.isNull(_cursorIndexOfLastName)) {
                _tmpLastName = null;
              } else {
                _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
              }
              _tmpExpediteur.setLastName(_tmpLastName);
              final String _tmpPhone;
              if (_cursor.isNull(_cursorIndexOfPhone)) {
                _tmpPhone = null;
              } else {
                _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
              }
              _tmpExpediteur.setPhone(_tmpPhone);
            }
            final Destinataire _tmpDestinataire;
            // Destinataire is restored only from a non-NULL destinataire_phone.
            if (!_cursor.isNull(_cursorIndexOfPhone_1)) {
              _tmpDestinataire = new Destinataire();
              final String _tmpPhone_1;
              if (_cursor.isNull(_cursorIndexOfPhone_1)) {
                _tmpPhone_1 = null;
              } else {
                _tmpPhone_1 = _cursor.getString(_cursorIndexOfPhone_1);
              }
              _tmpDestinataire.setPhone(_tmpPhone_1);
            } else {
              _tmpDestinataire = null;
            }
            final Colis _tmpColis;
            // Colis is null only when all six of its columns are NULL.
            if (_cursor.isNull(_cursorIndexOfTitle) && _cursor.isNull(_cursorIndexOfDescription) && _cursor.isNull(_cursorIndexOfCode_1) && _cursor.isNull(_cursorIndexOfValue) && _cursor.isNull(_cursorIndexOfPicture1) && _cursor.isNull(_cursorIndexOfPicture2)) {
              _tmpColis = null;
            } else {
              _tmpColis = new Colis();
              final String _tmpTitle;
              if (_cursor.isNull(_cursorIndexOfTitle)) {
                _tmpTitle = null;
              } else {
                _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
              }
              _tmpColis.setTitle(_tmpTitle);
              final String _tmpDescription;
              if (_cursor.isNull(_cursorIndexOfDescription)) {
                _tmpDescription = null;
              } else {
                _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
              }
              _tmpColis.setDescription(_tmpDescription);
              final String _tmpCode;
              if (_cursor.isNull(_cursorIndexOfCode_1)) {
                _tmpCode = null;
              } else {
                _tmpCode = _cursor.getString(_cursorIndexOfCode_1);
              }
              _tmpColis.setCode(_tmpCode);
              final int _tmpValue;
              _tmpValue = _cursor.getInt(_cursorIndexOfValue);
              _tmpColis.setValue(_tmpValue);
              final String _tmpPicture1;
              if (_cursor.isNull(_cursorIndexOfPicture1)) {
                _tmpPicture1 = null;
              } else {
                _tmpPicture1 = _cursor.getString(_cursorIndexOfPicture1);
              }
              _tmpColis.setPicture1(_tmpPicture1);
              final String _tmpPicture2;
              if (_cursor.isNull(_cursorIndexOfPicture2)) {
                _tmpPicture2 = null;
              } else {
                _tmpPicture2 = _cursor.getString(_cursorIndexOfPicture2);
              }
              _tmpColis.setPicture2(_tmpPicture2);
            }
            final Adresse _tmpAdresseDebut;
            // Each Adresse is null only when both of its coordinates are NULL.
            if (_cursor.isNull(_cursorIndexOfLongitude) && _cursor.isNull(_cursorIndexOfLat)) {
              _tmpAdresseDebut = null;
            } else {
              _tmpAdresseDebut = new Adresse();
              final double _tmpLongitude;
              _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
              _tmpAdresseDebut.setLongitude(_tmpLongitude);
              final double _tmpLat;
              _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
              _tmpAdresseDebut.setLat(_tmpLat);
            }
            final Adresse _tmpAdresseFin;
            if (_cursor.isNull(_cursorIndexOfLongitude_1) && _cursor.isNull(_cursorIndexOfLat_1)) {
              _tmpAdresseFin = null;
            } else {
              _tmpAdresseFin = new Adresse();
              final double _tmpLongitude_1;
              _tmpLongitude_1 = _cursor.getDouble(_cursorIndexOfLongitude_1);
              _tmpAdresseFin.setLongitude(_tmpLongitude_1);
              final double _tmpLat_1;
              _tmpLat_1 = _cursor.getDouble(_cursorIndexOfLat_1);
              _tmpAdresseFin.setLat(_tmpLat_1);
            }
            final LivraisonEntity _item;
            _item = new LivraisonEntity();
            _item.userId = _cursor.getInt(_cursorIndexOfUserId);
            _item.id = _cursor.getInt(_cursorIndexOfId);
            _item.statut = _cursor.getInt(_cursorIndexOfStatut);
            if (_cursor.isNull(_cursorIndexOfDate)) {
              _item.date = null;
            } else {
              _item.date = _cursor.getString(_cursorIndexOfDate);
            }
            if (_cursor.isNull(_cursorIndexOfCode)) {
              _item.code = null;
            } else {
              _item.code = _cursor.getString(_cursorIndexOfCode);
            }
            _item.expediteur = _tmpExpediteur;
            _item.destinataire = _tmpDestinataire;
            _item.colis = _tmpColis;
            _item.adresseDebut = _tmpAdresseDebut;
            _item.adresseFin = _tmpAdresseFin;
            // Rows are added in cursor order, so the list keeps the date-descending sort.
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed on every run, even when mapping a row throws.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the pooled query only once this Callable is finalized.
        _statement.release();
      }
    });
  }

  // Selects every row for one userId, whatever its statut, so active and historic entries come
  // together. The id is bound once here, so the returned LiveData always follows that id. Watching
  // another id takes a new call. Rows with a NULL userId never match.
  @Override
  public LiveData<List<LivraisonEntity>> getLivraisonsByFilleulId(final int filleulId) {
    final String _sql = "SELECT * FROM livraisons WHERE userId = ? ORDER BY date DESC";
    // One argument slot is reserved for the single ? placeholder.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Bound before the LiveData is created, so every rerun after an invalidation reuses this same
    // filleulId.
    _statement.bindLong(_argIndex, filleulId);
    // Invalidation is per table, not per user, so a write to any userId's rows reruns this query
    // too.
    return __db.getInvalidationTracker().createLiveData(new String[]{"livraisons"}, false, new Callable<List<LivraisonEntity>>() {
      @Override
      public List<LivraisonEntity> call() throws Exception {
        // Executes the query with the already bound filleulId on each recomputation.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Uses the same name-based index lookups as the other reads, because the result shape is
          // identical.
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStatut = CursorUtil.getColumnIndexOrThrow(_cursor, "statut");
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "expediteur_name");
          final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "expediteur_lastName");
          final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "expediteur_phone");
          final int _cursorIndexOfPhone_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "destinataire_phone");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "colis_title");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "colis_description");
          final int _cursorIndexOfCode_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "colis_code");
          final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "colis_value");
          final int _cursorIndexOfPicture1 = CursorUtil.getColumnIndexOrThrow(_cursor, "colis_picture1");
          final int _cursorIndexOfPicture2 = CursorUtil.getColumnIndexOrThrow(_cursor, "colis_picture2");
          final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "adresse_debut_longitude");
          final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "adresse_debut_lat");
          final int _cursorIndexOfLongitude_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "adresse_fin_longitude");
          final int _cursorIndexOfLat_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "adresse_fin_lat");
          final List<LivraisonEntity> _result = new ArrayList<LivraisonEntity>(_cursor.getCount());
          // Rebuilds each entity with the same rules as the other reads: Expediteur, Colis and
          // each Adresse become null only when all their columns are NULL, and Destinataire only
          // when its phone is NULL.
          while(_cursor.moveToNext()) {
            final Expediteur _tmpExpediteur;
            if (_cursor.isNull(_cursorIndexOfName) && _cursor.isNull(_cursorIndexOfLastName) && _cursor.isNull(_cursorIndexOfPhone)) {
              _tmpExpediteur = null;
            } else {
              _tmpExpediteur = new Expediteur();
              final String _tmpName;
              if (_cursor.isNull(_cursorIndexOfName)) {
                _tmpName = null;
              } else {
                _tmpName = _cursor.getString(_cursorIndexOfName);
              }
              _tmpExpediteur.setName(_tmpName);
              final String _tmpLastName;
              if (_cursor.isNull(_cursorIndexOfLastName)) {
                _tmpLastName = null;
              } else {
                _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
              }
              _tmpExpediteur.setLastName(_tmpLastName);
              final String _tmpPhone;
              if (_cursor.isNull(_cursorIndexOfPhone)) {
                _tmpPhone = null;
              } else {
                _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
              }
              _tmpExpediteur.setPhone(_tmpPhone);
            }
            final Destinataire _tmpDestinataire;
            if (!_cursor.isNull(_cursorIndexOfPhone_1)) {
              _tmpDestinataire = new Destinataire();
              final String _tmpPhone_1;
              if (_cursor.isNull(_cursorIndexOfPhone_1)) {
                _tmpPhone_1 = null;
              } else {
                _tmpPhone_1 = _cursor.getString(_cursorIndexOfPhone_1);
              }
              _tmpDestinataire.setPhone(_tmpPhone_1);
            } else {
              _tmpDestinataire = null;
            }
            final Colis _tmpColis;
            if (_cursor.isNull(_cursorIndexOfTitle) && _cursor.isNull(_cursorIndexOfDescription) && _cursor.isNull(_cursorIndexOfCode_1) && _cursor.isNull(_cursorIndexOfValue) && _cursor.isNull(_cursorIndexOfPicture1) && _cursor.isNull(_cursorIndexOfPicture2)) {
              _tmpColis = null;
            } else {
              _tmpColis = new Colis();
              final String _tmpTitle;
              if (_cursor.isNull(_cursorIndexOfTitle)) {
                _tmpTitle = null;
              } else {
                _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
              }
              _tmpColis.setTitle(_tmpTitle);
              final String _tmpDescription;
              if (_cursor.isNull(_cursorIndexOfDescription)) {
                _tmpDescription = null;
              } else {
                _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
              }
              _tmpColis.setDescription(_tmpDescription);
              final String _tmpCode;
              if (_cursor.isNull(_cursorIndexOfCode_1)) {
                _tmpCode = null;
              } else {
                _tmpCode = _cursor.getString(_cursorIndexOfCode_1);
              }
              _tmpColis.setCode(_tmpCode);
              final int _tmpValue;
              _tmpValue = _cursor.getInt(_cursorIndexOfValue);
              _tmpColis.setValue(_tmpValue);
              final String _tmpPicture1;
              if (_cursor.isNull(_cursorIndexOfPicture1)) {
                _tmpPicture1 = null;
              } else {
                _tmpPicture1 = _cursor.getString(_cursorIndexOfPicture1);
              }
              _tmpColis.setPicture1(_tmpPicture1);
              final String _tmpPicture2;
              if (_cursor.isNull(_cursorIndexOfPicture2)) {
                _tmpPicture2 = null;
              } else {
                _tmpPicture2 = _cursor.getString(_cursorIndexOfPicture2);
              }
              _tmpColis.setPicture2(_tmpPicture2);
            }
            final Adresse _tmpAdresseDebut;
            if (_cursor.isNull(_cursorIndexOfLongitude) && _cursor.isNull(_cursorIndexOfLat)) {
              _tmpAdresseDebut = null;
            } else {
              _tmpAdresseDebut = new Adresse();
              final double _tmpLongitude;
              _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
              _tmpAdresseDebut.setLongitude(_tmpLongitude);
              final double _tmpLat;
              _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
              _tmpAdresseDebut.setLat(_tmpLat);
            }
            final Adresse _tmpAdresseFin;
            if (_cursor.isNull(_cursorIndexOfLongitude_1) && _cursor.isNull(_cursorIndexOfLat_1)) {
              _tmpAdresseFin = null;
            } else {
              _tmpAdresseFin = new Adresse();
              final double _tmpLongitude_1;
              _tmpLongitude_1 = _cursor.getDouble(_cursorIndexOfLongitude_1);
              _tmpAdresseFin.setLongitude(_tmpLongitude_1);
              final double _tmpLat_1;
              _tmpLat_1 = _cursor.getDouble(_cursorIndexOfLat_1);
              _tmpAdresseFin.setLat(_tmpLat_1);
            }
            final LivraisonEntity _item;
            _item = new LivraisonEntity();
            // Each returned userId equals the bound filleulId, since only matching rows pass the
            // WHERE clause.
            _item.userId = _cursor.getInt(_cursorIndexOfUserId);
            _item.id = _cursor.getInt(_cursorIndexOfId);
            _item.statut = _cursor.getInt(_cursorIndexOfStatut);
            if (_cursor.isNull(_cursorIndexOfDate)) {
              _item.date = null;
            } else {
              _item.date = _cursor.getString(_cursorIndexOfDate);
            }
            if (_cursor.isNull(_cursorIndexOfCode)) {
              _item.code = null;
            } else {
              _item.code = _cursor.getString(_cursorIndexOfCode);
            }
            _item.expediteur = _tmpExpediteur;
            _item.destinataire = _tmpDestinataire;
            _item.colis = _tmpColis;
            _item.adresseDebut = _tmpAdresseDebut;
            _item.adresseFin = _tmpAdresseFin;
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed on every run, including runs that throw.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the pooled query, along with its binding, once this Callable is finalized.
        _statement.release();
      }
    });
  }

  // Returns an empty list because every stored column maps straight onto an int, a double or a
  // String, so this DAO needs no type converter classes.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
