/*
 * Tests the Parrainage tab of MainActivity and the filleul detail screen against the stub backend.
 * Each test seeds users and deliveries first, then calls openTab, which logs in, sets the
 * displayed name, builds MainActivity and taps the tab. Results that arrive asynchronously are
 * polled with await. Shared helpers lay out RecyclerViews so their rows exist, read the latest
 * dialog's text, and open DetailsFilleulesActivity from a tapped row. The Room database is emptied
 * before each test because it survives from one test to the next.
 */
package com.almerix.audace.colis_assurance.colis_assurance;

import static com.almerix.audace.colis_assurance.colis_assurance.TestSupport.await;
import static com.almerix.audace.colis_assurance.colis_assurance.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.almerix.audace.colis_assurance.colis_assurance.Apis.Apis;
import com.almerix.audace.colis_assurance.colis_assurance.backend.BackendCallBack;
import com.almerix.audace.colis_assurance.colis_assurance.data.local.AppDatabase;
import com.almerix.audace.colis_assurance.colis_assurance.helpers.SharedPreferencesHelper;
import com.almerix.audace.colis_assurance.colis_assurance.stub.Backend;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** The Parrainage tab against the stub backend: J15 filleuls and adding one, J16 a filleul's deliveries, J17 promo sponsorship. */
@RunWith(RobolectricTestRunner.class)
public class ParrainageTest {
    /**
     * This is the same instance that TestSupport.backend() returns, and it is used for seeding and
     * for checking what the server stored.
     */
    private Backend backend;
    /**
     * openTab sets this. Tests read it to change the caution or to read the stored referral code.
     */
    private SharedPreferencesHelper session;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend();
        // a device after logout: Room empty (the database outlives each test's application)
        Thread clear = new Thread(() -> AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).clearAllTables());
        clear.start();
        clear.join();
    }

    /** The Parrainage tab of a signed-in user of that role, as MainActivity opens it. */
    private Activity openTab(String phone, int premium, String role, long caution) {
        session = TestSupport.logIn(phone, premium, role, caution);
        // These names produce the "SAWADOGO AWA" header that the filleul test checks.
        session.setName("Sawadogo");
        session.setPrenom("Awa");
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(R.id.nav_parrainage).performClick();
        idle();
        return main;
    }

    private static String text(Object root, int id) {
        View v = root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    private static View row(Activity a, int list, int i) {
        RecyclerView rv = a.findViewById(list);
        // Measuring and laying out at a fixed 1080x1920 makes the RecyclerView create its child
        // views; without this, getChildAt would have nothing to return.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv.getChildAt(i);
    }

    private static String dialogText(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        // This returns "" while the latest dialog is hidden or lacks the view, so polling waits
        // instead of failing.
        View v = d.isShowing() ? d.findViewById(id) : null;
        return v == null ? "" : ((TextView) v).getText().toString();
    }

    /** Taps the filleul row i of the tab and opens the screen it starts. */
    private static Activity details(Activity main, int i) {
        row(main, R.id.recycleViewFilleules, i).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailsFilleulesActivity.class.getName(), intent.getComponent().getClassName());
        // The detail screen is built from the very intent the row tap started, including its
        // extras.
        return Robolectric.buildActivity(DetailsFilleulesActivity.class, intent).setup().get();
    }

    private static int count(Activity d) {
        // This counts through the adapter rather than visible rows, so it needs no layout pass.
        return ((RecyclerView) d.findViewById(R.id.recyclerViewCourses)).getAdapter().getItemCount();
    }

    @Test
    public void j15FilleulsListAndAdd() {
        String me = "+22675150101", f1 = "+22675150102";
        backend.seedUser(me, 3, 5000);
        // The fourth argument names the sponsor, which makes f1 a filleul of me.
        backend.seedUser(f1, 2, 0, me);
        backend.seedDelivery(f1, 2, 1000);
        // Two deliveries are seeded with statut 2 and 0, yet the row is expected to show a count
        // of "1".
        backend.seedDelivery(f1, 0, 1000);
        Activity main = openTab(me, 3, "super", 5000);
        await(() -> text(main, R.id.count_filleules).equals("1 Filleul(s)"));
        assertEquals("SAWADOGO AWA", text(main, R.id.parrain_name));
        assertEquals(View.GONE, main.findViewById(R.id.emptyTextView).getVisibility());
        View first = row(main, R.id.recycleViewFilleules, 0);
        // The displayed phone drops "+226" and groups the digits in pairs: "+22675150102" becomes
        // "75-15-01-02".
        assertEquals("75-15-01-02", text(first, R.id.first_name));
        assertEquals("1", text(first, R.id.count_course));

        main.findViewById(R.id.fab).performClick();
        idle();
        Dialog add = ShadowDialog.getLatestDialog();
        ((TextView) add.findViewById(R.id.phone_filleule)).setText("75150103");
        add.findViewById(R.id.button_add).performClick();
        await(() -> dialogText(android.R.id.message).equals("Filleul ajouté."));
        // A successful add closes the input dialog, and the backend now holds an account for
        // "+22675150103".
        assertTrue(!add.isShowing() && backend.passwordOf("+22675150103") != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> text(main, R.id.count_filleules).equals("2 Filleul(s)"));
        assertEquals("75-15-01-03", text(row(main, R.id.recycleViewFilleules, 1), R.id.first_name));
    }

    /** Not 8 characters, a caution of 0 and a server refusal keep the dialog open with their message. */
    @Test
    public void addFilleulChecksAndEmptyList() {
        String me = "+22675150201";
        Activity main = openTab(me, 4, "ecommercant", 0);
        await(() -> text(main, R.id.count_filleules).equals("0 Filleul(s)"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.emptyTextView).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.recycleViewFilleules).getVisibility());

        main.findViewById(R.id.fab).performClick();
        idle();
        Dialog add = ShadowDialog.getLatestDialog();
        TextInputLayout layout = add.findViewById(R.id.phone_filleul_layout);
        TextView phone = add.findViewById(R.id.phone_filleule);
        View ok = add.findViewById(R.id.button_add);
        ok.performClick();
        // Validation runs locally in the dialog, checking the required field first and then the
        // length (seven digits here).
        assertEquals("Le numéro de téléphone est requis", String.valueOf(layout.getError()));
        phone.setText("7515020");
        ok.performClick();
        assertEquals("Votre numéro de téléphone est incorrect", String.valueOf(layout.getError()));
        phone.setText("75150202");
        ok.performClick();
        idle();
        assertEquals(null, layout.getError());
        // A valid number with a caution of 0 passes the field check but shows the caution message
        // instead.
        assertTrue(dialogText(R.id.dialogMessage).startsWith("Veuillez déposer une caution"));
        session.setCurrentCaution(2000);
        // This is the user's own number without "+226" ("75150201"). The server refuses it, and
        // the dialog stays open with no account created.
        phone.setText(me.substring(4));
        ok.performClick();
        await(() -> dialogText(R.id.dialogMessage).equals("Ce numéro est déjà inscrit"));
        assertTrue(add.isShowing());
        assertEquals(null, backend.passwordOf("+22675150202"));
    }

    /** An add answered after the user left for Profile: the filleul is added, the loader hidden, nothing else shown. */
    @Test
    public void addAnsweredAfterLeavingTab() {
        Activity main = openTab("+22675150601", 3, "super", 5000);
        await(() -> text(main, R.id.count_filleules).equals("0 Filleul(s)"));
        main.findViewById(R.id.fab).performClick();
        idle();
        Dialog add = ShadowDialog.getLatestDialog();
        ((TextView) add.findViewById(R.id.phone_filleule)).setText("75150602");
        add.findViewById(R.id.button_add).performClick();
        Dialog loader = ShadowDialog.getLatestDialog();
        main.findViewById(R.id.nav_profile).performClick();
        ((AppCompatActivity) main).getSupportFragmentManager().executePendingTransactions();
        await(() -> !loader.isShowing()); // only the answer hides it
        assertTrue(backend.passwordOf("+22675150602") != null);
        // No dialog is shown after the loader and no toast appears, so the late answer only hides
        // the loader.
        assertEquals(loader, ShadowDialog.getLatestDialog());
        assertEquals(null, ShadowToast.getLatestToast());
    }

    @Test
    public void j16FilleulDeliveries() throws Exception {
        String me = "+22675150301", a = "+22675150302", b = "+22675150303";
        backend.seedUser(me, 3, 5000);
        backend.seedUser(a, 2, 0, me);
        backend.seedUser(b, 2, 0, me);
        int a1 = backend.seedDelivery(a, 2, 1000);
        backend.seedDelivery(b, 0, 1000);
        // The deliveries of filleul b and of the user are seeded too, so that the count of 1 shows
        // only a's delivery is listed.
        backend.seedDelivery(me, 0, 1000);
        Activity main = openTab(me, 3, "super", 5000);
        await(() -> text(main, R.id.count_filleules).equals("2 Filleul(s)"));
        Activity d = details(main, 0);
        await(() -> count(d) == 1);
        assertEquals("Courses de Filleul ", text(d, R.id.title));
        // Titles zero-pad the delivery id to five digits; id 7, for example, would read "Livraison
        // CA00007".
        assertEquals(String.format("Livraison CA%05d", a1), text(row(d, R.id.recyclerViewCourses, 0), R.id.course_title));

        // swipe to refresh: the listener the screen gave its SwipeRefreshLayout (what a pull calls)
        int a2 = backend.seedDelivery(a, 0, 1000);
        SwipeRefreshLayout swipe = d.findViewById(R.id.swipeRefreshLayout);
        // mListener is a private field of SwipeRefreshLayout, reached by reflection to call the
        // same callback a pull gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The refreshing indicator is set synchronously by onRefresh, before the reload completes.
        assertTrue(swipe.isRefreshing());
        await(() -> count(d) == 2 && !swipe.isRefreshing());
        // same second as the first one (the server's dates have whole seconds): either order
        assertTrue(String.format("Livraison CA%05d", a2).equals(text(row(d, R.id.recyclerViewCourses, 0), R.id.course_title))
                || String.format("Livraison CA%05d", a2).equals(text(row(d, R.id.recyclerViewCourses, 1), R.id.course_title)));
        d.findViewById(R.id.backButton).performClick();
        // The back button finishes the detail screen.
        assertTrue(d.isFinishing());
    }

    /** Rows are kept under each filleul's id: opening another filleul leaves them, and they are not the user's own (0). */
    @Test
    public void deliveriesCachedByFilleul() {
        String me = "+22675150401", a = "+22675150402", b = "+22675150403", c = "+22675150404";
        backend.seedUser(me, 3, 5000);
        backend.seedUser(a, 2, 0, me);
        backend.seedUser(b, 2, 0, me);
        backend.seedUser(c, 2, 0, me);
        int a1 = backend.seedDelivery(a, 0, 1000);
        backend.seedDelivery(b, 0, 1000);
        Activity main = openTab(me, 3, "super", 5000);
        await(() -> text(main, R.id.count_filleules).equals("3 Filleul(s)"));
        Activity da = details(main, 0);
        await(() -> count(da) == 1);
        Activity dc = details(main, 2);
        // c has no deliveries, so the count cannot signal completion; the end of refreshing is
        // awaited instead.
        await(() -> !((SwipeRefreshLayout) dc.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
        assertEquals(View.VISIBLE, dc.findViewById(R.id.emptyTextView).getVisibility());
        Activity db = details(main, 1);
        await(() -> count(db) == 1);
        // This reads Room directly, after b's and c's screens have loaded their own lists.
        Cursor rows = AppDatabase.getDatabase(main).query("SELECT userId FROM livraisons WHERE id = ?", new Object[] {a1});
        assertTrue(rows.moveToFirst());
        // a's delivery is still stored under a's id from the intent extra, not under 0.
        assertEquals(da.getIntent().getIntExtra("filleulId", 0), rows.getInt(0));
        assertEquals(1, count(da));
    }

    @Test
    public void j17PromoFilleulsAndReferralCode() {
        String me = "+22675150501", p1 = "+22675150502", newcomer = "+22675150503";
        backend.seedUser(me, 1, 0);
        backend.seedUser(p1, 1, 0, me);
        backend.seedDelivery(p1, 2, 1000);
        backend.seedDelivery(p1, 2, 1000);
        backend.seedDelivery(p1, 1, 1000);
        Activity main = openTab(me, 1, "ordinaire", 0);
        // Three deliveries are seeded for p1, two with statut 2 and one with statut 1. The
        // expected totals are "2 Livraison(s)" and "200 FCFA".
        await(() -> text(main, R.id.tv_total_filleuls).equals("1") && text(main, R.id.tv_total_commissions).equals("200 FCFA"));
        View r = row(main, R.id.recycleViewPromoFilleuls, 0);
        assertTrue(text(r, R.id.tv_filleul_name).matches("Nom\\d+ Prenom\\d+"));
        assertEquals(p1, text(r, R.id.tv_filleul_phone));
        assertEquals("2 Livraison(s)", text(r, R.id.tv_courses_count));
        assertEquals("200 FCFA", text(r, R.id.tv_commissions_amount));
        // The join date is expected to begin with the century digits "20".
        assertTrue(text(r, R.id.tv_joined_at).startsWith("Inscrit le : 20"));

        // no stored code: XXXXX and the generate button
        assertEquals("XXXXX", text(main, R.id.tv_referral_code));
        assertEquals(View.GONE, main.findViewById(R.id.btn_share_code).getVisibility());
        main.findViewById(R.id.btn_generate_code).performClick();
        // The generated code is awaited until the placeholder changes. It must match the backend's
        // record, be five characters long, and be saved in the session.
        await(() -> !text(main, R.id.tv_referral_code).equals("XXXXX"));
        String code = text(main, R.id.tv_referral_code);
        assertEquals(backend.referralCodeOf(me), code);
        assertEquals(5, code.length());
        assertEquals(code, session.getReferralCode());
        // Once a code exists, the generate button is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.btn_generate_code).getVisibility());

        // share through the chooser (an app that takes text/plain is installed)
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.share";
        app.activityInfo.name = "com.example.share.Share";
        // An app accepting text/plain sends is registered so that the share chooser has a target.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), app);
        main.findViewById(R.id.btn_share_code).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the SEND intent, whose text ends with the code.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Rejoins notre application avec mon code de parrainage : " + code, send.getStringExtra(Intent.EXTRA_TEXT));

        // a newcomer who logs in with that code (OTP request and check, code 1) joins the list
        int[] status = {0};
        // The callback records the HTTP status in a one-element array, or -1 on failure, so the
        // lambdas passed to await can read it.
        BackendCallBack done = new BackendCallBack() {
            @Override
            public void onSuccess(int c, String body) {
                status[0] = c;
            }

            @Override
            public void onFailure(String message) {
                status[0] = -1;
            }
        };
        Apis.sendCodeOtp(newcomer, code, done);
        await(() -> status[0] == 200);
        // The status is reset between the two calls, so the second await waits for the second
        // answer.
        status[0] = 0;
        Apis.checkOtpCode(newcomer, 0, 0, backend.lastCodeSentTo(newcomer), 1, 0, "", code, done);
        await(() -> status[0] == 200);
        // Tapping the tab again reloads the promo figures, which now include the newcomer.
        main.findViewById(R.id.nav_parrainage).performClick();
        await(() -> text(main, R.id.tv_total_filleuls).equals("2"));
        assertEquals(code, text(main, R.id.tv_referral_code));
    }
}
