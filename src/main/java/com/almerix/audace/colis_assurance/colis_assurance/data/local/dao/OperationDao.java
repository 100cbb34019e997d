/*
 * Room access to operations_table: observe all rows, delete them all, or insert a batch.
 */
package com.almerix.audace.colis_assurance.colis_assurance.data.local.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.almerix.audace.colis_assurance.colis_assurance.data.local.entity.OperationEntity;

import java.util.List;

@Dao
public interface OperationDao {

    @Query("SELECT * FROM operations_table")
    LiveData<List<OperationEntity>> getAllOperations();

    @Query("DELETE FROM operations_table")
    void deleteAll();

    /**
     * Default ABORT strategy: inserting a primary key that already exists throws unless the table
     * was cleared first.
     */
    @Insert
    void insertAll(List<OperationEntity> operations);
}
