package com.almerix.audace.colis_assurance.colis_assurance.helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Helper class to manage SharedPreferences for the application.
 * This class is responsible for storing and retrieving user settings and preferences.
 */
public class SharedPreferencesHelper {

    // --- Constants for SharedPreferences ---
    private static final String PREF_NAME = "MyAppPrefs";

    // --- Constants for Preference Keys ---
    private static final String KEY_TOKEN = "token";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_ROLE = "role";
    private static final String KEY_ENTREPRISE = "entreprise";
    private static final String KEY_NAME = "name";
    private static final String KEY_PRENOM = "prenom";
    private static final String KEY_CURRENT_CAUTION = "current_caution";

    // --- Key for the referral code ---
    private static final String KEY_REFERRAL_CODE = "referral_code";
    private static final String KEY_STARTING_PRICE = "starting_price";
    private static final String KEY_PROFILE_PHOTO_URL = "profile_photo_url";

    // --- Instance Variables ---
    private SharedPreferences sharedPreferences;
    /**
     * One editor is shared by all setters. Each setter calls apply(), which updates memory at once
     * and writes to disk asynchronously.
     */
    private SharedPreferences.Editor editor;

    /**
     * Constructor for SharedPreferencesHelper.
     * Initializes the SharedPreferences instance and its editor.
     *
     * @param context The application context.
     */
    public SharedPreferencesHelper(Context context) {
        // MODE_PRIVATE keeps the file to this app. It is a separate file from the delivery timers.
        sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    // --- Standard Getters and Setters ---

    public void setToken(String token) {
        editor.putString(KEY_TOKEN, token);
        editor.apply();
    }

    /**
     * String getters return an empty string when the key is absent. The referral code and starting
     * price return null instead.
     */
    public String getToken() {
        return sharedPreferences.getString(KEY_TOKEN, "");
    }

    public void setPhone(String phone) {
        editor.putString(KEY_PHONE, phone);
        editor.apply();
    }

    public String getPhone() {
        return sharedPreferences.getString(KEY_PHONE, "");
    }

    public void setRole(String role) {
        editor.putString(KEY_ROLE, role);
        editor.apply();
    }

    public String getRole() {
        return sharedPreferences.getString(KEY_ROLE, "");
    }

    public void setEntreprise(String entreprise) {
        editor.putString(KEY_ENTREPRISE, entreprise);
        editor.apply();
    }

    public String getEntreprise() {
        return sharedPreferences.getString(KEY_ENTREPRISE, "");
    }

    public void setName(String name) {
        editor.putString(KEY_NAME, name);
        editor.apply();
    }

    public String getName() {
        return sharedPreferences.getString(KEY_NAME, "");
    }

    public void setPrenom(String prenom) {
        editor.putString(KEY_PRENOM, prenom);
        editor.apply();
    }

    public String getPrenom() {
        return sharedPreferences.getString(KEY_PRENOM, "");
    }

    /**
     * Stored as a long. Any fraction must be dropped by the caller, while WalletEntity keeps the
     * caution as a double.
     */
    public void setCurrentCaution(long current_caution) {
        editor.putLong(KEY_CURRENT_CAUTION, current_caution);
        editor.apply();
    }

    /**
     * Returns 0 when nothing is saved. This key must be read with getLong, because reading it with
     * getString throws ClassCastException.
     */
    public long getCurrentCaution() {
        return sharedPreferences.getLong(KEY_CURRENT_CAUTION, 0);
    }


    // --- Referral Code ---

    /**
     * Saves the referral code to SharedPreferences.
     *
     * @param code The referral code string.
     */
    public void setReferralCode(String code) {
        editor.putString(KEY_REFERRAL_CODE, code);
        editor.apply();
    }

    /**
     * Retrieves the saved referral code.
     *
     * @return The referral code, or null if it has not been saved.
     */
    public String getReferralCode() {
        // Retrieve the code, returning null by default if it doesn't exist
        return sharedPreferences.getString(KEY_REFERRAL_CODE, null);
    }

    public String getStartingPrice() {
        // Retrieve the starting price, returning null by default if it doesn't exist
        return sharedPreferences.getString(KEY_STARTING_PRICE, null);
    }

    /**
     * Stored as text, not a number. getStartingPrice returns null until this has been called once.
     */
    public void setStartingPrice(String starting_price) {
        editor.putString(KEY_STARTING_PRICE, starting_price);
        editor.apply(); // Use apply() for asynchronous writing
    }

    // --- Photo de profil ---
    public void setProfilePhotoUrl(String url) {
        editor.putString(KEY_PROFILE_PHOTO_URL, url);
        editor.apply();
    }

    public String getProfilePhotoUrl() {
        // Retourne une chaîne vide si aucune URL n'est trouvée
        return sharedPreferences.getString(KEY_PROFILE_PHOTO_URL, "");
    }
}
