/*
 * Robolectric tests that drive MainActivity against the test backend reached through TestSupport.
 * They cover the accounting tab's sales, counts and monthly chart, the logout forced by a disabled
 * account, profile display and update with a gallery photo, field-by-field validation, the fields
 * hidden for filleul roles, an update answered after leaving the screen, and logout emptying Room
 * and the session. Each test stores a session with TestSupport.logIn, builds the activity with
 * main(), taps views through click() so posted work runs, and waits for asynchronous answers with
 * TestSupport.await.
 */
package com.almerix.audace.colis_assurance.colis_assurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.almerix.audace.colis_assurance.colis_assurance.Apis.Apis;
import com.almerix.audace.colis_assurance.colis_assurance.backend.BackendCallBack;
import com.almerix.audace.colis_assurance.colis_assurance.data.local.AppDatabase;
import com.almerix.audace.colis_assurance.colis_assurance.helpers.SharedPreferencesHelper;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

/** J18 accounting (default tab of ecommercant) and J19 profile, through MainActivity and the stub backend. */
@RunWith(RobolectricTestRunner.class)
public class AccountingProfileTest {
    /**
     * Exact toast text after a successful profile update; saveAndAwaitToast compares the latest
     * toast against it.
     */
    private static final String SAVED = "Votre Profile a été actualisé avec succès";
    /**
     * Bytes the shadow content resolver serves as the picked image in
     * profileUpdateWithPickedPhoto.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    @Before
    public void setUp() {
        // Runs before each test, ahead of any login, seeding or activity start the test does.
        TestSupport.backend();
    }

    private static String text(Activity a, int id) {
        // The TextView cast also fits the input fields, since EditText extends TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) {
        // performClick runs the listener right away; TestSupport.idle() follows so the next
        // assertion sees the work the click posted.
        a.findViewById(id).performClick();
        TestSupport.idle();
    }

    private static MainActivity main() {
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // its first screen and requests begin here.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Logged in with a stored profile, Profile tab tapped. */
    private static MainActivity profile(String phone, int state, String role) {
        // Session stored with last argument 0, then the profile fields are added to the
        // preferences.
        SharedPreferencesHelper s = TestSupport.logIn(phone, state, role, 0);
        s.setName("Ouedraogo");
        s.setPrenom("Awa");
        s.setEntreprise("Awa Express");
        s.setStartingPrice("1000.00");
        // Preferences are filled before the activity and the Profile tab exist, so the form shows
        // these stored values.
        MainActivity a = main();
        click(a, R.id.nav_profile);
        return a;
    }

    private static void saveAndAwaitToast(Activity a) {
        // Count taken before the click so the wait ends on a new toast, not one left from earlier
        // in the test.
        int n = ShadowToast.shownToastCount();
        click(a, R.id.update_profile);
        TestSupport.await(() -> ShadowToast.shownToastCount() > n);
        assertEquals(SAVED, ShadowToast.getTextOfLatestToast());
    }

    /** Waits for the alert dialog, then taps its positive button. */
    private static void confirm() {
        // The dialog appears only after an asynchronous answer, so it is polled for before its
        // positive button is tapped.
        TestSupport.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    /** J18: sales and counts of the merchant and its couriers' done deliveries, and the monthly chart. */
    @Test
    public void accountingShowsServerStatistics() {
        TestSupport.logIn("+22679820001", 4, "ecommercant", 0);
        // Courier seeded with state 5 and the merchant's phone as fourth argument, which links it
        // to the merchant as sponsor.
        TestSupport.backend().seedUser("+22679820002", 5, 0, "+22679820001");
        // Two status 2 deliveries, 1500 and 2500, plus one status 1 of 9000; the expected 4,000
        // FCFA and count 2 show only status 2 counts, for the merchant and its courier alike.
        TestSupport.backend().seedDelivery("+22679820001", 2, 1500);
        TestSupport.backend().seedDelivery("+22679820002", 2, 2500);
        TestSupport.backend().seedDelivery("+22679820001", 1, 9000);
        MainActivity a = main();
        // Waits on the daily figure because the statistics arrive asynchronously; the other
        // figures are asserted right after, so the test expects them filled by then.
        TestSupport.await(() -> text(a, R.id.tvVentesJour).equals("4,000 FCFA"));
        assertEquals("4,000 FCFA", text(a, R.id.tvVentesMois));
        assertEquals("2", text(a, R.id.tvLivraisonsJour));
        assertEquals("2", text(a, R.id.tvLivraisonsMois));
        LineChart chart = a.findViewById(R.id.chart);
        List<Entry> entries = chart.getData().getDataSets().get(0).getEntries();
        // Current month index, 0 to 11, computed in UTC; both done deliveries are expected in that
        // bucket.
        int month = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.MONTH);
        assertEquals(12, entries.size());
        // All 12 points have x equal to their month index and y 2 for the current month, 0
        // elsewhere; in March, for instance, index 2 holds 2 and the other eleven hold 0.
        for (int i = 0; i < 12; i++) {
            assertEquals(i, entries.get(i).getX(), 0f);
            assertEquals(i == month ? 2f : 0f, entries.get(i).getY(), 0f);
        }
        assertEquals("Jan", chart.getXAxis().getValueFormatter().getFormattedValue(0));
        assertEquals("Dec", chart.getXAxis().getValueFormatter().getFormattedValue(11));
    }

    /** J18: a 405 (disabled account) clears the session and returns to WelcomeActivity. */
    @Test
    public void disabledAccountIsLoggedOut() {
        SharedPreferencesHelper s = TestSupport.logIn("+22679820003", 4, "ecommercant", 0);
        // The account is disabled on the backend before the activity starts, so its first request
        // gets the 405 that leads to the dialog confirmed below.
        TestSupport.backend().setDisabled("+22679820003", true);
        MainActivity a = main();
        confirm();
        // After confirmation the stored token and role read as empty strings, not null.
        assertEquals("", s.getToken());
        assertEquals("", s.getRole());
        // getNextStartedActivity returns the intent MainActivity launched, and isFinishing shows
        // it closed itself.
        assertEquals(WelcomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    /** J19: stored profile shown, photo picked from the gallery, update stored, photo previewed. */
    @Test
    public void profileUpdateWithPickedPhoto() {
        // State 3 with role super keeps company and starting price visible, unlike the filleul
        // roles in profileChecksAndFilleulRoles.
        MainActivity a = profile("+22679820004", 3, "super");
        assertEquals("Ouedraogo", text(a, R.id.inputNom));
        assertEquals("Awa", text(a, R.id.inputPrenom));
        assertEquals("+22679820004", text(a, R.id.inputPhone));
        assertFalse(a.findViewById(R.id.inputPhone).isEnabled());
        assertEquals("Awa Express", text(a, R.id.inputEntreprise));
        assertEquals("1000.00", text(a, R.id.inputStartingPrice));
        click(a, R.id.profilePicture);
        // With no photo yet, tapping the picture only shows a toast.
        assertEquals("Aucune photo disponible", ShadowToast.getTextOfLatestToast());

        click(a, R.id.editProfilePictureButton);
        // The edit button starts an activity for result; Robolectric records the intent instead of
        // launching anything.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The shadow resolver serves the PNG bytes for this URI, so the app can read the chosen
        // image with no real gallery.
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(PNG));
        // Delivers RESULT_OK with the URI as if it had been picked, before the price is changed
        // and the form saved.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        ((TextView) a.findViewById(R.id.inputStartingPrice)).setText("1500");
        saveAndAwaitToast(a);

        SharedPreferencesHelper s = new SharedPreferencesHelper(a);
        // "1500" typed is stored and shown again as "1500.00", so the price comes back with two
        // decimals.
        assertEquals("1500.00", s.getStartingPrice());
        assertEquals("1500.00", text(a, R.id.inputStartingPrice));
        assertEquals("Awa Express", s.getEntreprise());
        // The photo URL must lie under the backend's storage URL in profiles/, showing the upload
        // reached the server.
        assertTrue(s.getProfilePhotoUrl().startsWith(TestSupport.backend().storageUrl() + "profiles/"));
        // Glide's request on the picture holds the new URL
        Object load = a.findViewById(R.id.profilePicture).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
        // Relies on the request's string form containing "[model=" followed by the URL and a
        // comma.
        assertTrue(String.valueOf(load).contains("[model=" + s.getProfilePhotoUrl() + ","));
        click(a, R.id.profilePicture);
        // Once a photo is set, tapping the picture opens a dialog holding imagePreview instead of
        // the toast.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.imagePreview));
    }

    /** Each check stops at its own field; both filleul roles neither see nor need company and price. */
    @Test
    public void profileChecksAndFilleulRoles() {
        MainActivity a = profile("+22679820005", 3, "super");
        // Parallel arrays: inputs[i] belongs to layouts[i], in the order the form checks them.
        int[] inputs = {R.id.inputNom, R.id.inputPrenom, R.id.inputEntreprise, R.id.inputStartingPrice};
        int[] layouts = {R.id.inputNomLayout, R.id.inputPrenomLayout, R.id.inputEntrepriseLayout, R.id.inputStartingPriceLayout};
        for (int id : inputs) {
            ((TextView) a.findViewById(id)).setText("");
        }
        // Each pass saves, expects an error on field i and none on later fields, then fills field
        // i with "7" so the next pass reaches i + 1; pass 0 flags inputNomLayout only.
        for (int i = 0; i < 4; i++) {
            click(a, R.id.update_profile);
            assertNotNull(((TextInputLayout) a.findViewById(layouts[i])).getError());
            for (int j = i + 1; j < 4; j++) {
                assertNull(((TextInputLayout) a.findViewById(layouts[j])).getError());
            }
            ((TextView) a.findViewById(inputs[i])).setText("7");
        }
        // A malformed price is refused on its field; nothing is sent (the loader shows just before sending)
        Dialog before = ShadowDialog.getLatestDialog();
        ((TextView) a.findViewById(R.id.inputStartingPrice)).setText("12.5.3");
        // "12.5.3" is non-empty but has two dots, so it is refused with the validity message
        // rather than passing.
        click(a, R.id.update_profile);
        assertEquals("Veuillez renseigner un prix de départ valide",
                String.valueOf(((TextInputLayout) a.findViewById(R.id.inputStartingPriceLayout)).getError()));
        // The latest dialog is still the one captured before the click, so no loader appeared.
        assertSame(before, ShadowDialog.getLatestDialog());

        String[] roles = {"livreur_filleule", "ecommercantFilleule"};
        for (int i = 0; i < 2; i++) {
            // 2 + 3 * i gives state 2 for the first role and 5 for the second, each with its own
            // phone.
            MainActivity f = profile("+2267982001" + i, 2 + 3 * i, roles[i]);
            assertEquals(View.GONE, f.findViewById(R.id.inputEntrepriseLayout).getVisibility());
            assertEquals(View.GONE, f.findViewById(R.id.inputStartingPriceLayout).getVisibility());
            ((TextView) f.findViewById(R.id.inputEntreprise)).setText("");
            ((TextView) f.findViewById(R.id.inputStartingPrice)).setText("");
            // The hidden company and price fields were emptied, yet the save succeeds, so their
            // checks are skipped for these roles.
            saveAndAwaitToast(f);
        }
    }

    /** Profile left before the update's answer: the answer only hides the loader; the server has the update. */
    @Test
    public void profileLeftBeforeUpdateAnswer() {
        // seedUser returns the sponsor's token, used later to read back its filleuls from the
        // server.
        String sponsor = TestSupport.backend().seedUser("+22679820020", 3, 0);
        MainActivity a = profile("+22679820021", 2, "livreur_filleule");
        // The user is seeded with the sponsor's phone as fourth argument, so it becomes the
        // sponsor's filleul.
        TestSupport.backend().seedUser("+22679820021", 2, 0, "+22679820020");
        ((TextView) a.findViewById(R.id.inputNom)).setText("Kabore");
        // Clicked without idle, so the update is still pending when the tab changes.
        a.findViewById(R.id.update_profile).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        a.findViewById(R.id.nav_finance).performClick();
        // Runs the tab switch now, so the profile screen is gone before the answer arrives.
        a.getSupportFragmentManager().executePendingTransactions();
        // The late answer must still hide the loader even though its screen has left.
        TestSupport.await(() -> !loading.isShowing());
        // The server holds the new name even though the profile screen never handled the answer.
        assertEquals("Kabore", serverName(sponsor));
    }

    /** The name the server holds for the sponsor's only filleul. */
    private static String serverName(String sponsorToken) {
        AtomicReference<String> name = new AtomicReference<>();
        // The callback stores the name in the AtomicReference that await polls; either failure
        // path throws an AssertionError.
        Apis.getListFilleuls(1, sponsorToken, new BackendCallBack() {
            @Override
            public void onSuccess(int code, String body) {
                try {
                    // Reads data.filleuls[0].name; the sponsor has one filleul here, so index 0 is
                    // the updated user.
                    name.set(new JSONObject(body).getJSONObject("data").getJSONArray("filleuls").getJSONObject(0).getString("name"));
                } catch (JSONException e) {
                    throw new AssertionError(code + " " + body, e);
                }
            }

            @Override
            public void onFailure(String error) {
                throw new AssertionError(error);
            }
        });
        // Polls until the callback has stored a name.
        TestSupport.await(() -> name.get() != null);
        return name.get();
    }

    /** Logout, after confirming, empties Room (filled by the Finance tab) and the session, back to WelcomeActivity. */
    @Test
    public void logoutClearsRoomAndSession() {
        // Caution stored as 2000; after logout getCurrentCaution is expected to read 0.
        SharedPreferencesHelper s = TestSupport.logIn("+22679820006", 3, "super", 2000);
        MainActivity a = main();
        click(a, R.id.nav_finance);
        // The Finance tab fills operations and wallet rows; waiting for a count above 0 makes the
        // later drop to 0 meaningful.
        TestSupport.await(() -> rows() > 0);
        click(a, R.id.nav_profile);
        click(a, R.id.logout);
        confirm();
        // Polled, since Room may be emptied after the confirmation returns.
        TestSupport.await(() -> rows() == 0);
        assertEquals("", s.getToken());
        assertEquals("", s.getPhone());
        assertEquals("", s.getRole());
        assertEquals(0, s.getCurrentCaution());
        assertEquals(WelcomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    /** Operations and wallet rows in Room. */
    private static long rows() {
        // Uses the app's singleton database and sums both tables' counts in one scalar query; 3
        // operations and 1 wallet row give 4.
        try (Cursor c = AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).getOpenHelper().getReadableDatabase()
                .query("SELECT (SELECT COUNT(*) FROM operations_table) + (SELECT COUNT(*) FROM wallet_table)")) {
            // A SELECT without FROM yields exactly one row, so moveToFirst's result is not
            // checked.
            c.moveToFirst();
            return c.getLong(0);
        }
    }
}
