/*
 * Room entity that stores one JSON path string per delivery id in the cached_paths table. Because
 * livraisonId is the primary key, the table holds at most one row per id.
 */
package com.almerix.audace.colis_assurance.colis_assurance.Models;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "cached_paths")
public class CachedPath {
    /**
     * Room requires a String primary key to be marked non-null.
     */
    @PrimaryKey
    @NonNull
    private String livraisonId;

    private String pathJson;

    public CachedPath(String livraisonId, String pathJson) {
        this.livraisonId = livraisonId;
        this.pathJson = pathJson;
    }

    public String getLivraisonId() {
        return livraisonId;
    }

    public void setLivraisonId(String livraisonId) {
        this.livraisonId = livraisonId;
    }

    public String getPathJson() {
        return pathJson;
    }

    public void setPathJson(String pathJson) {
        this.pathJson = pathJson;
    }
}
