/*
 * Single total-commission value; every instance carries id 1, so stored rows share one key.
 */
package com.almerix.audace.colis_assurance.colis_assurance.data.local.entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "total_commissions_table")
public class TotalCommissionsEntity {
    @PrimaryKey
    public int id = 1;
    public double totalCommissions;
}
