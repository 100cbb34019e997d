/*
 * Room row for one financial operation in operations_table, holding display fields taken from the
 * finance API; amount and date are kept as strings as received.
 */
package com.almerix.audace.colis_assurance.colis_assurance.data.local.entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "operations_table")
public class OperationEntity {
    @PrimaryKey(autoGenerate = true)
    public int id;
    public String title;
    public String montant;
    public String type;
    public String date;
    public int iconResId;

    /**
     * There is no id parameter, so id stays 0 and Room generates a new one on each insert after
     * FinanceRepository clears the table.
     */
    public OperationEntity(String title, String montant, String type, String date, int iconResId) {
        this.title = title;
        this.montant = montant;
        this.type = type;
        this.date = date;
        this.iconResId = iconResId;
    }
}
