/*
 * Collects a new delivery (sender name and phone, recipient phone, parcel title, description,
 * declared value and up to two photos), validates it, stamps it with the device's last known
 * location, posts it to the backend, then opens OTP entry for the sender's number. Saving runs as
 * a chain: the click validates the form and parks a Livraison in pendingLivraisonData, the
 * location permission check leads to getCurrentLocation, and its success callback attaches the
 * start address and calls processSaveLivraison, which checks the user's caution before calling
 * Apis.storeLivraison. Photos flow from the camera or gallery launchers through resizing and
 * Base64 encoding into base64Image1 or base64Image2, with currentImageCard picking the slot.
 * Permission results for images and for location both return through onRequestPermissionsResult,
 * told apart by their request codes.
 */
package com.almerix.audace.colis_assurance.colis_assurance;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.almerix.audace.colis_assurance.colis_assurance.Apis.Apis;
import com.almerix.audace.colis_assurance.colis_assurance.Models.Adresse;
import com.almerix.audace.colis_assurance.colis_assurance.Models.Colis;
import com.almerix.audace.colis_assurance.colis_assurance.Models.Destinataire;
import com.almerix.audace.colis_assurance.colis_assurance.Models.Expediteur;
import com.almerix.audace.colis_assurance.colis_assurance.Models.Livraison;
import com.almerix.audace.colis_assurance.colis_assurance.Utils.DialogUtils;
import com.almerix.audace.colis_assurance.colis_assurance.Utils.ProgressDialog;
import com.almerix.audace.colis_assurance.colis_assurance.backend.BackendCallBack;
import com.almerix.audace.colis_assurance.colis_assurance.base.BaseActivity;
import com.almerix.audace.colis_assurance.colis_assurance.helpers.SharedPreferencesHelper;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Screen for creating a delivery; the result launchers are registered from onCreate because
 * registerForActivityResult must be called before the activity is started.
 */
public class NewCourseActivity extends BaseActivity {

    /**
     * Layouts wrapping the inputs; isValid sets and clears the per-field errors on these, not on
     * the edit texts.
     */
    private TextInputLayout nom_expediteur_layout;
    private TextInputLayout prenom_expediteur_layout;
    private TextInputLayout phone_expediteur_layout;
    private TextInputLayout destinataire_colis_layout;
    private TextInputLayout titre_colis_layout;
    private TextInputLayout description_colis_layout;
    private TextInputLayout valeur_colis_layout;
    private TextInputEditText nom_expediteur;
    private TextInputEditText prenom_expediteur;
    private TextInputEditText phone_expediteur;
    /**
     * Recipient phone input; its validation errors go to destinataire_colis_layout.
     */
    private TextInputEditText destintaire_phone;
    private TextInputEditText titre_colis;
    private TextInputEditText description_colis;
    private TextInputEditText valeur_colis;

    private MaterialCardView card_image_1;
    private MaterialCardView card_image_2;

    private Button save_course;

    /**
     * Stored session of the signed-in user: the token for the API call, role and caution for
     * isValidCaution, and the user's own phone for the recipient check in isValid.
     */
    private SharedPreferencesHelper CurrentUser;

    /**
     * Base64 JPEG of each photo slot, null while the slot is empty; long-click deletion is offered
     * only when non-null, and getFormData sends the values as they are, null included.
     */
    private String base64Image1;
    private String base64Image2;

    private ImageView addImageIcon1;
    private ImageView addImageIcon2;
    private TextView imageLabel1;
    private TextView imageLabel2;
    /**
     * Slot (1 or 2) that the next picked image goes to; set in chooseImage before any picker is
     * launched and read in updateImageBase64, so it must not change between launch and result.
     */
    private int currentImageCard;

    /**
     * Request code for camera and media permissions, kept apart from
     * LOCATION_PERMISSION_REQUEST_CODE in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CODE = 200;

    private ActivityResultLauncher<Intent> galleryLauncher;

    private ActivityResultLauncher<Intent> cameraLauncher;

    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1000;

    /**
     * Source of the last known location, used as the delivery's start address.
     */
    private FusedLocationProviderClient fusedLocationClient;

    /**
     * Coordinates of the last fix; both stay 0.0 until a location arrives.
     */
    private double latitude;
    private double longitude;

    /**
     * Form data waiting for a location fix; set by save_livraison, then consumed and cleared by
     * getCurrentLocation's success callback. If the fix comes back null it stays set, and the next
     * save replaces it.
     */
    private Livraison pendingLivraisonData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_course);

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        titleToolbar("Nouvelle Course",  true);

        // Launchers must exist before the user can open a picker, so they are registered here
        // during onCreate.
        initActivityLaunchers();
        init();
        // init must run before listeners, which attaches click handlers to the views that init
        // looks up.
        listeners();
    }

    /**
     * Both launchers end in the same steps: shrink the bitmap so its longer side is at most 800
     * px, encode it, and hand it to updateImageBase64 for the slot in currentImageCard.
     */
    private void initActivityLaunchers() {

        galleryLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                        try {
                            Uri imageUri = result.getData().getData();
                            InputStream inputStream = getContentResolver().openInputStream(imageUri);

                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // Decodes at half width and half height to save memory; for example, a
                            // 4000x3000 photo loads as 2000x1500, and resizeBitmap then brings it
                            // to 800x600.
                            options.inSampleSize = 2;
                            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);

                            if (inputStream == null) throw new AssertionError();

                            inputStream.close();

                            if (bitmap != null) {
                                // Redimensionner l'image si nécessaire
                                Bitmap resizedBitmap = resizeBitmap(bitmap, 800);

                                String base64Image = convertBitmapToBase64(resizedBitmap);
                                updateImageBase64(base64Image);

                                // Libérer la mémoire
                                resizedBitmap.recycle();
                            }
                        } catch (Exception e) {
                            // An exception while opening or decoding the image ends with a short
                            // toast and leaves the slot unchanged.
                            Toast.makeText(this,
                                    "Erreur lors du chargement de l'image",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        );

        cameraLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                        Bundle extras = result.getData().getExtras();
                        if (extras != null) {
                            // Without an output URI, the camera app returns a small thumbnail
                            // bitmap in the "data" extra, and that thumbnail is what is read here.
                            Bitmap imageBitmap = (Bitmap) extras.get("data");

                            if (imageBitmap != null) {
                                // Redimensionner l'image si nécessaire
                                Bitmap resizedBitmap = resizeBitmap(imageBitmap, 800);

                                String base64Image = convertBitmapToBase64(resizedBitmap);
                                updateImageBase64(base64Image);

                                // Libérer la mémoire
                                resizedBitmap.recycle();
                            }
                        }
                    }
                }
        );
    }

    /**
     * Needs both fine and coarse location; if either is missing, both are requested and the flow
     * resumes in onRequestPermissionsResult under LOCATION_PERMISSION_REQUEST_CODE.
     */
    private void checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            getCurrentLocation();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    LOCATION_PERMISSION_REQUEST_CODE);
        }

    }

    private void getCurrentLocation() {
        // Checked again because this method is also reached from the permission result; without
        // both grants the save stops with an error dialog and the pending data stays set.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            DialogUtils.showErrorDialog(this, "La localisation est nécessaire pour enregistrer une livraison");
            return;
        }

        ProgressDialog.showLoading(this);

        // getLastLocation returns a cached fix without requesting a new one, so it can succeed
        // with null, for example right after location is switched on; that case shows the GPS
        // dialog below.
        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        ProgressDialog.hideLoading();

                        if (location != null) {
                            latitude = location.getLatitude();
                            longitude = location.getLongitude();


                            // Only a save in progress has pending data. Clearing the pending
                            // object after the call stops a later fix from saving the same
                            // delivery twice.
                            if (pendingLivraisonData != null) {

                                Adresse adresse_debut = new Adresse();
                                adresse_debut.setLat(latitude);
                                adresse_debut.setLongitude(longitude);
                                pendingLivraisonData.setAdresseDebut(adresse_debut);

                                // Sauvegarder la livraison avec les données de position
                                processSaveLivraison(pendingLivraisonData);
                                pendingLivraisonData = null;
                            }
                        } else {
                            DialogUtils.showErrorDialog(NewCourseActivity.this,
                                    "Impossible d'obtenir votre position. Veuillez activer la localisation GPS et réessayer.");
                        }
                    }
                })
                .addOnFailureListener(e -> {
                    ProgressDialog.hideLoading();
                    DialogUtils.showErrorDialog(NewCourseActivity.this,
                            "Erreur lors de la récupération de la position. Veuillez réessayer.");
                });
    }

    /**
     * Click handler for the save button; nothing is sent here, it only stores the form and starts
     * the location chain that ends in processSaveLivraison.
     */
    private void save_livraison(View view) {

        if (isValid()) {
            // Stocker les données du formulaire temporairement
            pendingLivraisonData = getFormData();

            // Vérifier et demander la permission de localisation
            checkLocationPermission();
        }

    }

    private void processSaveLivraison(Livraison livraisonData) {
        // A start address of exactly 0.0, 0.0 is taken as no position; an address left null skips
        // this check.
        if ((livraisonData.getAdresseDebut() != null) &&
                (livraisonData.getAdresseDebut().getLat() == 0.0) &&
                (livraisonData.getAdresseDebut().getLongitude() == 0.0)) {
            DialogUtils.showErrorDialog(this, "Position non disponible. Veuillez activer votre GPS et réessayer.");
            return;
        }

        // Serialized once here, and the same string is both logged and posted.
        String stringDataLivraison = Livraison.toJson(livraisonData);

        System.out.println("stringDataLivraison: " + stringDataLivraison);

        // Caution is checked on the client before any request; a failure shows a dialog, and no
        // loading indicator is shown.
        if (isValidCaution(livraisonData)) {

            ProgressDialog.showLoading(this);

            // The request carries the stored session token; dialogs and navigation inside the
            // callback are posted with runOnUiThread.
            Apis.storeLivraison(stringDataLivraison, CurrentUser.getToken(), new BackendCallBack() {
                @Override
                public void onSuccess(int statusCode, String responseBody) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseBody);
                        // Missing keys default to a false status and empty messages, so a body
                        // without "status" is handled as a refusal.
                        boolean status = jsonObject.has("status") && jsonObject.getBoolean("status");
                        String message = jsonObject.has("message") ? jsonObject.getString("message") : "";
                        String errorMessage = jsonObject.has("errors") ? jsonObject.getString("errors") : "";

                        if (!status) {

                            // A 405 reply with a false status is handled as a disabled account:
                            // after OK, the session fields are blanked, caution is set to 0, and
                            // the Welcome screen opens while finishAffinity closes this task's
                            // activities.
                            if (statusCode == 405) {
                                runOnUiThread(() -> DialogUtils.showInfoDialog(NewCourseActivity.this,
                                        "Compte Désactiver",
                                        "Votre compte a été désactiver. Veuillez prendre attache avec le support pour la réactivation de votre compte",
                                        "OK",
                                        (dialog, which) -> {
                                            CurrentUser.setToken("");
                                            CurrentUser.setPhone("");
                                            CurrentUser.setName("");
                                            CurrentUser.setPrenom("");
                                            CurrentUser.setRole("");
                                            CurrentUser.setEntreprise("");
                                            CurrentUser.setCurrentCaution(0L);

                                            startActivity(new Intent(NewCourseActivity.this, WelcomeActivity.class));
                                            finish();
                                            finishAffinity();
                                        }
                                ));

                                ProgressDialog.hideLoading();
                                return;
                            }

                            // Any other refusal shows the server's message, which may be empty,
                            // and prints the errors field.
                            runOnUiThread(() -> {
                                DialogUtils.showErrorDialog(NewCourseActivity.this, message);
                                System.out.println(errorMessage);
                            });
                            ProgressDialog.hideLoading();
                            return;
                        }


                        try {
                            // Missing data or livraison objects fall back to empty ones, and
                            // optInt then yields an id of 0.
                            JSONObject data = jsonObject.has("data") ? jsonObject.getJSONObject("data") : new JSONObject();
                            JSONObject livraison = data.has("livraison") ? data.getJSONObject("livraison") : new JSONObject();
                            int livraisonId = livraison.optInt("id");

                            runOnUiThread(() -> {
                                // Opens OTP entry for the sender's number, already prefixed with
                                // +226 by getFormData, passes 2 and the delivery id as given, then
                                // closes this form.
                                CodeOtpActivity.newInstance(NewCourseActivity.this, livraisonData.getExpediteur().getPhone(), "Veuillez renseigner le code OTP envoyé sur le numéro de l'expéditeur", 2, livraisonId);
                                finish();
                            });
                        } catch (Exception ignored) {
                            // Données de réponse illisibles : aucune suite affichée
                        }

                    } catch (Exception e) {
                        // A body that is not JSON, or a failed read of status or message, lands
                        // here with a generic save error.
                        runOnUiThread(() -> {
                            DialogUtils.showErrorDialog(NewCourseActivity.this, "Erreur lors de l'enregistrement");
                        });
                    }

                    // Reached after a successful status or an outer parse error; the early returns
                    // above hide the indicator themselves.
                    ProgressDialog.hideLoading();

                }

                @Override
                public void onFailure(String errorMessage) {
                    // Transport failures show the message supplied by the backend layer.
                    runOnUiThread(() -> {
                        DialogUtils.showErrorDialog(NewCourseActivity.this, errorMessage);
                    });

                    ProgressDialog.hideLoading();
                }
            });

        } else {
            DialogUtils.showErrorDialog(this, "Caution insuffisante !");
        }

    }


    /**
     * Only the roles ordinaire, livreur_filleule and super are limited: their current caution must
     * be at least the parcel value. For example, a caution of 1000 with a value of 1500 fails,
     * while a value of 1000 passes. Any other role always passes.
     */
    private boolean isValidCaution(Livraison livraisonData) {

        boolean is_valid = true;

        long currentCaution = CurrentUser.getCurrentCaution();

        if (CurrentUser.getRole().equals("ordinaire") || CurrentUser.getRole().equals("livreur_filleule") || CurrentUser.getRole().equals("super")) {
            if (currentCaution < livraisonData.getColis().getValue()) {
                is_valid = false;
            }
        }

        return is_valid;
    }

    /**
     * Builds the request model from the inputs; it runs only after isValid returned true, so the
     * value field parses as an int.
     */
    private Livraison getFormData() {

        Livraison livraisonData = new Livraison();

        Expediteur expediteurData = new Expediteur();
        expediteurData.setName((!nom_expediteur.getText().toString().isEmpty()) ? nom_expediteur.getText().toString() : "");
        expediteurData.setLastName((!prenom_expediteur.getText().toString().isEmpty()) ? prenom_expediteur.getText().toString() : "");
        // Phone numbers are stored as +226 followed by the digits typed; for example, 70123456
        // becomes +22670123456. The text is not trimmed here.
        expediteurData.setPhone("+226" + phone_expediteur.getText().toString());

        livraisonData.setExpediteur(expediteurData);

        Destinataire destinataireData = new Destinataire();
        destinataireData.setPhone("+226" + destintaire_phone.getText().toString());

        livraisonData.setDestinataire(destinataireData);

        Colis colisData = new Colis();
        colisData.setTitle(titre_colis.getText().toString());
        colisData.setDescription((!description_colis.getText().toString().isEmpty()) ? description_colis.getText().toString() : "");
        colisData.setValue(Integer.parseInt(valeur_colis.getText().toString().trim()));
        // Photos are passed on as they are, so an empty slot sends null.
        colisData.setPicture1(base64Image1);
        colisData.setPicture2(base64Image2);

        livraisonData.setColis(colisData);

        return livraisonData;
    }

    /**
     * Both cards share chooseImage, which tells them apart by view id. A long click on a filled
     * card offers deletion, and returning true consumes the event so no normal click follows.
     */
    private void listeners() {
        save_course.setOnClickListener(this::save_livraison);
        card_image_1.setOnClickListener(this::chooseImage);
        card_image_2.setOnClickListener(this::chooseImage);

        card_image_1.setOnLongClickListener(v -> {
            if (base64Image1 != null) {
                showDeleteImageDialog(1);
            }
            return true;
        });

        card_image_2.setOnLongClickListener(v -> {
            if (base64Image2 != null) {
                showDeleteImageDialog(2);
            }
            return true;
        });


    }

    private void chooseImage(View view) {
        // Any view other than card_image_1 selects slot 2.
        currentImageCard = (view.getId() == R.id.card_image_1) ? 1 : 2;

        // Without camera and media permissions, the picker waits for onRequestPermissionsResult,
        // which opens it once everything is granted.
        if (checkPermissions()) {
            showImagePickerDialog();
        } else {
            requestPermissions();
        }
    }

    private String convertBitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 keeps full JPEG quality, so the output size depends only on the earlier
        // resize to 800 px.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] imageBytes = baos.toByteArray();

        // Fermer le ByteArrayOutputStream après utilisation
        try {
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // NO_WRAP produces one line with no line breaks, and updateImageBase64 decodes with the
        // same flag.
        return Base64.encodeToString(imageBytes, Base64.NO_WRAP);
    }


    private void updateImageBase64(String base64Image) {
        // Decodes the string back to a bitmap for the preview, then stores both in the slot named
        // by currentImageCard; a null input changes nothing.
        if (base64Image != null) {
            byte[] decodedString = Base64.decode(base64Image, Base64.NO_WRAP);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

            if (currentImageCard == 1) {
                base64Image1 = base64Image;
                addImageIcon1.setImageBitmap(decodedByte);
                addImageIcon1.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageLabel1.setText("Image 1 ajoutée");
            } else {
                base64Image2 = base64Image;
                addImageIcon2.setImageBitmap(decodedByte);
                addImageIcon2.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageLabel2.setText("Image 2 ajoutée");
            }
        }
    }

    // Méthode pour réinitialiser l'image
    private void resetImageView(int cardNumber) {
        // Any number other than 1 clears slot 2. Setting the string to null also turns off the
        // long-click delete for that card.
        if (cardNumber == 1) {
            base64Image1 = null;
            addImageIcon1.setImageResource(R.drawable.ic_add_photo);
            addImageIcon1.setScaleType(ImageView.ScaleType.CENTER);
            imageLabel1.setText("Image 1");
        } else {
            base64Image2 = null;
            addImageIcon2.setImageResource(R.drawable.ic_add_photo);
            addImageIcon2.setScaleType(ImageView.ScaleType.CENTER);
            imageLabel2.setText("Image 2");
        }
    }

    // Méthode utilitaire pour redimensionner l'image
    private Bitmap resizeBitmap(Bitmap original, int maxSize) {
        // Scales so the longer side fits maxSize while keeping the aspect ratio. Example:
        // 1600x1200 with 800 gives ratio min(0.5, 0.667) = 0.5, so 800x600. 400x300 gives 2, so
        // the original is returned, and the callers' recycle then frees that same bitmap.
        int width = original.getWidth();
        int height = original.getHeight();
        float ratio = Math.min(
                ((float) maxSize / width),
                ((float) maxSize / height)
        );

        if (ratio >= 1) return original;

        int newWidth = Math.round(width * ratio);
        int newHeight = Math.round(height * ratio);

        return Bitmap.createScaledBitmap(original, newWidth, newHeight, true);
    }

    private void showImagePickerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Choisir une image");
        String[] options = {"Prendre une photo", "Choisir depuis la galerie"};

        // Index 0 is the camera and any other index is the gallery; the camera is launched only if
        // some app can handle the capture intent, and otherwise the choice does nothing.
        builder.setItems(options, (dialog, which) -> {
            if (which == 0) {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    cameraLauncher.launch(takePictureIntent);
                }
            } else {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                galleryLauncher.launch(Intent.createChooser(intent, "Sélectionner une image"));
            }
        });
        builder.show();
    }

    private void showDeleteImageDialog(int cardNumber) {
        // Only Oui clears the slot; Non just closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle("Supprimer l'image")
                .setMessage("Voulez-vous supprimer cette image ?")
                .setPositiveButton("Oui", (dialog, which) -> {
                    resetImageView(cardNumber);
                })
                .setNegativeButton("Non", null)
                .show();
    }

    /**
     * Both the camera permission and a media read permission are needed before either picker
     * opens. From API 33 (TIRAMISU) the read permission is READ_MEDIA_IMAGES, and below that it is
     * READ_EXTERNAL_STORAGE.
     */
    private boolean checkPermissions() {
        int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int mediaPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES);
            return cameraPermission == PackageManager.PERMISSION_GRANTED &&
                    mediaPermission == PackageManager.PERMISSION_GRANTED;
        } else {
            int storagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            return cameraPermission == PackageManager.PERMISSION_GRANTED &&
                    storagePermission == PackageManager.PERMISSION_GRANTED;
        }
    }

    private void requestPermissions() {
        // Requests the same pair that checkPermissions tests, so a full grant makes the next check
        // pass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.CAMERA,
                            Manifest.permission.READ_MEDIA_IMAGES
                    },
                    PERMISSION_REQUEST_CODE);
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.CAMERA,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    },
                    PERMISSION_REQUEST_CODE);
        }
    }


    /**
     * Looks up every view and creates the session helper; it must run before listeners and before
     * any method that reads these fields.
     */
    private void init() {
        nom_expediteur_layout = findViewById(R.id.nom_expediteur_layout);
        prenom_expediteur_layout = findViewById(R.id.prenom_expediteur_layout);
        phone_expediteur_layout = findViewById(R.id.phone_expediteur_layout);
        destinataire_colis_layout = findViewById(R.id.destinataire_colis_layout);
        titre_colis_layout = findViewById(R.id.titre_colis_layout);
        description_colis_layout = findViewById(R.id.description_colis_layout);
        valeur_colis_layout = findViewById(R.id.valeur_colis_layout);

        nom_expediteur = findViewById(R.id.nom_expediteur);
        prenom_expediteur = findViewById(R.id.prenom_expediteur);
        phone_expediteur = findViewById(R.id.phone_expediteur);
        destintaire_phone = findViewById(R.id.destintaire_phone);
        titre_colis = findViewById(R.id.titre_colis);
        description_colis = findViewById(R.id.description_colis);
        valeur_colis = findViewById(R.id.valeur_colis);

        card_image_1 = findViewById(R.id.card_image_1);
        card_image_2 = findViewById(R.id.card_image_2);

        save_course = findViewById(R.id.save_course);

        CurrentUser = new SharedPreferencesHelper(this);

        addImageIcon1 = findViewById(R.id.add_image_icon_1);
        addImageIcon2 = findViewById(R.id.add_image_icon_2);
        imageLabel1 = findViewById(R.id.image_1_label);
        imageLabel2 = findViewById(R.id.image_2_label);
    }


    /**
     * Runs every check without stopping at the first failure, so each field shows or clears its
     * own error in one pass; the result is false if any check failed.
     */
    private boolean isValid() {
        boolean isValid = true;

        // Validation du nom d'expéditeur
        if (nom_expediteur.getText().toString().trim().isEmpty()) {
            nom_expediteur_layout.setError("Le nom est requis");
            isValid = false;
        } else {
            nom_expediteur_layout.setError(null);
        }

        // Validation du prénom d'expéditeur
        if (prenom_expediteur.getText().toString().trim().isEmpty()) {
            prenom_expediteur_layout.setError("Le prénom est requis");
            isValid = false;
        } else {
            prenom_expediteur_layout.setError(null);
        }

        // Validation du téléphone de l'expéditeur
        String expediteurPhone = phone_expediteur.getText().toString().trim();

        // The sender phone must be non-empty, at least 8 characters after trimming, and start with
        // 5, 6, 7 or 0; longer numbers pass the length check.
        if (expediteurPhone.isEmpty()) {
            phone_expediteur_layout.setError("Le numéro de téléphone est requis");
            isValid = false;
        } else if (expediteurPhone.length() < 8) {
            phone_expediteur_layout.setError("Numéro de téléphone invalide");
            isValid = false;
        } else if (!(phone_expediteur.getText().toString().charAt(0) == '5' ||
                phone_expediteur.getText().toString().charAt(0) == '6' ||
                phone_expediteur.getText().toString().charAt(0) == '7' ||
                phone_expediteur.getText().toString().charAt(0) == '0')) {
            phone_expediteur_layout.setError("Numéro du destinataire incorrect");
            isValid = false;
        } else {
            phone_expediteur_layout.setError(null);
        }

        // Validation du numéro du destinataire
        String destinatairePhone = destintaire_phone.getText().toString().trim();

        if (destinatairePhone.isEmpty()) {
            destinataire_colis_layout.setError("Le numéro du destinataire est requis");
            isValid = false;
        } else if (destinatairePhone.length() < 8) {
            destinataire_colis_layout.setError("Numéro du destinataire invalide");
            isValid = false;
        } else if (!(destintaire_phone.getText().toString().charAt(0) == '5' ||
                destintaire_phone.getText().toString().charAt(0) == '6' ||
                destintaire_phone.getText().toString().charAt(0) == '7' ||
                destintaire_phone.getText().toString().charAt(0) == '0')) {
            destinataire_colis_layout.setError("Numéro du destinataire incorrect");
            isValid = false;
        } else if ((destinatairePhone.length() == 8) && (expediteurPhone.length() == 8) && destinatairePhone.equals(expediteurPhone)) {
            destinataire_colis_layout.setError("Le numéro du destinataire et de l'expediteur doivent être différent");
            isValid = false;
        } else if (destintaire_phone.getText().length() == 8) {
            if (destintaire_phone.getText().toString().equals(CurrentUser.getPhone().substring(4))) {
                destinataire_colis_layout.setError("Le numéro du destinataire doit être différent du vôtre");
                isValid = false;
            } else {
                destinataire_colis_layout.setError(null);
            }
        } else {
            destinataire_colis_layout.setError(null);
        }

        // Validation du titre du colis
        if (titre_colis.getText().toString().trim().isEmpty()) {
            titre_colis_layout.setError("Le titre du colis est requis");
            isValid = false;
        } else {
            titre_colis_layout.setError(null);
        }

        // Validation de la valeur du colis
        String valeurStr = valeur_colis.getText().toString().trim();

        if (valeurStr.isEmpty()) {
            valeur_colis_layout.setError("La valeur du colis est requise");
            isValid = false;
        } else {
            try {
                // Read as the form sends it, a whole number: 1500.5 is invalid.
                int valeur = Integer.parseInt(valeurStr);
                // Values of 499 or less fail, so 500 FCFA is the minimum; a number beyond int
                // range fails as invalid through NumberFormatException.
                if (valeur <= 499) {
                    valeur_colis_layout.setError("La valeur doit être supérieure ou égale à 500 FCFA");
                    isValid = false;
                } else {
                    valeur_colis_layout.setError(null);
                }
            } catch (NumberFormatException e) {
                valeur_colis_layout.setError("Valeur invalide");
                isValid = false;
            }
        }

        return isValid;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Gérer spécifiquement la permission de caméra et galerie
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Any denied entry fails the whole request. With an empty grantResults array the loop
            // does not run and the flag stays true.
            boolean allPermissionsGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                    break;
                }
            }

            // A full grant opens the picker directly, resuming the chooseImage call that asked;
            // currentImageCard is still set from that call.
            if (allPermissionsGranted) {
                showImagePickerDialog();
            } else {
                Toast.makeText(this,
                        "Permissions nécessaires pour accéder aux images",
                        Toast.LENGTH_SHORT).show();
            }
        }
        else if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            boolean locationPermissionsGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    locationPermissionsGranted = false;
                    break;
                }
            }

            // A grant resumes the save through getCurrentLocation, which uses the pending form
            // data kept from save_livraison.
            if (locationPermissionsGranted) {
                getCurrentLocation();
            } else {
                DialogUtils.showErrorDialog(this,
                        "La permission de localisation est nécessaire pour enregistrer une livraison");

            }
        }
    }
}
