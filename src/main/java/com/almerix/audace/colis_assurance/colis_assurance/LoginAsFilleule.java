/*
 * Signs a filleul in with a phone number and password. On a click, the input is validated and a
 * Firebase Cloud Messaging token is fetched. The phone, password and token are then sent with
 * Apis.login. On a successful response, the JSON body is parsed on the UI thread, and the phone,
 * token, company name, caution and a role derived from premium_state are stored in
 * SharedPreferencesHelper. MainActivity is then opened as the only remaining activity. init must
 * run before listener, since the click handler reads the fields init assigns.
 */
package com.almerix.audace.colis_assurance.colis_assurance;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.almerix.audace.colis_assurance.colis_assurance.Apis.Apis;
import com.almerix.audace.colis_assurance.colis_assurance.Utils.DialogUtils;
import com.almerix.audace.colis_assurance.colis_assurance.Utils.ProgressDialog;
import com.almerix.audace.colis_assurance.colis_assurance.backend.BackendCallBack;
import com.almerix.audace.colis_assurance.colis_assurance.helpers.SharedPreferencesHelper;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

public class LoginAsFilleule extends AppCompatActivity {

    private TextInputEditText phoneInput, password;
    Button loginButtonAsFilleule;
    private SharedPreferencesHelper CurrentUser;

    TextInputLayout phoneInputLayout, layout_password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_as_filleule);

        init();
        listener();
    }

    private void listener() {

        loginButtonAsFilleule.setOnClickListener(view -> {
            String phone = phoneInput.getText().toString();
            String pass = password.getText().toString();
            // The && short-circuits, so when the phone check fails the password is not checked and
            // its error is not shown on that click.
            if ( isValidPhoneNumber(phone) && isValidPassword(pass)) {

                // The login request starts only after an FCM token is obtained. If fetching the
                // token fails, an error is shown and no login is sent.
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        // A failed token fetch logs the exception and shows a dialog; the return
                        // keeps proceedWithLogin from running without a token.
                        Log.w("TAG", "Récupération du token FCM échouée", task.getException());
                        DialogUtils.showErrorDialog(LoginAsFilleule.this, "Connexion impossible. Veuillez réessayer");
                        return;
                    }


                    String fcmToken = task.getResult();
                    Log.d("TAG", "Token FCM: " + fcmToken);


                    // The phone and password passed here are the values captured when the button
                    // was clicked, not re-read after the token arrives.
                    proceedWithLogin(phone, pass, fcmToken);
                });

            }
        });
    }

    private void proceedWithLogin(String phone, String pass, String fcmToken) {

        System.out.println("PhoneNumber: " + phone);
        System.out.println("Password: ****");

        // The loading dialog is hidden in both onSuccess and onFailure.
        ProgressDialog.showLoading(LoginAsFilleule.this);



        Apis.login(phone, pass, fcmToken, new BackendCallBack() {
            @Override
            public void onSuccess(int responseCode, String responseBody) {

                try {
                    System.out.println("responseCode " + responseCode);
                    System.out.println("responseBody " + responseBody);

                    // All JSON parsing, preference writes, dialogs and navigation are posted to
                    // the UI thread through runOnUiThread.
                    runOnUiThread(() -> {
                        try {

                            JSONObject response = new JSONObject(responseBody);
                            // getBoolean and getString throw when "success" or "message" is
                            // missing, which lands in the catch below and shows the generic
                            // processing error.
                            boolean status = response.getBoolean("success");
                            String message = response.getString("message");

                            if(status == true ) {
                                JSONObject data = response.getJSONObject("data");
                                String token = data.getString("token");

                                JSONObject userData = data.getJSONObject("user");
                                // premium_state and tel are read with getInt and getString, so a
                                // user object lacking either aborts the login into the catch
                                // below.
                                int premium_state = userData.getInt("premium_state");

                                System.out.println("premium_state: " + premium_state);

                                System.out.println("userData: " + userData.toString());
                                System.out.println("userDataCompany: " + userData.optString("companyName"));

                                CurrentUser.setPhone(userData.getString("tel"));
                                CurrentUser.setToken(token);
                                // optString yields an empty string and optInt yields 0 when
                                // companyName or current_caution is absent, so these fields never
                                // abort the login.
                                CurrentUser.setEntreprise(userData.optString("companyName"));
                                CurrentUser.setCurrentCaution(userData.optInt("current_caution", 0));

                                // Maps premium_state to the role string MainActivity reads: for
                                // example 4 stores "ecommercant", which makes MainActivity open
                                // the comptabilité page first. A value outside 1 to 5 writes no
                                // role, so any previously stored role stays.
                                if (premium_state == 1) {
                                    CurrentUser.setRole("ordinaire");
                                } else if(premium_state == 2) {
                                    CurrentUser.setRole("livreur_filleule");
                                }else if(premium_state == 3) {
                                    CurrentUser.setRole("super");
                                }else if(premium_state == 4) {
                                    CurrentUser.setRole("ecommercant");
                                }else if(premium_state == 5) {
                                    CurrentUser.setRole("ecommercantFilleule");
                                }

                                // With an empty token the user stays on this screen and no message
                                // is shown.
                                if(!token.isEmpty()){

                                    startActivity(new Intent(LoginAsFilleule.this, MainActivity.class));
                                    finish();
                                    // finishAffinity also closes every activity below this one in
                                    // the task, so Back from MainActivity cannot return to the
                                    // login screens.
                                    finishAffinity();
                                }
                            }else {
                                DialogUtils.showErrorDialog(LoginAsFilleule.this, message);
                            }


                        } catch (Exception e) {
                            DialogUtils.showErrorDialog(LoginAsFilleule.this, "Erreur de traitement.");
                        }
                    });

                } catch (Exception e) {
                }

                // This runs right after the parsing work is posted, not after it completes on the
                // UI thread.
                ProgressDialog.hideLoading();
            }

            @Override
            public void onFailure(String errorMessage) {

                // A transport failure only logs the message and hides the loading dialog; no
                // dialog is shown to the user.
                System.out.println("ERROR: " + errorMessage);
                ProgressDialog.hideLoading();

            }
        });

    }


    private void init() {

        loginButtonAsFilleule = findViewById(R.id.loginButtonAsFilleule);
        phoneInput = findViewById(R.id.phone_input);
        phoneInputLayout = findViewById(R.id.phone_input_layout);
        password = findViewById(R.id.password);
        layout_password = findViewById(R.id.layout_password);
        CurrentUser = new SharedPreferencesHelper(this);
    }

    private boolean isValidPassword(String password) {

        boolean valid = true;

        if (password == null) {
            layout_password.setError("Le mot de passe est réquis");
            valid = false;
        }

        // trim makes a whitespace-only password such as "   " count as empty.
        if (password.trim().isEmpty()) {
            layout_password.setError("Le mot de passe est réquis");
            valid = false;
        }

        return valid;

    }

    /**
     * A number passes only when it is exactly 8 characters, starts with 5, 6, 7 or 0, and is not
     * one digit repeated: "70123456" passes, "81234567" fails on the first character, and
     * "00000000" fails the repetition check.
     */
    private boolean isValidPhoneNumber(String phoneNumberWithoutSpaces) {
        // Vérifier si le numéro n'est pas vide

        if (phoneNumberWithoutSpaces.isEmpty()) {
            phoneInputLayout.setError("Le numéro de téléphone est requis");
            return false;
        }

        // Vérifier la longueur (doit être exactement 8 chiffres)
        if (phoneNumberWithoutSpaces.length() != 8) {
            phoneInputLayout.setError("Votre numéro de téléphone est incorrect");
            return false;
        }

        // Vérifier que le numéro commence par 5, 6, 7 ou 0
        char firstDigit = phoneNumberWithoutSpaces.charAt(0);

        if (!(firstDigit == '5' || firstDigit == '6' || firstDigit == '7'|| firstDigit == '0')) {
            phoneInputLayout.setError("Votre numéro de téléphone est incorrect");
            return false;
        }


        // Vérifier qu'il ne s'agit pas d'un numéro avec tous les chiffres répétés (comme 22222222)
        String repeatingPattern = "(\\d)\\1{7}"; // Cela vérifie si un chiffre est répété 8 fois
        // String.matches must consume the whole string, so the pattern only rejects numbers made
        // entirely of one digit, not numbers that merely contain a run of repeats.
        if (phoneNumberWithoutSpaces.matches(repeatingPattern)) {
            phoneInputLayout.setError("Ce numéro de téléphone n'est pas valide");
            return false;
        }

        // Si toutes les vérifications sont passées, effacer les erreurs
        phoneInputLayout.setError(null);
        // Disabling the error, besides clearing its text, also removes the space the error line
        // takes under the field.
        phoneInputLayout.setErrorEnabled(false);
        return true;
    }


}
