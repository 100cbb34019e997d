/*
 * Room access to filleuls_table: observe all rows as LiveData, clear the table, or insert a batch.
 */
package com.almerix.audace.colis_assurance.colis_assurance.data.local.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.almerix.audace.colis_assurance.colis_assurance.data.local.entity.FilleulEntity;

import java.util.List;

@Dao
public interface FilleulDao {

    @Query("SELECT * FROM filleuls_table")
    LiveData<List<FilleulEntity>> getAll();

    @Query("DELETE FROM filleuls_table")
    void deleteAll();

    /**
     * REPLACE overwrites a row whose primary key already exists instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<FilleulEntity> filleuls);
}
