/*
 * Room queries on the livraisons table, where userId 0 or NULL marks the current user's deliveries
 * and a filleul's id marks that filleul's. Every list query returns LiveData ordered by date,
 * newest first.
 */
package com.almerix.audace.colis_assurance.colis_assurance.data.local.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.almerix.audace.colis_assurance.colis_assurance.data.local.entity.LivraisonEntity;

import java.util.List;

/**
 * Implemented by the hand-kept LivraisonDao_Impl, which AppDatabase.livraisonDao() returns.
 */
@Dao
public interface LivraisonDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<LivraisonEntity> livraisons);

    /**
     * Removes one filleul's rows only, leaving the current user's and other filleuls' rows in
     * place.
     */
    @Query("DELETE FROM livraisons WHERE userId = :filleulId")
    void deleteByFilleulId(int filleulId);

    @Query("DELETE FROM livraisons")
    void deleteAll();

    /**
     * statut 1 only; the next query takes every other statut, so the two together cover all of the
     * current user's rows.
     */
    @Query("SELECT * FROM livraisons WHERE (userId = 0 OR userId IS NULL) AND statut = 1 ORDER BY date DESC")
    LiveData<List<LivraisonEntity>> getActiveLivraisonsForCurrentUser();

    @Query("SELECT * FROM livraisons WHERE (userId = 0 OR userId IS NULL) AND statut != 1 ORDER BY date DESC")
    LiveData<List<LivraisonEntity>> getHistoricLivraisonsForCurrentUser();

    @Query("SELECT * FROM livraisons WHERE userId = :filleulId ORDER BY date DESC")
    LiveData<List<LivraisonEntity>> getLivraisonsByFilleulId(int filleulId);
}
