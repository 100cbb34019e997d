/*
 * Room row in promo_filleuls_table for one promo-referred user, with ride count and the commission
 * that user brought in; ids come from the API.
 */
package com.almerix.audace.colis_assurance.colis_assurance.data.local.entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "promo_filleuls_table")
public class PromoFilleulEntity {
    @PrimaryKey(autoGenerate = true)
    public int id;
    public String name;
    public String lastName;
    public String tel;
    public int courses_realisees;
    public double commissions_rapportees_par_ce_filleul;
    public String joined_at;
}
