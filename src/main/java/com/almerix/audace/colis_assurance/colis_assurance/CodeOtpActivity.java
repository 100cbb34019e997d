/*
 * Shows a six-box OTP entry screen, sends the typed code to the backend for verification and, on
 * success, updates stored user or delivery state before opening MainActivity. onCreate binds the
 * views, wires the click handlers, opens the OtpPrefs store, asks for location and starts or
 * resumes a resend countdown whose end time is kept in SharedPreferences, so reopening the screen
 * continues the same countdown. The verify click joins the six boxes, checks the length and calls
 * Apis.checkOtpCode with the phone number, the last known coordinates, the screen code, the
 * delivery id, the stored token and, for screen code 1 only, the stored referral code. The
 * callback moves to the UI thread and branches on the HTTP code: 200 applies the per-screen-code
 * effects, 405 shows a disabled-account dialog that clears the user and returns to
 * WelcomeActivity, and other codes show the server message. Callers start it through newInstance,
 * which puts the extras that onCreate reads.
 */
package com.almerix.audace.colis_assurance.colis_assurance;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.almerix.audace.colis_assurance.colis_assurance.Apis.Apis;
import com.almerix.audace.colis_assurance.colis_assurance.Utils.DialogUtils;
import com.almerix.audace.colis_assurance.colis_assurance.Utils.GenericTextWatcher;
import com.almerix.audace.colis_assurance.colis_assurance.Utils.ProgressDialog;
import com.almerix.audace.colis_assurance.colis_assurance.backend.BackendCallBack;
import com.almerix.audace.colis_assurance.colis_assurance.helpers.SharedPreferencesHelper;
import com.almerix.audace.colis_assurance.colis_assurance.helpers.TimerPreferencesManager;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.button.MaterialButton;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class CodeOtpActivity extends AppCompatActivity {

    /**
     * Intent extra keys for the header and body text; both newInstance variants put only the
     * description, so the title keeps its layout value unless a caller adds it directly.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_DESCRIPTION = "description";

    /**
     * Full countdown length in milliseconds: one minute, so 60000.
     */
    private static final long TIMER_DURATION = TimeUnit.MINUTES.toMillis(1);
    /**
     * Extra key for the delivery id; when it is absent, livraisonId keeps Java's default of 0.
     */
    private static final String ARG_LIVRAISON_ID = "livraisonId";

    /**
     * Private store holding only the countdown's absolute end time, in epoch milliseconds, under
     * TIMER_END_TIME_KEY.
     */
    private SharedPreferences prefs;
    private static final String PREF_NAME = "OtpPrefs";
    private static final String TIMER_END_TIME_KEY = "timer_end_time";

    TextView timerTextView;
    TextView contactTextView;
    TextView error;

    MaterialButton btn_verify_phone_number;

    /**
     * At most one countdown is kept: startTimer cancels the previous one before replacing it, and
     * onDestroy cancels it.
     */
    private CountDownTimer countDownTimer;
    public static final String PHONE_NUMBER = "phone_number";
    public static final String CODE = "code";

    /**
     * User store that supplies the token and referral code for the request and is written on a
     * successful screen-code-1 verification.
     */
    SharedPreferencesHelper CurrentUser;

    String phoneNumber;

    EditText otp_textbox_one;

    EditText otp_textbox_two;

    EditText otp_textbox_three;

    EditText otp_textbox_four;

    EditText otp_textbox_five;

    EditText otp_textbox_six;

    /**
     * Selects the flow: 1 stores the returned profile and sends the referral code, 2 initializes
     * the delivery timer, 3 stops it and re-requests location on each click. If the CODE extra is
     * absent the field stays 0, which matches none of these branches.
     */
    int codeEcran;

    int livraisonId;

    /**
     * Ordered boxes; the OTP is built by reading them in this order, so index 0 is the first
     * digit.
     */
    EditText[] edit;

    private FusedLocationProviderClient fusedLocationClient;
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1000;
    /**
     * Both coordinates start at 0.0 and change only when getLastLocation returns a non-null fix,
     * so a verification sent before that sends 0.0, 0.0.
     */
    private double longitude = 0.0;
    private double latitude = 0.0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code_otp);
        // init must run before listener, because listener sets handlers on the button and contact
        // views that init looks up.
        init();
        listener();
        // prefs must be assigned before startOrResumeTimer reads the stored end time below.
        prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        CurrentUser = new SharedPreferencesHelper(this);

        // Initialiser le client de localisation fusionné
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        
        // Vérifier et demander les permissions de localisation
        checkLocationPermission();

        // Runs after init so timerTextView and contactTextView exist when the countdown updates or
        // finishes.
        startOrResumeTimer();

        Intent  intent = getIntent();

        if (intent.hasExtra(ARG_TITLE)) {
            String title = intent.getStringExtra(ARG_TITLE);
            TextView titleView = findViewById(R.id.title);
            titleView.setText(title);
        }

        if (intent.hasExtra(ARG_DESCRIPTION)) {
            String description = intent.getStringExtra(ARG_DESCRIPTION);
            TextView contentView = findViewById(R.id.content);
            contentView.setText(description);
        }

        if (intent.hasExtra(PHONE_NUMBER)) {
            phoneNumber = intent.getStringExtra(PHONE_NUMBER);
        }

        if (intent.hasExtra(CODE)) {
            // The default of 1 applies only if the extra exists but is not an int; hasExtra
            // already rules out the missing case.
            codeEcran = intent.getIntExtra(CODE, 1);
        }

        if (intent.hasExtra(ARG_LIVRAISON_ID)) {
            livraisonId = intent.getIntExtra(ARG_LIVRAISON_ID, 0);
        }

        // The boxes are bound after listener has run, which works because the click lambda reads
        // edit only when the button is pressed.
        otp_textbox_one = findViewById(R.id.otp_edit_box1);
        otp_textbox_two = findViewById(R.id.otp_edit_box2);
        otp_textbox_three = findViewById(R.id.otp_edit_box3);
        otp_textbox_four = findViewById(R.id.otp_edit_box4);
        otp_textbox_five = findViewById(R.id.otp_edit_box5);
        otp_textbox_six = findViewById(R.id.otp_edit_box6);

        otp_textbox_one.requestFocus();

        // Afficher le clavier
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focuses the first box and asks for the soft keyboard; SHOW_IMPLICIT is a request the
        // system may ignore.
        imm.showSoftInput(otp_textbox_one, InputMethodManager.SHOW_IMPLICIT);

        // This order defines the digit order used when the verify click concatenates the boxes.
        edit = new EditText[]{otp_textbox_one , otp_textbox_two , otp_textbox_three , otp_textbox_four , otp_textbox_five , otp_textbox_six};

        // Each box gets its own watcher built with that box and the whole ordered array.
        otp_textbox_one.addTextChangedListener(new GenericTextWatcher(otp_textbox_one,edit));
        otp_textbox_two.addTextChangedListener(new GenericTextWatcher(otp_textbox_two,edit));
        otp_textbox_three.addTextChangedListener(new GenericTextWatcher(otp_textbox_three,edit));
        otp_textbox_four.addTextChangedListener(new GenericTextWatcher(otp_textbox_four,edit));
        otp_textbox_five.addTextChangedListener(new GenericTextWatcher(otp_textbox_five,edit));
        otp_textbox_six.addTextChangedListener(new GenericTextWatcher(otp_textbox_six,edit));

    }

    private void listener(){
        // Verify handler: validate locally, then call the backend and handle its reply on the UI
        // thread.
        btn_verify_phone_number.setOnClickListener(v-> {

            // Location lookup is asynchronous, so coordinates found by this request may arrive
            // after the call below has already sent the current values.
            if (codeEcran == 3) {
                // Vérifier et demander les permissions de localisation
                checkLocationPermission();
            }

            System.out.println("Iam clicker inside");

            // Concatenates the six boxes; if any box holds more or fewer than one character, the
            // length is no longer 6 and isValidOtp rejects it.
            String otp = edit[0].getText().toString() + edit[1].getText().toString() + edit[2].getText().toString() +
                    edit[3].getText().toString() + edit[4].getText().toString() + edit[5].getText().toString();

            // isValidOtp shows its own error text, so an invalid code just ends the click with no
            // request.
            if (isValidOtp(otp)) {

                error.setVisibility(View.GONE);

                // The loading dialog shown here is hidden in both onSuccess and onFailure.
                ProgressDialog.showLoading(this);

                // Le code de parrainage n'est envoyé que pour l'écran 1
                String referralCode = null;
                // Only screen code 1 reads the stored referral code; for 2 and 3 null is sent.
                if(codeEcran == 1 ){
                    referralCode  = CurrentUser.getReferralCode();
                }

                Log.d("DEBUG_OTP", "phoneNumber: " + phoneNumber);
                Log.d("DEBUG_OTP", "otpCode length: " + otp.length());
                Log.d("DEBUG_OTP", "referralCode: " + referralCode);

                // Effectively final copy so the callback lambdas can read it and clear the stored
                // code afterwards.
                String finalReferralCode = referralCode;
                // The token argument is null when the store has no token, and the stored token
                // otherwise.
                Apis.checkOtpCode(phoneNumber,longitude,latitude,otp,codeEcran,livraisonId, CurrentUser != null && CurrentUser.getToken() != null ? CurrentUser.getToken() : null, finalReferralCode, new BackendCallBack() {
                    // Every branch below runs inside runOnUiThread because it touches views and
                    // shows toasts or dialogs.
                    @Override
                    public void onSuccess(int code, String data) {

                        System.out.println("ResponseBody" + maskToken(data));
                        System.out.println("ResponseBody" + code);
                        System.out.println("dataOTP length: " + otp.length());

                        runOnUiThread(() -> {
                            ProgressDialog.hideLoading();
                            // 200 means verified; anything thrown while parsing or storing is
                            // caught below and shown as a toast, leaving the user on this screen.
                            if (code == 200) {
                                try {
                                    if (codeEcran == 1) {
                                        // Only screen code 1 parses the body; for 2 and 3 a 200
                                        // reply needs no particular content.
                                        JSONObject jsonResponse = new JSONObject(data);

                                        // A missing token field stores an empty string rather than
                                        // leaving the previous token.
                                        CurrentUser.setToken(jsonResponse.has("token") ? jsonResponse.getString("token") : "");
                                        CurrentUser.setPhone(phoneNumber);
                                        CurrentUser.setName(jsonResponse.optString("name"));
                                        CurrentUser.setPrenom(jsonResponse.optString("lastName"));
                                        CurrentUser.setEntreprise(jsonResponse.optString("companyName"));
                                        // Missing numeric fields fall back to 0; starting_price is
                                        // stored as the text of a double, so 1500 becomes
                                        // "1500.0".
                                        CurrentUser.setCurrentCaution(jsonResponse.optInt("current_caution", 0));
                                        CurrentUser.setStartingPrice(String.valueOf(jsonResponse.optDouble("starting_price", 0.0)));
                                        CurrentUser.setProfilePhotoUrl(jsonResponse.optString("profile_picture_url"));

                                        // Afficher les informations récuperees dans les logs
                                        Log.d("CodeOtpActivity", "Réponse JSON de l'API: " + maskToken(data));
                                        // Logs only whether a token was present, with "***" in
                                        // place of its value.
                                        Log.d("CodeOtpActivity", "Token récupéré: " + (jsonResponse.has("token") ? "***" : "null"));
                                        Log.d("CodeOtpActivity", "Nom de l'API: " + jsonResponse.optString("name"));
                                        Log.d("CodeOtpActivity", "Prénom de l'API: " + jsonResponse.optString("lastName"));
                                        Log.d("CodeOtpActivity", "Entreprise de l'API: " + jsonResponse.optString("companyName"));
                                        Log.d("CodeOtpActivity", "Caution de l'API: " + jsonResponse.optInt("current_caution", 0));
                                        Log.d("CodeOtpActivity", "Prix de départ de l'API: " + jsonResponse.optDouble("starting_price", 0.0));
                                        Log.d("CodeOtpActivity", "Photo de profil de l'API: " + jsonResponse.optString("profile_picture_url"));


                                        System.out.println("Token" + (jsonResponse.optString("token").isEmpty() ? "" : " ***"));
                                        // Maps premium_state to a role string: 1 ordinaire, 2
                                        // livreur_filleule, 3 super, 4 ecommercant, 5
                                        // ecommercantFilleule; a missing or other value also gives
                                        // ordinaire.
                                        switch (jsonResponse.optInt("premium_state", 0)) {
                                            case 1:
                                                CurrentUser.setRole("ordinaire");
                                                break;
                                            case 2:
                                                CurrentUser.setRole("livreur_filleule");
                                                break;
                                            case 3:
                                                CurrentUser.setRole("super");
                                                break;
                                            case 4:
                                                CurrentUser.setRole("ecommercant");
                                                break;
                                            case 5:
                                                CurrentUser.setRole("ecommercantFilleule");
                                                break;
                                            default:
                                                CurrentUser.setRole("ordinaire");
                                                break;
                                        }
                                    }
                                    // Screen code 2 starts the tracked timer for this delivery id;
                                    // screen code 3 below stops it.
                                    if (codeEcran == 2) {
                                        // Initialiser le timer de la livraison
                                        TimerPreferencesManager timerManager = new TimerPreferencesManager(CodeOtpActivity.this);
                                        timerManager.initializeTimer(livraisonId);
                                   }
                                    if(codeEcran == 3) {
                                        // Arrêter le timer de la livraison
                                        TimerPreferencesManager timerManager = new TimerPreferencesManager(CodeOtpActivity.this);
                                        timerManager.stopTimerForDelivery(livraisonId);
                                    }

                                    //Update referral code (remove it from stored preference)
                                    if( finalReferralCode != null) {
                                        CurrentUser.setReferralCode(null);
                                    }

                                    // Afficher un message de succès
                                    Toast.makeText(CodeOtpActivity.this, "Vérification réussi", Toast.LENGTH_LONG).show();

                                    // finishAffinity also closes the activities beneath this one
                                    // in the task, so Back from MainActivity does not return to
                                    // the OTP flow.
                                    Intent intent = new Intent(CodeOtpActivity.this, MainActivity.class);
                                    startActivity(intent);
                                    finish();
                                    finishAffinity();

                                } catch (Exception e) {
                                    Toast.makeText(CodeOtpActivity.this, "Erreur de traitement: " + e.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            }
                            else if(code==405){
                                CodeOtpActivity.this.runOnUiThread(()->{
                                    String title = "Compte Désactiver";
                                    String message = "Votre compte a été désactiver. Veuillez prendre attache avec le support pour la réactivation de votre compte";
                                    String btnText = "OK";

                                    //Update referral code (remove it from stored preference)
                                    if(finalReferralCode!=null){
                                        CurrentUser.setReferralCode(null);
                                    }

                                    // On OK, clears token, phone, names, role, company and
                                    // caution, then opens WelcomeActivity and closes this task's
                                    // activities.
                                    DialogUtils.showInfoDialog(CodeOtpActivity.this, title, message, btnText, (dialog, which) -> {
                                        // Action lors du clic sur OK

                                        CurrentUser.setToken("");
                                        CurrentUser.setPhone("");
                                        CurrentUser.setName("");
                                        CurrentUser.setPrenom("");
                                        CurrentUser.setRole("");
                                        CurrentUser.setEntreprise("");
                                        CurrentUser.setCurrentCaution(0L);

                                        Intent intent = new Intent(CodeOtpActivity.this, WelcomeActivity.class);
                                        startActivity(intent);

                                        finish();
                                        finishAffinity();

                                    });


                                });

                                //Update referral code (remove it from stored preference)
                                if( finalReferralCode != null) {
                                    CurrentUser.setReferralCode(null);
                                }
                            }
                            else {
                                // Other codes show the server's message field, or "Erreur
                                // inconnue" when it has none; a body that is not a JSON object
                                // gives a connection toast instead.
                                try {
                                    JSONObject jsonResponse = new JSONObject(data);

                                    error.setText(jsonResponse.has("message") ? jsonResponse.getString("message") : "Erreur inconnue");
                                    error.setVisibility(View.VISIBLE);

                                } catch (Exception e) {
                                    Toast.makeText(CodeOtpActivity.this, "Erreur de connexion", Toast.LENGTH_LONG).show();
                                }



                            }
                            //Update referral code (remove it from stored preference)
                            if( finalReferralCode != null) {
                                CurrentUser.setReferralCode(null);
                            }

                        });
                    }

                    // Network-level failure: clears a sent referral code, hides the loading dialog
                    // and shows a generic connection toast.
                    @Override
                    public void onFailure(String error) {

                        CodeOtpActivity.this.runOnUiThread(() -> {

                            if (finalReferralCode != null) {
                                CurrentUser.setReferralCode(null);
                            }
                            ProgressDialog.hideLoading();
                            Toast.makeText(CodeOtpActivity.this,"Erreur de connexion",Toast.LENGTH_LONG).show();
                            System.out.println("ResponseBody.error" + error);
                        });

                    }
                });
            }


        });

        // Contact handler: builds a chat link with the message URL-encoded as its text parameter.
        contactTextView.setOnClickListener(v -> {
            String message = "Bonjour, je vous contacte pour obtenir mon code OTP";
            String url = "https://wa.me/15550100000?text=" + Uri.encode(message);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));

            PackageManager packageManager = getPackageManager();
            try {
                // getPackageInfo throws NameNotFoundException when the package is not installed;
                // then the package is cleared so the system resolves the link to any app that can
                // open it.
                packageManager.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
                intent.setPackage("com.whatsapp"); // Ouvre WhatsApp si installé
            } catch (PackageManager.NameNotFoundException e) {
                intent.setPackage(null); // Sinon, laisse le système choisir l'application
            }

            // ActivityNotFoundException means nothing can open the link; a short toast is shown
            // instead of crashing.
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "Aucune application ne peut ouvrir ce lien", Toast.LENGTH_SHORT).show();
            }
        });
    }

    // Remplace la valeur du token par "***" pour l'affichage dans les logs
    private static String maskToken(String body) {
        // Returns the body reserialized with any token value replaced, so
        // {"token":"abc","name":"x"} logs with token "***"; a body that is not a JSON object, or
        // null, is returned unchanged.
        try {
            JSONObject json = new JSONObject(body);
            if (json.has("token")) {
                json.put("token", "***");
            }
            return json.toString();
        } catch (Exception e) {
            return body;
        }
    }

    /**
     * Starts the screen without a delivery id, so livraisonId stays 0; used where the screen code
     * needs no delivery.
     */
    public static void newInstance(AppCompatActivity activity, String phoneNumber, String content, int code) {
        Intent intent = new Intent(activity, CodeOtpActivity.class);
        intent.putExtra(PHONE_NUMBER, phoneNumber);
        intent.putExtra(CODE, code);
        intent.putExtra(ARG_DESCRIPTION, content);

        activity.startActivity(intent);
    }

    // Variante avec l'ID de livraison
    public static void newInstance(AppCompatActivity activity, String phoneNumber, String content, int code ,int livraisonId ) {
        // Same as the other variant but also passes the delivery id that screen codes 2 and 3 give
        // to TimerPreferencesManager.
        Intent intent = new Intent(activity, CodeOtpActivity.class);
        intent.putExtra(PHONE_NUMBER, phoneNumber);
        intent.putExtra(CODE, code);
        intent.putExtra(ARG_DESCRIPTION, content);
        intent.putExtra(ARG_LIVRAISON_ID, livraisonId);
        activity.startActivity(intent);
    }

    /**
     * Resumes from the stored end time when it lies in the future. Example: stored end 30 seconds
     * ahead gives startTimer(30000); no stored value (0) or an end already past gives a fresh
     * 60000.
     */
    private void startOrResumeTimer() {
        long endTime = prefs.getLong(TIMER_END_TIME_KEY, 0);
        long currentTime = System.currentTimeMillis();

        if (endTime == 0 || endTime < currentTime) {
            // Premier lancement ou timer expiré
            startTimer(TIMER_DURATION);
        } else {
            // Reprendre le timer existant
            long remainingTime = endTime - currentTime;
            // Reached only when the end time equals the current time, leaving 0 ms; the timer then
            // shows zeros and the contact link appears at once.
            if (remainingTime > 0) {
                startTimer(remainingTime);
            } else {
                timerTextView.setText("00:00:00");
                showContactText();
            }
        }
    }

    /**
     * Ticks every 1000 ms; the end time is saved after starting so a later onCreate can resume
     * from it, and apply writes it asynchronously.
     */
    private void startTimer(long duration) {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        countDownTimer = new CountDownTimer(duration, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                updateTimerUI(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                // When the countdown ends, the timer text is hidden and the contact link shown,
                // offering another way to get a code.
                timerTextView.setVisibility(View.GONE);
                showContactText();
            }
        }.start();

        // Sauvegarder l'heure de fin
        long endTime = System.currentTimeMillis() + duration;
        prefs.edit().putLong(TIMER_END_TIME_KEY, endTime).apply();
    }

    /**
     * Splits the remaining time into h:m:s. Example: 61000 ms gives hours 0, minutes 1 - 0 = 1,
     * seconds 61 - 60 = 1, shown as "Réessayez dans: 00:01:01".
     */
    private void updateTimerUI(long millisUntilFinished) {
        long hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                TimeUnit.HOURS.toMinutes(hours);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished));

        String timeLeftFormatted = String.format(Locale.getDefault(),
                "%02d:%02d:%02d", hours, minutes, seconds);
        timerTextView.setText("Réessayez dans: " + timeLeftFormatted);
    }

    /**
     * The contact link stays hidden until the countdown ends or no time remains.
     */
    private void showContactText() {
        contactTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Cancels the countdown so it stops updating this activity's views after destroy; the stored
     * end time remains, so the next open resumes it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }


    /**
     * Looks up only the views that listener and the timer need; the OTP boxes are bound later in
     * onCreate.
     */
    private void init() {
        //initialisation du timer
        timerTextView = findViewById(R.id.timer_text_view);
        contactTextView = findViewById(R.id.contact);
        error = findViewById(R.id.error);
        btn_verify_phone_number = findViewById(R.id.btn_verify_phone_number);

    }

    /**
     * Clears any old error first. Blank input after trimming shows the empty message; any length
     * other than 6, such as five digits, shows the invalid message; both mark the sixth box with
     * an empty error.
     */
    private boolean isValidOtp(String otp) {
        error.setText("");
        error.setVisibility(View.GONE);
        if (otp.trim().isEmpty()) {
            otp_textbox_six.setError("");
            error.setText("Veuillez renseigner un code OTP");
            error.setVisibility(View.VISIBLE);
            return false;
        } else if (otp.length() != 6) {
            otp_textbox_six.setError("");
            error.setVisibility(View.VISIBLE);
            error.setText("Veuillez renseigner un code OTP valide");
            return false;
        }

        return true;
    }

    /**
     * Vérifie les permissions de localisation
     */
    private void checkLocationPermission() {
        // Both fine and coarse permissions must be granted; otherwise both are requested and the
        // answer arrives in onRequestPermissionsResult with request code 1000.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Demander les permissions
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    },
                    LOCATION_PERMISSION_REQUEST_CODE);
        } else {
            // Permissions déjà accordées, obtenir la position
            getCurrentLocation();
        }
    }

    /**
     * Récupère la position actuelle de l'utilisateur
     */
    private void getCurrentLocation() {
        // Re-checks both permissions, since it is also called from the permission result, and
        // shows an error dialog instead of querying when either is missing.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            DialogUtils.showErrorDialog(this, "La localisation est nécessaire pour enregistrer une livraison");
            return;
        }

        // Afficher un indicateur de chargement

        ProgressDialog.showLoading(this);

        // getLastLocation returns the cached fix, which can be null when the device has none; only
        // a non-null fix updates the coordinates used by the next verification.
        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(this, location -> {

                    ProgressDialog.hideLoading();
                    if (location != null) {
                        latitude = location.getLatitude();
                        longitude = location.getLongitude();

                    } else {
                        DialogUtils.showErrorDialog(this,
                                 "Impossible d'obtenir votre position. Veuillez activer la localisation GPS et réessayer.");
                    }
                })
                .addOnFailureListener(e -> {
                    ProgressDialog.hideLoading();
                    DialogUtils.showErrorDialog(this,
                            "Erreur lors de la récupération de la position. Veuillez réessayer.");
                });
    }

    /**
     * Treats the request as granted only when both permission entries are granted, then fetches
     * the location.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                // Permissions accordées, obtenir la position
                getCurrentLocation();
            } else {

                // On refusal an explanatory dialog is shown, then a second dialog; both rationale
                // branches show the same text.
                DialogUtils.showErrorDialog(this, "Les permissions de localisation sont nécessaires pour enregistrer une livraison. Veuillez les activer dans les paramètres de l'application.");
                // Vérifier si l'utilisateur a refusé de manière permanente
                if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) &&
                        !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // L'utilisateur a refusé de manière permanente
                    DialogUtils.showErrorDialog(this,"La localisation est nécessaire pour enregistrer l'emplacement de la livraison. ");
                } else {
                    DialogUtils.showErrorDialog(this,"La localisation est nécessaire pour enregistrer l'emplacement de la livraison. ");
                }
            }
        }
    }
}
