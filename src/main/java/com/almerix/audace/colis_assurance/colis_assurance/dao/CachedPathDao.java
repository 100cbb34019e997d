/*
 * Room access interface for the cached_paths table: it stores one path JSON per livraisonId,
 * replacing on conflict, and looks that entry up by livraisonId.
 */
package com.almerix.audace.colis_assurance.colis_assurance.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.almerix.audace.colis_assurance.colis_assurance.Models.CachedPath;

@Dao
public interface CachedPathDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertPath(CachedPath path);

    @Query("SELECT * FROM cached_paths WHERE livraisonId = :livraisonId")
    CachedPath getPathByLivraisonId(String livraisonId);
}
