/*
 * Room row for one referred user in filleuls_table; FilleulRepository sets id from the API instead
 * of relying on generation.
 */
package com.almerix.audace.colis_assurance.colis_assurance.data.local.entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "filleuls_table")
public class FilleulEntity {
    @PrimaryKey(autoGenerate = true)
    public int id;
    public String name;
    public String prenom;
    public String tel;
    public int courses_realisees;
    public String date_creation;
}
