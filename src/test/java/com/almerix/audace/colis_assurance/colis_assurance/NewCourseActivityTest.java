/*
 * Robolectric tests that drive NewCourseActivity through form entry, picture picking, permission
 * answers and saving, against the stub backend that TestSupport provides. The helpers fill the six
 * form fields in one fixed order and answer the latest permission request by calling
 * onRequestPermissionsResult. They also pick the camera or gallery entry in the picker dialog and
 * feed back an activity result, and they plant a last known GPS fix in the shadow LocationManager.
 * Each save outcome is read either from the next started activity, which is the OTP screen, or
 * from the text of the latest dialog. The saved delivery is then fetched over HTTP from the same
 * backend to check what it stored.
 */
package com.almerix.audace.colis_assurance.colis_assurance;

import static com.almerix.audace.colis_assurance.colis_assurance.TestSupport.await;
import static com.almerix.audace.colis_assurance.colis_assurance.TestSupport.backend;
import static com.almerix.audace.colis_assurance.colis_assurance.TestSupport.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.InputType;
import android.widget.TextView;

import com.almerix.audace.colis_assurance.colis_assurance.helpers.SharedPreferencesHelper;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/** J8: a new delivery from NewCourseActivity (the + button of the course list). */
@RunWith(RobolectricTestRunner.class)
public class NewCourseActivityTest {
    /**
     * The exact pair that saving must request, compared as an ordered array by assertArrayEquals,
     * so the order of the two entries matters.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    @Before
    public void setUp() {
        // The returned backend is not kept; the call is made before each test only for the setup
        // that backend() performs.
        backend();
    }

    @Test
    public void savedDeliveryKeepsPicturesAndPositionThenOpensOtpCode2() throws Exception {
        // A caution of 10000 covers the declared value of 5000. The deposit test shows that 4999
        // against 5000 is refused.
        SharedPreferencesHelper session = TestSupport.logIn("+22670800001", 1, "ordinaire", 10000);
        NewCourseActivity a = open();
        // Phones are entered without the country prefix; the assertions below expect "+226" to be
        // added, so "70800011" becomes "+22670800011".
        fill(a, "Ouedraogo", "Awa", "70800011", "76800012", "Chaussures", "5000");

        a.findViewById(R.id.card_image_1).performClick();
        // The first tap on an empty picture card asks for the camera and image-reading permissions
        // together, before any picker dialog is shown.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        answer(a, true);
        // This supplies a 2000x1600 PNG through the gallery entry (option 1). The size-check loop
        // at the end relies on this oversized source.
        pickGalleryPng(a);
        assertEquals("Image 1 ajoutée", text(a, R.id.image_1_label));

        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // This registers an activity for ACTION_IMAGE_CAPTURE so that the camera intent started by
        // the picker resolves to something.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // No answer() call follows, because the grant above was also made on the application, so
        // the picker opens without a new request.
        a.findViewById(R.id.card_image_2).performClick();
        // Option 0 is the camera. Its result carries a 160x120 thumbnail in the "data" extra
        // rather than a URI.
        pick(a, 0, new Intent().putExtra("data", Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)));
        assertEquals("Image 2 ajoutée", text(a, R.id.image_2_label));

        a.findViewById(R.id.save_course).performClick();
        assertArrayEquals(LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // The fix is planted before the grant is answered, so the position read once permission
        // arrives is this one.
        locate(12.3714, -1.5197);
        answer(a, true);
        Intent otp = awaitOtpScreen(a);
        // CODE 2 is what a freshly saved delivery passes to CodeOtpActivity; the phone is the
        // sender's number, with the prefix added.
        assertEquals(2, otp.getIntExtra(CodeOtpActivity.CODE, 0));
        assertEquals("+22670800011", otp.getStringExtra(CodeOtpActivity.PHONE_NUMBER));
        int id = otp.getIntExtra("livraisonId", 0);
        // The backend stores the new delivery with statut 0, and it has sent an OTP to the
        // sender's number.
        assertEquals(0, backend().statutOf(id));
        assertTrue(backend().lastCodeSentTo("+22670800011") != null);
        // The list is read with the session token, and the first entry is expected to be the
        // delivery just saved.
        JSONObject kept = get("package/list", session.getToken()).getJSONObject("data").getJSONArray("livraisons").getJSONObject(0);
        assertEquals(id, kept.getInt("id"));
        assertEquals("+22676800012", kept.getJSONObject("destinataire").getString("phone"));
        assertEquals(5000, kept.getJSONObject("colis").getInt("value"));
        // The start address holds exactly the planted coordinates, to within 1e-9.
        assertEquals(12.3714, kept.getJSONObject("adresseDebut").getDouble("lat"), 1e-9);
        assertEquals(-1.5197, kept.getJSONObject("adresseDebut").getDouble("longitude"), 1e-9);
        // Both uploaded pictures are downloaded from backend storage. Each must fit within
        // 800x800, so the 2000x1600 gallery PNG must have been scaled down before upload.
        for (String p : new String[]{"picture1", "picture2"}) {
            HttpURLConnection c = (HttpURLConnection) new URL(backend().storageUrl() + kept.getJSONObject("colis").getString(p)).openConnection();
            Bitmap picture = BitmapFactory.decodeStream(c.getInputStream());
            assertTrue(p, picture.getWidth() <= 800 && picture.getHeight() <= 800);
        }
        // After starting the OTP screen, the activity finishes itself.
        assertTrue(a.isFinishing());
    }

    @Test
    public void refusedPicturePermissionsAndLongPressDelete() {
        TestSupport.logIn("+22670800002", 1, "ordinaire", 10000);
        NewCourseActivity a = open();
        a.findViewById(R.id.card_image_1).performClick();
        // On a denial, a toast is shown and no picker dialog opens.
        answer(a, false);
        assertEquals("Permissions nécessaires pour accéder aux images", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A long press on a card that holds no picture shows no delete confirmation.
        a.findViewById(R.id.card_image_1).performLongClick();
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // This grants at the application level with no request answered, so the next tap opens the
        // picker directly.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        a.findViewById(R.id.card_image_1).performClick();
        pickGalleryPng(a);
        assertEquals("Image 1 ajoutée", text(a, R.id.image_1_label));
        a.findViewById(R.id.card_image_1).performLongClick();
        idle();
        // The positive button of the confirmation clears the picture, and the label returns to its
        // empty-state text "Image 1".
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Image 1", text(a, R.id.image_1_label));
    }

    @Test
    public void formChecksEveryFieldAsIsValidSays() {
        TestSupport.logIn("+22670800003", 1, "ordinaire", 10000);
        NewCourseActivity a = open();
        // Chiffres entiers seulement : getFormData lit la valeur avec Integer.parseInt.
        assertEquals(InputType.TYPE_CLASS_NUMBER, ((TextView) a.findViewById(R.id.valeur_colis)).getInputType());
        // Whitespace-only values such as "  " and " " count as missing, the same as "".
        fill(a, "  ", "", "", "", " ", "");
        save(a);
        assertErrors(a, "Le nom est requis", "Le prénom est requis", "Le numéro de téléphone est requis",
                "Le numéro du destinataire est requis", "Le titre du colis est requis", "La valeur du colis est requise");

        // Seven-digit phones are rejected as invalid, and 499 is one below the 500 FCFA minimum.
        fill(a, "N", "P", "7080001", "7080001", "T", "499");
        save(a);
        assertErrors(a, null, null, "Numéro de téléphone invalide", "Numéro du destinataire invalide", null,
                "La valeur doit être supérieure ou égale à 500 FCFA");

        // Eight-digit numbers starting with 8 or 9 are refused on both phone layouts with the same
        // "destinataire incorrect" text. The word "cinq" does not parse as a number.
        fill(a, "N", "P", "80800011", "90800012", "T", "cinq");
        save(a);
        assertErrors(a, null, null, "Numéro du destinataire incorrect", "Numéro du destinataire incorrect", null, "Valeur invalide");

        // A sender starting with "00" is accepted, while "1500.5" fails because only whole numbers
        // parse.
        fill(a, "N", "P", "00800011", "70800013", "T", "1500.5");
        save(a);
        assertErrors(a, null, null, null, null, null, "Valeur invalide");

        // Identical sender and recipient numbers put the error on the recipient layout only.
        fill(a, "N", "P", "50800011", "50800011", "T", "500");
        save(a);
        assertErrors(a, null, null, null, "Le numéro du destinataire et de l'expediteur doivent être différent", null, null);

        // The recipient "70800003" is the logged-in user's "+22670800003" without its prefix, so
        // it is refused as the user's own number.
        fill(a, "N", "P", "60800011", "70800003", "T", "500");
        save(a);
        assertErrors(a, null, null, null, "Le numéro du destinataire doit être différent du vôtre", null, null);
        // While any field has an error, saving never reaches the location permission request.
        assertNull(shadowOf(a).getLastRequestedPermission());

        fill(a, "N", "P", "00800011", "70800013", "T", "500");
        save(a);
        assertErrors(a, null, null, null, null, null, null);
        // A form that passes validation clears every error and moves on to requesting location.
        assertArrayEquals(LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void depositLimitsOrdinaireLivreurFilleuleAndSuperOnly() {
        String[] roles = {"ordinaire", "livreur_filleule", "super"};
        for (int i = 0; i < roles.length; i++) {
            // Each role logs in with a distinct phone and premium level (i + 1), with a caution of
            // 4999 against a value of 5000.
            TestSupport.logIn("+2267081000" + i, i + 1, roles[i], 4999);
            NewCourseActivity a = open();
            // Location is granted and planted beforehand, so that the caution check is the only
            // thing that can stop the save.
            shadowOf(a.getApplication()).grantPermissions(LOCATION);
            locate(12.37, -1.52);
            fill(a, "N", "P", "70810011", "70810012", "T", "5000");
            save(a);
            assertEquals(roles[i], "Caution insuffisante !", dialogText());
            // A refused save starts no activity, neither the OTP screen nor a permission intent.
            assertNull(shadowOf(a).getNextStartedActivity());
        }

        // The ecommercant role with a caution of 0 is not refused; its save reaches the OTP
        // screen.
        TestSupport.logIn("+22670810004", 4, "ecommercant", 0);
        NewCourseActivity a = open();
        shadowOf(a.getApplication()).grantPermissions(LOCATION);
        // Une position sur l'équateur (lat 0.0) reste une position.
        locate(0.0, -1.52);
        fill(a, "N", "P", "70810011", "70810012", "T", "5000");
        save(a);
        assertEquals(2, awaitOtpScreen(a).getIntExtra(CodeOtpActivity.CODE, 0));
    }

    @Test
    public void saveFailuresShowWhatTheCodeSays() {
        SharedPreferencesHelper session = TestSupport.logIn("+22670820001", 1, "ordinaire", 10000);
        NewCourseActivity a = open();
        fill(a, "N", "P", "70820011", "70820012", "T", "5000");
        save(a);
        // This denies the location request, which produces a dialog rather than a toast.
        answer(a, false);
        assertEquals("La permission de localisation est nécessaire pour enregistrer une livraison", dialogText());

        shadowOf(a.getApplication()).grantPermissions(LOCATION);
        // With permission granted but no last known fix, the "Impossible d'obtenir" message
        // appears.
        save(a);
        assertEquals("Impossible d'obtenir votre position. Veuillez activer la localisation GPS et réessayer.", dialogText());

        // Only (0, 0) is treated as unavailable; the deposit test shows that latitude 0 with
        // longitude -1.52 is accepted.
        locate(0.0, 0.0);
        save(a);
        assertEquals("Position non disponible. Veuillez activer votre GPS et réessayer.", dialogText());

        // Le serveur ne voit qu'une caution de 1000 : il refuse, l'écran montre son message.
        backend().seedUser("+22670820001", 1, 1000);
        locate(12.37, -1.52);
        save(a);
        // The app's own check passes on the session caution of 10000, so this message comes from
        // the server's answer.
        await(() -> "Caution insuffisante".equals(dialogText()));

        backend().setDisabled("+22670820001", true);
        save(a);
        await(() -> dialogText().startsWith("Votre compte a été désactiver"));
        // button1 is the positive button. Pressing it clears the session token and starts
        // WelcomeActivity.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();
        assertEquals("", session.getToken());
        assertEquals(WelcomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    private static NewCourseActivity open() {
        // setup() runs create, start and resume, so views and listeners are ready when the method
        // returns.
        return Robolectric.buildActivity(NewCourseActivity.class).setup().get();
    }

    /**
     * Values map by position to the ids below. Exactly six are expected, and fewer throws
     * ArrayIndexOutOfBoundsException.
     */
    private static void fill(Activity a, String... values) {
        int[] ids = {R.id.nom_expediteur, R.id.prenom_expediteur, R.id.phone_expediteur, R.id.destintaire_phone, R.id.titre_colis, R.id.valeur_colis};
        for (int i = 0; i < ids.length; i++) {
            ((TextView) a.findViewById(ids[i])).setText(values[i]);
        }
    }

    private static void save(Activity a) {
        a.findViewById(R.id.save_course).performClick();
        // This runs any work the click posted to the main looper before the assertions read the
        // screen.
        idle();
    }

    /**
     * A null in expected means that layout must show no error. The list is compared in the same
     * field order that fill uses.
     */
    private static void assertErrors(Activity a, String... expected) {
        int[] ids = {R.id.nom_expediteur_layout, R.id.prenom_expediteur_layout, R.id.phone_expediteur_layout,
                R.id.destinataire_colis_layout, R.id.titre_colis_layout, R.id.valeur_colis_layout};
        List<String> errors = new ArrayList<>();
        for (int id : ids) {
            CharSequence e = ((TextInputLayout) a.findViewById(id)).getError();
            errors.add(e == null ? null : e.toString());
        }
        assertEquals(Arrays.asList(expected), errors);
    }

    /** The system's answer to the last permission request. */
    private static void answer(Activity a, boolean grant) {
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        int[] results = new int[r.requestedPermissions.length];
        // Every requested permission gets the same answer.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // On a grant, the permissions are also granted on the application so that later
        // self-checks agree with the answer given here.
        if (grant) shadowOf(a.getApplication()).grantPermissions(r.requestedPermissions);
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
        idle();
    }

    /** Chooses camera (0) or gallery (1) in the picker dialog and answers the started activity. */
    private static void pick(Activity a, int option, Intent result) {
        // The first idle lets the picker dialog appear before it is looked up.
        idle();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(picker).clickOnItem(option);
        idle();
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, result);
        idle();
        // Clearing the queue keeps the picker's intents from being read later by awaitOtpScreen or
        // by getNextStartedActivity.
        shadowOf(a).clearNextStartedActivities();
    }

    private static void pickGalleryPng(Activity a) {
        Uri uri = Uri.parse("content://media/external/images/media/8");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(2000, 1600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The content resolver serves these PNG bytes for the URI, so the activity can read the
        // picked image back.
        shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        pick(a, 1, new Intent().setData(uri));
    }

    /** The OTP screen once the backend has answered (permission requests are started intents too). */
    private static Intent awaitOtpScreen(Activity a) {
        await(() -> {
            Intent i = shadowOf(a).peekNextStartedActivity();
            // peek rather than get, so that non-OTP intents are not consumed while polling; the
            // matching intent is taken afterwards.
            return i != null && i.getComponent() != null && i.getComponent().getClassName().equals(CodeOtpActivity.class.getName());
        });
        return shadowOf(a).getNextStartedActivity();
    }

    private static void locate(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        LocationManager m = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // This is the last known GPS fix the save is expected to use. Without it, saving shows the
        // "Impossible d'obtenir votre position" dialog.
        shadowOf(m).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The message of the latest dialog (DialogUtils' error layout or an alert's message). */
    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView t = d == null ? null : d.findViewById(R.id.dialogMessage);
        // It falls back to the standard alert message view. It returns "" when there is no dialog
        // or no message view, so polling with equals or startsWith never hits a null.
        if (t == null && d != null) t = d.findViewById(android.R.id.message);
        return t == null ? "" : t.getText().toString();
    }

    private static JSONObject get(String route, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend().baseUrl() + route).openConnection();
        c.setRequestProperty("Authorization", "Bearer " + token);
        // This reads the whole response body as one token (the \A delimiter) and parses it as
        // JSON.
        return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
    }
}
