/*
 * Room access to promo_filleuls_table and the one-row total_commissions_table. updatePromoData
 * swaps the whole referral list inside one transaction, so readers never get the empty table
 * between delete and insert.
 */
package com.almerix.audace.colis_assurance.colis_assurance.data.local.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;

import com.almerix.audace.colis_assurance.colis_assurance.data.local.entity.PromoFilleulEntity;
import com.almerix.audace.colis_assurance.colis_assurance.data.local.entity.TotalCommissionsEntity;

import java.util.List;

@Dao
public interface PromoFilleulDao {

    @Query("SELECT * FROM promo_filleuls_table")
    LiveData<List<PromoFilleulEntity>> getAllPromoFilleuls();

    /**
     * Only the row with id 1 is read; the LiveData emits null until such a row has been inserted.
     */
    @Query("SELECT * FROM total_commissions_table WHERE id = 1")
    LiveData<TotalCommissionsEntity> getTotalCommissions();

    @Query("DELETE FROM promo_filleuls_table")
    void deleteAllPromoFilleuls();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAllPromoFilleuls(List<PromoFilleulEntity> promoFilleuls);

    // Vide puis remplit la table dans une seule transaction.
    @Transaction
    default void updatePromoData(List<PromoFilleulEntity> promoFilleuls) {
        deleteAllPromoFilleuls();
        insertAllPromoFilleuls(promoFilleuls);
    }

    /**
     * REPLACE on the same key overwrites the stored total; only a row with id 1 reaches
     * getTotalCommissions.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertTotalCommissions(TotalCommissionsEntity totalCommissions);
}
