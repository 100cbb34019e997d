/*
 * Shows and edits the signed-in user's profile. The fields are filled from SharedPreferencesHelper
 * when the view is created. A save tap checks them, sends them as JSON through Apis.updateProfile,
 * and writes the server's answer back into both the preferences and the form. A picture picked
 * from the gallery is shown at once and kept as a base64 JPEG in photoBase64, which the next save
 * sends. Two roles hide the company and starting price fields and skip their checks. A 405 answer
 * or a confirmed logout clears the stored user values and restarts at WelcomeActivity.
 */
package com.almerix.audace.colis_assurance.colis_assurance.Fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.almerix.audace.colis_assurance.colis_assurance.Apis.Apis;
import com.almerix.audace.colis_assurance.colis_assurance.R;
import com.almerix.audace.colis_assurance.colis_assurance.Utils.DialogUtils;
import com.almerix.audace.colis_assurance.colis_assurance.Utils.ProgressDialog;
import com.almerix.audace.colis_assurance.colis_assurance.WelcomeActivity;
import com.almerix.audace.colis_assurance.colis_assurance.backend.BackendCallBack;
import com.almerix.audace.colis_assurance.colis_assurance.data.local.AppDatabase;
import com.almerix.audace.colis_assurance.colis_assurance.helpers.SharedPreferencesHelper;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view fields are set only by init, so listener and every click handler depend on onCreateView
 * having run first.
 */
public class ProfileFragment extends Fragment {

    /**
     * Keys under which newInstance stores its two strings and onCreate reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private TextInputEditText inputNom;
    private TextInputEditText inputPrenom;
    private TextInputEditText inputPhone;
    private TextInputEditText inputEntreprise;
    private TextInputEditText inputStartingPrice;

    private TextInputLayout inputNomLayout;
    private TextInputLayout inputPrenomLayout;
    private TextInputLayout inputEntrepriseLayout;
    private TextInputLayout inputStartingPriceLayout;

    private MaterialButton logout;
    private MaterialButton update_profile;
    /**
     * Created in init, this is both the source of the first field values and the store that a
     * successful save, a 405 answer and logout overwrite.
     */
    private SharedPreferencesHelper CurrentUser;

    private ImageView profilePicture;
    private FloatingActionButton editProfilePictureButton;

    /**
     * Holds the base64 JPEG of the last picture decoded from the gallery, or null when none was
     * picked since creation. Only a non-null value adds photo_base64 to the request. It is not
     * reset after a save, so later saves send it again.
     */
    private String photoBase64 = null;

    /**
     * The two strings travel in an arguments Bundle, so a fragment the system recreates gets the
     * same values back in onCreate.
     */
    public static ProfileFragment newInstance(String param1, String param2) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Registered as a field initializer, so registration happens while the fragment is being
     * created, as the Activity Result API requires. Only an OK result that carries a non-null Uri
     * is handled.
     */
    private final ActivityResultLauncher<Intent> galleryLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    if (result.getData() != null) {
                        Uri selectedImageUri = result.getData().getData();
                        if (selectedImageUri != null) {
                            // The preview is loaded from the Uri before any decoding, so the
                            // picture appears even when the decode below fails.
                            Glide.with(this)
                                    .load(selectedImageUri)
                                    .into(profilePicture);

                            // openInputStream throws FileNotFoundException, which is an
                            // IOException, so an unreachable Uri ends in the same catch. The
                            // try-with-resources closes the stream on every path.
                            try (InputStream inputStream = requireContext().getContentResolver().openInputStream(selectedImageUri)) {
                                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                                // A file that is no image is refused like an unreadable one.
                                if (bitmap == null) throw new FileNotFoundException("Image illisible");
                                // Encoding happens only after a successful decode, so a failed
                                // pick leaves the earlier photoBase64 in place.
                                photoBase64 = encodeImageToBase64(bitmap);
                            } catch (IOException e) {
                                e.printStackTrace();
                                Toast.makeText(requireContext(), "Erreur lors de la sélection de l'image.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was built with the no-argument constructor instead
        // of newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.fragment_profile, container, false);
        // init must come before listener, which sets handlers on the views that init looks up.
        init(root);
        listener();
        return root;
    }

    private void init(View root) {
        inputNom = root.findViewById(R.id.inputNom);
        inputPrenom = root.findViewById(R.id.inputPrenom);
        inputPhone = root.findViewById(R.id.inputPhone);
        inputEntreprise = root.findViewById(R.id.inputEntreprise);
        inputStartingPrice = root.findViewById(R.id.inputStartingPrice);

        inputNomLayout = root.findViewById(R.id.inputNomLayout);
        inputPrenomLayout = root.findViewById(R.id.inputPrenomLayout);
        inputEntrepriseLayout = root.findViewById(R.id.inputEntrepriseLayout);
        inputStartingPriceLayout = root.findViewById(R.id.inputStartingPriceLayout);

        logout = root.findViewById(R.id.logout);
        update_profile = root.findViewById(R.id.update_profile);

        profilePicture = root.findViewById(R.id.profilePicture);
        editProfilePictureButton = root.findViewById(R.id.editProfilePictureButton);

        CurrentUser = new SharedPreferencesHelper(requireContext());

        // --- Ligne de débogage : Début du remplissage des champs ---
        Log.d("ProfileFragment", "--- Début de l'initialisation du Fragment ---");

        // --- Remplissage des champs du profil de manière concise ---
        String name = CurrentUser.getName();
        Log.d("ProfileFragment", "Nom récupéré de SharedPreferences: " + name);
        // The literal text "null" counts as a missing value. For name and first name a blank
        // string does too, while the company and price checks below keep whitespace as it is.
        if (name == null || name.equals("null") || name.trim().isEmpty()) {
            inputNom.setText("");
        } else {
            inputNom.setText(name);
        }

        String prenom = CurrentUser.getPrenom();
        Log.d("ProfileFragment", "Prénom récupéré de SharedPreferences: " + prenom);
        if (prenom == null || prenom.equals("null") || prenom.trim().isEmpty()) {
            inputPrenom.setText("");
        } else {
            inputPrenom.setText(prenom);
        }

        String companyName = CurrentUser.getEntreprise();
        Log.d("ProfileFragment", "Entreprise récupérée de SharedPreferences: " + companyName);
        if (companyName == null || companyName.equals("null")) {
            inputEntreprise.setText("");
        } else {
            inputEntreprise.setText(companyName);
        }

        String startingPrice = CurrentUser.getStartingPrice();
        Log.d("ProfileFragment", "Prix de départ récupéré de SharedPreferences: " + startingPrice);
        if (startingPrice == null || startingPrice.equals("null")) {
            inputStartingPrice.setText("");
        } else {
            inputStartingPrice.setText(startingPrice);
        }

        // The phone is shown read-only and is not part of the request built in updateUserProfile.
        inputPhone.setText(CurrentUser.getPhone());
        inputPhone.setEnabled(false);
        Log.d("ProfileFragment", "Phone récupérée de SharedPreferences: " + CurrentUser.getPhone());

        // Code pour la photo de profil
        String profilePhotoUrl = CurrentUser.getProfilePhotoUrl();
        // With no usable URL nothing is loaded and the layout's own image stays. The placeholder
        // covers the loading time and also stands in after a failed download.
        if (profilePhotoUrl != null && !profilePhotoUrl.isEmpty() && !profilePhotoUrl.equals("null")) {
            Glide.with(requireContext())
                    .load(profilePhotoUrl)
                    .placeholder(R.drawable.profile_placeholder)
                    .error(R.drawable.profile_placeholder)
                    .into(profilePicture);
        }
        Log.d("ProfileFragment", "Photo de profil récupérée de SharedPreferences: " + profilePhotoUrl);

        // Code pour la gestion de l'affichage des champs masqués
        String role = CurrentUser.getRole();
        Log.d("ProfileFragment", "Rôle de l'utilisateur: " + role);
        // updateUserProfile uses the same two role names to skip the company and price checks, so
        // a change to this list must be made there too.
        if (role != null && (role.equals("livreur_filleule") || role.equals("ecommercantFilleule"))) {
            inputEntrepriseLayout.setVisibility(View.GONE);
            inputStartingPriceLayout.setVisibility(View.GONE);
            Log.d("ProfileFragment", "Champs Entreprise et Prix de départ masqués.");
        }

        // --- Ligne de débogage : Fin du remplissage des champs ---
        Log.d("ProfileFragment", "--- Fin de l'initialisation du Fragment ---");
    }

    private void listener() {
        // Method references fit View.OnClickListener because both handlers take the clicked View.
        logout.setOnClickListener(this::logout);
        update_profile.setOnClickListener(this::updateUserProfile);
        editProfilePictureButton.setOnClickListener(v -> openGallery());

        // The preview uses the stored server URL, not a picture picked but not yet saved. So with
        // no saved URL a fresh pick still shows "Aucune photo disponible" until a save returns
        // one.
        profilePicture.setOnClickListener(v -> {
            String currentImageUrl = CurrentUser.getProfilePhotoUrl();
            if (currentImageUrl == null || currentImageUrl.isEmpty() || currentImageUrl.equals("null")) {
                Toast.makeText(requireContext(), "Aucune photo disponible", Toast.LENGTH_SHORT).show();
            } else {
                showImagePreviewDialog(currentImageUrl);
            }
        });
    }

    private void openGallery() {
        // ACTION_PICK with an image type lets the user choose one picture. The answer comes back
        // to galleryLauncher.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        galleryLauncher.launch(intent);
    }

    private String encodeImageToBase64(Bitmap imageBitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // JPEG at quality 75 of 100 keeps the payload small and drops any transparency.
        // Base64.DEFAULT wraps the output with line breaks, and these go into the JSON string as
        // they are.
        imageBitmap.compress(Bitmap.CompressFormat.JPEG, 75, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    private void showImagePreviewDialog(String imageUrl) {
        // Inflated with a null parent because the dialog gives the view its container through
        // setView.
        View dialogLayout = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_image_preview, null);
        ImageView imagePreview = dialogLayout.findViewById(R.id.imagePreview);

        Glide.with(this)
                .load(imageUrl)
                .placeholder(R.drawable.profile_placeholder)
                .error(R.drawable.profile_placeholder)
                .into(imagePreview);

        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setView(dialogLayout)
                .create();

        // The listener refers to the built dialog, so it can only be set after create. A tap on
        // the image is the way to close it.
        imagePreview.setOnClickListener(view -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Checks the form in a fixed order and stops at the first failure, so each tap shows at most
     * one error. Only then does it build the request and start the call.
     */
    private void updateUserProfile(View view) {
        String nom = inputNom.getText().toString();
        String prenom = inputPrenom.getText().toString();
        String entreprise = inputEntreprise.getText().toString();
        String startingPriceStr = inputStartingPrice.getText().toString();

        // Errors of an earlier tap are cleared.
        inputNomLayout.setError(null);
        inputPrenomLayout.setError(null);
        inputEntrepriseLayout.setError(null);
        inputStartingPriceLayout.setError(null);

        // A blank price stays 0.0 and is sent as that. For the two roles whose price field is
        // hidden, this is the usual case.
        double startingPrice = 0.0;
        if (!startingPriceStr.trim().isEmpty()) {
            // The stored price may use a comma as decimal separator (locale formatting)
            try {
                // For example "12,50" becomes "12.50" and parses to 12.5. Text such as "abc" lands
                // in the catch.
                startingPrice = Double.parseDouble(startingPriceStr.trim().replace(',', '.'));
            } catch (NumberFormatException e) {
                inputStartingPriceLayout.setError("Veuillez renseigner un prix de départ valide");
                // The price is parsed before the name checks, so a malformed price is reported
                // even when the name is also empty.
                return;
            }
        }

        if (nom.trim().isEmpty()) {
            inputNomLayout.setError("Veuillez renseigner votre nom");
            return;
        }
        if (prenom.trim().isEmpty()) {
            inputPrenomLayout.setError("Veuillez renseigner votre prénom");
            return;
        }
        // Company is required only for roles other than the two whose field init hides.
        if (entreprise.trim().isEmpty() && !CurrentUser.getRole().equals("livreur_filleule") && !CurrentUser.getRole().equals("ecommercantFilleule")) {
            inputEntrepriseLayout.setError("Veuillez renseigner le nom de votre Entreprise");
            return;
        }
        if (startingPriceStr.trim().isEmpty() && !CurrentUser.getRole().equals("livreur_filleule") && !CurrentUser.getRole().equals("ecommercantFilleule")) {
            inputStartingPriceLayout.setError("Veuillez renseigner le prix de départ");
            return;
        }

        // The keyboard is closed and focus cleared before sending, so the loading dialog and the
        // result toasts are not hidden behind it.
        InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = requireActivity().getCurrentFocus();
        if (v != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            v.clearFocus();
        }

        JSONObject object = new JSONObject();
        try {
            object.put("name", nom);
            object.put("lastName", prenom);
            object.put("companyName", entreprise);
            // The price goes as a JSON number. The form's nom and prenom map to name and lastName.
            object.put("starting_price", startingPrice);

            if (this.photoBase64 != null) {
                // The prefix turns the raw base64 into a data URI that names the JPEG type chosen
                // in encodeImageToBase64.
                object.put("photo_base64", "data:image/jpeg;base64," + this.photoBase64);
            }

            // The loading dialog is shown only once the JSON is built. Every callback path and the
            // outer catch hide it again.
            ProgressDialog.safeShowLoading(this);
            // Both callbacks move their view work onto the main thread with runOnUiThread, so they
            // do not rely on the thread they are called on.
            Apis.updateProfile(object.toString(), CurrentUser.getToken(), new BackendCallBack() {
                @Override
                public void onSuccess(int code, String responseBody) {
                    Log.d("UpdateProfile", "Code de réponse: " + code);
                    Log.d("UpdateProfile", "Corps de la réponse: " + responseBody);
                    // A screen left before the answer shows nothing.
                    if (getActivity() == null) {
                        ProgressDialog.hideLoading();
                        return;
                    }
                    requireActivity().runOnUiThread(() -> {
                        ProgressDialog.hideLoading();
                        if (code == 200) {
                            try {
                                JSONObject dataObject = new JSONObject(responseBody);
                                JSONObject userProfile = dataObject.getJSONObject("data");

                                Log.d("UpdateProfile", "Données de profil: " + userProfile.toString());

                                // getString throws when a key is missing, which ends in the
                                // JSONException catch before the later fields are stored.
                                CurrentUser.setName(userProfile.getString("name"));
                                CurrentUser.setPrenom(userProfile.getString("lastName"));
                                CurrentUser.setEntreprise(userProfile.getString("companyName"));

                                // A missing or non-numeric price falls back to 0.0. DecimalFormat
                                // "0.00" turns 12.5 into "12.50" and 0.0 into "0.00". It follows
                                // the default locale and may write "12,50", which the comma
                                // replace in updateUserProfile parses back.
                                double startingPriceApi = userProfile.optDouble("starting_price", 0.0);
                                DecimalFormat df = new DecimalFormat("0.00");
                                String formattedPrice = df.format(startingPriceApi);
                                inputStartingPrice.setText(formattedPrice);
                                CurrentUser.setStartingPrice(formattedPrice);

                                // A missing key yields an empty string and a JSON null comes back
                                // as the text "null". Both leave the stored URL and the shown
                                // picture as they were.
                                String newImageUrl = userProfile.optString("profile_picture_url");
                                Log.d("UpdateProfile", "Nouvelle URL de la photo: " + newImageUrl);
                                if (newImageUrl != null && !newImageUrl.isEmpty() && !newImageUrl.equals("null")) {
                                    CurrentUser.setProfilePhotoUrl(newImageUrl);
                                    Glide.with(requireContext())
                                            .load(newImageUrl)
                                            .into(profilePicture);
                                }

                                Toast.makeText(requireContext(), "Votre Profile a été actualisé avec succès", Toast.LENGTH_SHORT).show();

                            } catch (JSONException e) {
                                Log.e("UpdateProfile", "JSONException", e);
                                Toast.makeText(requireContext(), "Erreur dans la structure des données reçues.", Toast.LENGTH_LONG).show();
                            }
                        } else if (code == 405) {
                            String title = "Compte Désactivé";
                            String message = "Votre compte a été désactivé. Veuillez prendre attache avec le support pour la réactivation de votre compte";
                            String positiveText = "OK";
                            DialogUtils.showInfoDialog(requireContext(), title, message, positiveText, (dialog, which) -> {
                                // Resets the same keys as logout, so a deactivated account leaves
                                // no session behind.
                                CurrentUser.setToken("");
                                CurrentUser.setPhone("");
                                CurrentUser.setName("");
                                CurrentUser.setPrenom("");
                                CurrentUser.setRole("");
                                CurrentUser.setEntreprise("");
                                CurrentUser.setCurrentCaution(0L);
                                CurrentUser.setReferralCode("");
                                CurrentUser.setStartingPrice("");
                                CurrentUser.setProfilePhotoUrl("");

                                Intent intent = new Intent(requireContext(), WelcomeActivity.class);
                                startActivity(intent);
                                // finishAffinity closes this activity and those below it in the
                                // task, so Back cannot return to the signed-in screens.
                                requireActivity().finishAffinity();
                            });
                        } else {
                            Toast.makeText(requireContext(), "Une erreur s'est produite dans le else. Veuillez réessayer", Toast.LENGTH_LONG).show();
                        }
                    });
                }

                @Override
                public void onFailure(String error) {
                    // Same early exit as in onSuccess: with no activity left, the dialog is hidden
                    // directly.
                    if (getActivity() == null) {
                        ProgressDialog.hideLoading();
                        return;
                    }
                    requireActivity().runOnUiThread(() -> {
                        ProgressDialog.hideLoading();
                        Toast.makeText(requireContext(), "Une erreur s'est produite. Veuillez réessayer", Toast.LENGTH_LONG).show();
                    });
                }
            });
        } catch (JSONException jsonException) {
            // put rejects NaN and infinite doubles. A price like 1e999, which parseDouble turns
            // into Infinity, ends here before any request is sent.
            ProgressDialog.hideLoading();
            Toast.makeText(requireContext(), "Une erreur s'est produite dans le catch JSON. Veuillez réessayer", Toast.LENGTH_LONG).show();
            Log.e("UpdateProfile", "JSONException", jsonException);
        }
    }

    private void logout(View view) {
        String title = "";
        String message = "êtes-vous sûr de vouloir vous déconnetez ?";
        String positiveText = "Me deconnecter";
        String negativeText = "Annuler";

        DialogInterface.OnClickListener positiveListener = (dialog, which) -> {
            // Nettoyer la base de données
            ExecutorService executor = Executors.newSingleThreadExecutor();
            // The application context is taken now: the screen may be gone when the task runs.
            Context appContext = requireContext().getApplicationContext();
            // The tables are cleared on the executor's single worker thread, so the click handler
            // does not wait on database work.
            executor.execute(() -> {
                AppDatabase db = AppDatabase.getDatabase(appContext);
                db.clearAllTables();
            });
            // The thread ends once the task is done.
            executor.shutdown();

            // Nettoyer les SharedPreferences
            CurrentUser.setToken("");
            CurrentUser.setPhone("");
            CurrentUser.setName("");
            CurrentUser.setPrenom("");
            CurrentUser.setRole("");
            CurrentUser.setEntreprise("");
            CurrentUser.setCurrentCaution(0L);
            CurrentUser.setReferralCode("");
            CurrentUser.setStartingPrice("");
            CurrentUser.setProfilePhotoUrl("");

            // The preferences are cleared before WelcomeActivity starts, so it never sees the old
            // token.
            Intent intent = new Intent(requireContext(), WelcomeActivity.class);
            startActivity(intent);
            requireActivity().finish();
            requireActivity().finishAffinity();
        };

        DialogInterface.OnClickListener negativeListener = (dialog, which) -> {
            dialog.dismiss();
        };

        // Nothing is cleared until the positive button runs positiveListener. The negative button
        // only closes the dialog.
        DialogUtils.showConfirmationDialog(requireContext(), title, message, positiveText, positiveListener, negativeText, negativeListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // All view setup happens in onCreateView, so this adds nothing beyond the superclass call.
        super.onViewCreated(view, savedInstanceState);
    }
}
