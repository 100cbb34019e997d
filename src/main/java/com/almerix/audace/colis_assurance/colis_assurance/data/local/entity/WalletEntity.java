/*
 * Single wallet row whose id is always 1, so each FinanceRepository write targets the same key;
 * both amounts come from the API.
 */
package com.almerix.audace.colis_assurance.colis_assurance.data.local.entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "wallet_table")
public class WalletEntity {
    @PrimaryKey
    public int id = 1;
    public double initial_balance;
    public double current_caution;

    public WalletEntity(double initial_balance, double current_caution) {
        this.initial_balance = initial_balance;
        this.current_caution = current_caution;
    }
}
