/*
 * Gson model of a reply with a success flag, a message and a data block. The data block holds a
 * total count, a list of PromoFilleul items and a Pagination. Fields map to JSON keys by their
 * exact names.
 */
package com.almerix.audace.colis_assurance.colis_assurance.Models;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.List;

public class PromoFilleulsResponse implements Serializable {
    private boolean success;
    private String message;
    private PromoFilleulsData data;

    public static class PromoFilleulsData implements Serializable {
        private int total_promo_filleuls;
        private List<PromoFilleul> promo_filleuls;
        private Pagination pagination;

        public int getTotal_promo_filleuls() {
            return total_promo_filleuls;
        }

        public List<PromoFilleul> getPromo_filleuls() {
            return promo_filleuls;
        }

        public Pagination getPagination() {
            return pagination;
        }
    }

    /**
     * Creates a new Gson on each call. Absent keys leave false, null or 0, and malformed JSON
     * throws instead of returning an object.
     */
    public static PromoFilleulsResponse fromJson(String json) {
        return new Gson().fromJson(json, PromoFilleulsResponse.class);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public PromoFilleulsData getData() {
        return data;
    }
}
