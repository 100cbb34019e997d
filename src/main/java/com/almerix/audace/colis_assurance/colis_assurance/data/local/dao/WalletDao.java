/*
 * Room access to the one-row wallet_table: observe the row with id 1 as LiveData, or write it with
 * replace.
 */
package com.almerix.audace.colis_assurance.colis_assurance.data.local.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.almerix.audace.colis_assurance.colis_assurance.data.local.entity.WalletEntity;

@Dao
public interface WalletDao {

    /**
     * Emits null while no row with id 1 exists.
     */
    @Query("SELECT * FROM wallet_table WHERE id = 1")
    LiveData<WalletEntity> getWallet();

    // Une seule ligne (id 1), remplacée à chaque rafraîchissement.
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(WalletEntity wallet);
}
