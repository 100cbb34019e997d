/*
 * Builds list rows for money transactions from a JSON reply. fromJson walks data, then
 * transactions, then the inner data array. It turns each entry into an Operation with a title, a
 * formatted amount text, a type label, the raw date string and a drawable id. Apart from setDate,
 * the fields are set only at construction.
 */
package com.almerix.audace.colis_assurance.colis_assurance.Models;

import com.almerix.audace.colis_assurance.colis_assurance.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Operation {
    private String title;
    private String montant;
    private String type;
    private String date;
    /**
     * Drawable resource id for the row icon.
     */
    private int iconResId;

    public Operation(String title, String montant, String type, String date, int iconResId) {
        this.title = title;
        this.montant = montant;
        this.type = type;
        this.date = date;
        this.iconResId = iconResId;
    }

    public String getTitle() {
        return title;
    }

    public String getMontant() {
        return montant;
    }

    public String getType() {
        return type;
    }

    public int getIconResId() {
        return iconResId;
    }

    public String getDate() {
        return date;
    }


    public void setDate(String date) {
        this.date = date;
    }


    // Method to parse JSON and return a list of Operation objects
    public static List<Operation> fromJson(String jsonString) {
        List<Operation> operations = new ArrayList<>();

        // Any failure ends the loop, such as malformed JSON, a missing key or a wrong type, but
        // rows added before it stay in the list. The result may therefore be partial or empty, and
        // it is never null.
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONObject data = jsonObject.getJSONObject("data");
            JSONObject transactions = data.getJSONObject("transactions");
            JSONArray transactionData = transactions.getJSONArray("data");

            for (int i = 0; i < transactionData.length(); i++) {
                JSONObject transaction = transactionData.getJSONObject(i);

                // The amount is rounded to whole units and grouped by the default locale, so
                // 12500.6 becomes "12,501 FCFA" in an English locale.
                double amount = transaction.getDouble("amount");
                int type = transaction.getInt("type");
                String date = transaction.getString("date");

                // Format the amount
                String formattedAmount = String.format("%,.0f FCFA", amount);

                // Determine the type of transaction
                String operationType;
                String title;
                int iconResId;

                // Only type 1 counts as a deposit; every other value, including 0 or an unknown
                // code, is labelled a withdrawal.
                if (type == 1) {
                    operationType = "Dépôt";
                    title = "Opération de Dépôt";
                    iconResId = R.drawable.ic_finance;
                } else {
                    operationType = "Retrait";
                    title = "Opération de Retrait";
                    iconResId = R.drawable.ic_finance;
                }

                // Create a new Operation object
                Operation operation = new Operation(
                        title,
                        "Montant: " + formattedAmount,
                        operationType,
                        date,
                        iconResId
                );

                operations.add(operation);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return operations;
    }
}
