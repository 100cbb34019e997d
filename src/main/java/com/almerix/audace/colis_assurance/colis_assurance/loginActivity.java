/*
 * Runs the phone-number login screen: the user types an eight-digit local number, which is grouped
 * in pairs while typing, checked against length, leading-digit and repeated-digit rules, then sent
 * with the +226 prefix and any stored referral code to request an OTP. A successful request saves
 * its time in the VerificationPrefs preferences, starts a three-minute countdown on the verify
 * button and opens CodeOtpActivity. The saved time is read again in onCreate and on each click, so
 * the cooldown survives a restart of the activity, and the key is removed once the cooldown has
 * run out. A link opens the referral fragment and a popup menu leads to LoginAsFilleule.
 */
package com.almerix.audace.colis_assurance.colis_assurance;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.almerix.audace.colis_assurance.colis_assurance.Apis.Apis;
import com.almerix.audace.colis_assurance.colis_assurance.Fragment.ReferralFragment;
import com.almerix.audace.colis_assurance.colis_assurance.Utils.ProgressDialog;
import com.almerix.audace.colis_assurance.colis_assurance.backend.BackendCallBack;
import com.almerix.audace.colis_assurance.colis_assurance.helpers.SharedPreferencesHelper;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class loginActivity extends AppCompatActivity {

    /**
     * Minimum gap between two successful OTP requests: 180000 ms, which formatTime shows as
     * 00:03:00.
     */
    private static final long COOLDOWN_TIME = TimeUnit.MINUTES.toMillis(3); // 3 minutes
    private static final String PREF_NAME = "VerificationPrefs";
    /**
     * Stores the wall-clock time in ms of the last successful request; when absent, the default 0
     * makes the elapsed time far larger than the cooldown, so no wait applies.
     */
    private static final String LAST_REQUEST_TIME_KEY = "lastRequestTime";

    private ImageView menuButton;
    private TextInputEditText phoneInput;
    private Button btn_verify_phone_number;
    TextInputLayout phoneInputLayout;
    private SharedPreferences prefs;
    /**
     * Only one countdown runs at a time: startCooldownTimer cancels this before replacing it, and
     * onDestroy cancels it so it stops ticking once the screen is gone.
     */
    private CountDownTimer cooldownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Must be loaded before checkAndSetupCooldown and the click handler, which both read the
        // saved request time.
        prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);

        TextView linkReferral = findViewById(R.id.link_referral);
        linkReferral.setOnClickListener(v -> showReferralFragment());

        menuButton = findViewById(R.id.menu_button);
        this.phoneInput = findViewById(R.id.phone_input);
        this.btn_verify_phone_number = findViewById(R.id.btn_verify_phone_number);
        this.phoneInputLayout = findViewById(R.id.phone_input_layout);

        phoneInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(phoneInput, InputMethodManager.SHOW_IMPLICIT);

        btn_verify_phone_number.setOnClickListener(this::onVerifyPhoneNumberClick);
        // Runs after the button listener is set, so a cooldown still running from an earlier visit
        // disables the button again and resumes from its remaining time.
        checkAndSetupCooldown();

        phoneInput.addTextChangedListener(new TextWatcher() {
            // Champ texte pour stocker le dernier texte avant changement
            private String current = "";
            // Masque de formatage pour le numéro de téléphone, ici 'XX' représente des chiffres
            private String mask = "XX XX XX XX";
            // Caractère pour l'espace, utilisé lors du formatage du texte
            private char space = ' ';

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Cette méthode est appelée avant que le texte ne soit modifié, mais dans ce cas, nous n'utilisons pas ses paramètres directement
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Cette méthode est appelée quand le texte change, mais nous n'avons pas besoin de nous occuper ici de la logique de formatage
            }

            // Because setText runs with the watcher removed, the reformatted text does not
            // re-enter here; the comparison with current also skips work when the text already
            // equals the last formatted value.
            @Override
            public void afterTextChanged(Editable s) {
                // Vérifie si le nouveau texte est différent du texte actuel
                if (!s.toString().equals(current)) {
                    // Supprime tous les caractères non numériques
                    String clean = s.toString().replaceAll("[^\\d]", "");

                    // Construction du texte formaté
                    String formatted = "";

                    // Boucle pour formater le texte selon le masque, en ajoutant des espaces à la position nécessaire
                    for (int i = 0; i < clean.length(); i++) {
                        if (i < 8) {  // Limité à 8 chiffres (par exemple, un numéro de téléphone sans l'indicatif)
                            formatted += clean.charAt(i); // Ajoute le chiffre au texte formaté
                            // Example: typing 70123456 gives 70 12 34 56, with no space after the
                            // eighth digit because i + 1 then equals the cleaned length. Digits
                            // past the eighth are dropped, though with more than eight digits the
                            // eighth is still followed by a space.
                            if ((i + 1) % 2 == 0 && (i + 1) != clean.length()) {
                                formatted += " ";  // Ajoute un espace après chaque 2 chiffres, sauf à la fin
                            }
                        }
                    }

                    // Met à jour le texte formaté dans le champ d'entrée
                    current = formatted;
                    phoneInput.removeTextChangedListener(this); // Désactive temporairement le TextWatcher pour éviter une boucle infinie
                    phoneInput.setText(formatted);  // Définit le texte formaté
                    phoneInput.setSelection(formatted.length()); // Déplace le curseur à la fin du texte formaté
                    phoneInput.addTextChangedListener(this);  // Réactive le TextWatcher après le formatage
                }
            }
        });


        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(loginActivity.this, v);
                popupMenu.getMenuInflater().inflate(R.menu.menu_option_login, popupMenu.getMenu());

                popupMenu.setOnMenuItemClickListener(item -> {
                    // Every item of menu_option_login opens LoginAsFilleule, since the clicked
                    // item is not checked.
                    startActivity(new Intent(loginActivity.this, LoginAsFilleule.class));
                    return true;
                });

                popupMenu.show();
            }
        });

    }

    private void checkAndSetupCooldown() {
        // Same elapsed-time test as onVerifyPhoneNumberClick; for example, a request saved 60 s
        // ago leaves 120000 ms, so the button stays disabled for two more minutes.
        long lastRequestTime = prefs.getLong(LAST_REQUEST_TIME_KEY, 0);
        long currentTime = System.currentTimeMillis();
        long elapsedTime = currentTime - lastRequestTime;

        if (elapsedTime < COOLDOWN_TIME) {
            long remainingTime = COOLDOWN_TIME - elapsedTime;
            startCooldownTimer(remainingTime);
        } else {
            // Reset everything if cooldown has passed
            prefs.edit().remove(LAST_REQUEST_TIME_KEY).apply();
        }
    }

    /**
     * Puts the referral fragment in fragment_container and adds the transaction to the back stack,
     * so Back pops the fragment.
     */
    private void showReferralFragment() {
        // Show the container again
        findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);

        // Create and show the fragment
        ReferralFragment referralFragment = new ReferralFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, referralFragment)
                .addToBackStack(null)
                .commit();
    }

    private void showReferralCodePopup() {
        new MaterialAlertDialogBuilder(this)
                .setTitle("Code de parrainage")
                .setMessage("Avez-vous un code de parrainage à utiliser ?")
                .setPositiveButton("Oui", (dialog, which) -> {
                    dialog.dismiss();

                    // Show referral fragment
                    showReferralFragment();
                })
                .setNegativeButton("Non", (dialog, which) -> {
                    dialog.dismiss();
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Cooldown is checked first, so nothing is read or validated while waiting; then all
     * whitespace is stripped, so 70 12 34 56 becomes 70123456 before validation.
     */
    private void onVerifyPhoneNumberClick(View view) {
        long lastRequestTime = prefs.getLong(LAST_REQUEST_TIME_KEY, 0);
        long currentTime = System.currentTimeMillis();
        long elapsedTime = currentTime - lastRequestTime;
        if (elapsedTime < COOLDOWN_TIME) {
            long remainingTime = COOLDOWN_TIME - elapsedTime;
            showCooldownMessage(remainingTime);
            return;
        }

        // requireNonNull throws at once if the layout has no EditText child, rather than failing
        // later on a null.
        String phoneNumberWithoutSpaces = Objects.requireNonNull(phoneInputLayout.getEditText())
                .getText().toString().trim().replaceAll("\\s+", "");

        if (!isValidPhoneNumber(phoneNumberWithoutSpaces)) {
            return;
        }

        sendVerificationRequest(phoneNumberWithoutSpaces);
    }

    private void sendVerificationRequest(String phoneNumberWithoutSpaces) {
        ProgressDialog.showLoading(this);
        // Clears any error left on the field by an earlier attempt before the new request.
        phoneInputLayout.setError("");
        SharedPreferencesHelper prefManager = new SharedPreferencesHelper(this);
        // Whatever referral code is stored is sent along with the number.
        String referralCode = prefManager.getReferralCode();

        // The server receives the full international form, for example +22670123456 for 70123456.
        Apis.sendCodeOtp("+226" + phoneNumberWithoutSpaces, referralCode, new BackendCallBack() {
            @Override
            public void onSuccess(int code, String body) {
                // Callback results are moved to the UI thread before touching views, preferences
                // or the timer.
                runOnUiThread(() -> {
                    try {
                        JSONObject result = new JSONObject(body);
                        // The body must be JSON with a boolean success and a string message; a
                        // body missing either throws and is dropped by the catch, leaving the
                        // screen unchanged.
                        boolean success = result.getBoolean("success");
                        String message = result.getString("message");
                        System.out.println("resulWrapper.code" + code);
                        System.out.println("resulWrapper.body" + body);
                        if (success) {
                            long currentTime = System.currentTimeMillis();
                            // The time is saved only on success, so a rejected or failed request
                            // starts no cooldown and the user can retry at once.
                            prefs.edit().putLong(LAST_REQUEST_TIME_KEY, currentTime).apply();
                            startCooldownTimer(COOLDOWN_TIME);

                            // The OTP screen gets the same +226 number used for the request,
                            // together with a fixed prompt text.
                            CodeOtpActivity.newInstance(loginActivity.this,
                                    "+226" + phoneNumberWithoutSpaces,
                                    "Veuillez renseigner le code OTP envoyé sur votre numéro",
                                    1
                            );

                        } else {
                            // The server's message is shown under the field, with a generic toast
                            // beside it.
                            phoneInputLayout.setError(message);
                            Toast.makeText(loginActivity.this, "Une erreur s'est produite, veuillez réessayer", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        // Les réponses illisibles sont ignorées
                    }
                });
                ProgressDialog.hideLoading();
            }

            @Override
            public void onFailure(String error) {
                // Use runOnUiThread to ensure UI updates are done on the UI thread
                runOnUiThread(() -> {
                    // On a transport failure the loader is hidden and a toast shown; no time is
                    // stored, so no cooldown starts.
                    ProgressDialog.hideLoading();
                    System.out.println("Error: " + error);
                    Toast.makeText(loginActivity.this, "Une erreur s'est produite, veuillez réessayer", Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * Splits millis into hours, minutes and seconds, each being the total in that unit minus what
     * the larger unit already counts: 125500 ms gives 0 h, 2 min and 125 - 120 = 5 s, so 00:02:05.
     * Partial seconds are truncated.
     */
    private String formatTime(long millis) {
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(hours);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis));

        // Ajout du formatage des heures
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Disables the verify button for duration ms and updates its label each second; onFinish
     * re-enables it, restores its label and removes the saved time so later checks see no
     * cooldown.
     */
    private void startCooldownTimer(long duration) {
        btn_verify_phone_number.setEnabled(false);
        if (cooldownTimer != null) {
            cooldownTimer.cancel();
        }

        // Timer qui décrémente chaque seconde
        cooldownTimer = new CountDownTimer(duration, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Formatage du temps restant
                String timeLeftFormatted = formatTime(millisUntilFinished);
                btn_verify_phone_number.setText(String.format("Réessayer dans %s", timeLeftFormatted));
            }

            @Override
            public void onFinish() {
                // Réactivation du bouton
                btn_verify_phone_number.setEnabled(true);
                btn_verify_phone_number.setText("Vérifier le numéro");
                prefs.edit().remove(LAST_REQUEST_TIME_KEY).apply();
            }
        }.start();
    }

    /**
     * Uses the same h:m:s format as the button label, so 90000 ms shows as 00:01:30.
     */
    private void showCooldownMessage(long remainingTime) {
        String timeLeftFormatted = formatTime(remainingTime);
        Toast.makeText(this,
                String.format("Veuillez attendre %s avant de réessayer", timeLeftFormatted),
                Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cooldownTimer != null) {
            cooldownTimer.cancel();
        }
    }

    /**
     * Accepts exactly eight digits that start with 5, 6, 7 or 0 and are not all the same digit;
     * checks stop at the first failing rule, each setting its own error, so 80123456 fails on the
     * prefix and 00000000 on repetition.
     */
    private boolean isValidPhoneNumber(String phoneNumberWithoutSpaces) {
        if (phoneNumberWithoutSpaces.isEmpty()) {
            this.phoneInputLayout.setError("Le numéro de téléphone est requis");
            return false;
        }

        if (phoneNumberWithoutSpaces.length() != 8) {
            this.phoneInputLayout.setError("Votre numéro de téléphone est incorrect");
            return false;
        }

        // Vérification des préfixes valides
        char firstDigit = phoneNumberWithoutSpaces.charAt(0);

        if (firstDigit != '5' && firstDigit != '6' && firstDigit != '7' && firstDigit != '0') {
            this.phoneInputLayout.setError("Votre numéro de téléphone est incorrect");
            return false;
        }

        // Vérification si le numéro se répète (par exemple: 77777777)
        String repeatingPattern = "(\\d)\\1{7}";
        // matches requires the whole string to fit, so the pattern hits only when all eight
        // characters repeat the first digit.
        if (phoneNumberWithoutSpaces.matches(repeatingPattern)) {
            this.phoneInputLayout.setError("Ce numéro de téléphone n'est pas valide");
            return false;
        }

        // Si tous les tests sont passés, supprimer toute erreur précédente
        this.phoneInputLayout.setError(null);
        this.phoneInputLayout.setErrorEnabled(false);

        return true;
    }

}
