/*
 * Gson model of a reply carrying a success flag, a message and a data block with a single
 * total_commissions amount.
 */
package com.almerix.audace.colis_assurance.colis_assurance.Models;

import com.google.gson.Gson;

import java.io.Serializable;

public class TotalCommissionsResponse implements Serializable {
    private boolean success;
    private String message;
    private CommissionsData data;

    /**
     * total_commissions is a double, so fractional amounts are kept. It reads 0 when the key is
     * absent.
     */
    public static class CommissionsData implements Serializable {
        private double total_commissions;

        public double getTotal_commissions() {
            return total_commissions;
        }
    }

    public static TotalCommissionsResponse fromJson(String json) {
        return new Gson().fromJson(json, TotalCommissionsResponse.class);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public CommissionsData getData() {
        return data;
    }
}
