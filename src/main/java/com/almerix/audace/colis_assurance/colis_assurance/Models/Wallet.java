package com.almerix.audace.colis_assurance.colis_assurance.Models;

import org.json.JSONObject;

/**
 * Both amounts are read as doubles from data.wallet in the response.
 */
public class Wallet {
    private double initial_balance;
    private double current_caution;

    // Constructeur
    public Wallet(double initial_balance, double current_caution) {
        this.initial_balance = initial_balance;
        this.current_caution = current_caution;
    }

    // Getters et Setters
    public double getInitial_balance() {
        return initial_balance;
    }

    public void setInitial_balance(double initial_balance) {
        this.initial_balance = initial_balance;
    }

    public double getCurrent_caution() {
        return current_caution;
    }

    public void setCurrent_caution(double current_caution) {
        this.current_caution = current_caution;
    }

    // Méthode utilitaire pour extraire les valeurs depuis la réponse JSON
    public static Wallet fromJson(String jsonString) {
        // Any parse failure, such as a missing key or non-numeric value, yields null, so an error
        // is not taken for a real empty balance.
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONObject data = jsonObject.getJSONObject("data");
            JSONObject wallet = data.getJSONObject("wallet");

            double initial_balance = wallet.getDouble("initial_balance");
            double current_caution = wallet.getDouble("current_caution");

            return new Wallet(initial_balance, current_caution);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
