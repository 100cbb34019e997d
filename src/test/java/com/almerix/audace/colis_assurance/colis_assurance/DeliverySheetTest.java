/*
 * Walks a delivery from a row in MainActivity's course lists through the bottom sheet, its
 * confirmation dialog and the OTP screen. It checks both the UI and the statut stored by the stub
 * backend. Helpers chain in order. open() taps the row and returns the sheet. page() selects a tab
 * and returns its fragment. confirm() taps a button and then the dialog's positive button. otp()
 * builds the OTP activity from the started intent, types the six digits and returns the next
 * intent. setUp grants location permission and sets a last known GPS fix, which ending a delivery
 * records as its end address. TimerPreferencesManager entries decide whether end is offered for
 * statut 1.
 */
package com.almerix.audace.colis_assurance.colis_assurance;

import static com.almerix.audace.colis_assurance.colis_assurance.TestSupport.await;
import static com.almerix.audace.colis_assurance.colis_assurance.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.almerix.audace.colis_assurance.colis_assurance.Fragment.CourseBottomSheetFragment;
import com.almerix.audace.colis_assurance.colis_assurance.Fragment.CourseFragment;
import com.almerix.audace.colis_assurance.colis_assurance.Fragment.CourseInfosLocalisation;
import com.almerix.audace.colis_assurance.colis_assurance.Fragment.InfoFragmentCourse;
import com.almerix.audace.colis_assurance.colis_assurance.Fragment.PhotoFragment;
import com.almerix.audace.colis_assurance.colis_assurance.Models.Livraison;
import com.almerix.audace.colis_assurance.colis_assurance.Utils.UtilsFunction;
import com.almerix.audace.colis_assurance.colis_assurance.data.local.AppDatabase;
import com.almerix.audace.colis_assurance.colis_assurance.helpers.SharedPreferencesHelper;
import com.almerix.audace.colis_assurance.colis_assurance.helpers.TimerPreferencesManager;
import com.almerix.audace.colis_assurance.colis_assurance.stub.Backend;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

/** J9 delivery sheet and J10 begin / end / cancel, from a row of the course lists to the OTP screen. */
@RunWith(RobolectricTestRunner.class)
public class DeliverySheetTest {
    private Backend backend;
    private Context app;
    private TimerPreferencesManager timers;

    @Before
    public void setUp() {
        backend = TestSupport.backend();
        app = RuntimeEnvironment.getApplication();
        timers = new TimerPreferencesManager(app);
        // Granted before any activity starts, so the sheet can read the fix set below without
        // asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // This fix (12.4, -1.48) later appears in the local database as the end address of the
        // delivery ended in beginThenEndDelivery.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(12.4);
        here.setLongitude(-1.48);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    private static MainActivity main() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the lists run their first load before a test looks for rows.
        idle();
        return a;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Taps the row of that delivery in tab 0 (En cours) or 1 (Historique); returns the sheet. */
    private static CourseBottomSheetFragment open(MainActivity a, int tab, int id) {
        ((TabLayout) a.findViewById(R.id.tab_layout)).getTabAt(tab).select();
        idle();
        CourseFragment courses = (CourseFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Each list page is found by tag "f" plus its tab index, the same scheme page() uses
        // inside the sheet.
        RecyclerView list = courses.getChildFragmentManager().findFragmentByTag("f" + tab).requireView().findViewById(R.id.recyclerViewCourses);
        // The id is zero-padded to five digits, e.g. id 42 gives "Livraison CA00042".
        String title = String.format(Locale.US, "Livraison CA%05d", id);
        View[] row = new View[1];
        // Rows arrive after an asynchronous load, so the laid-out children are scanned until one
        // has the title. A row not yet laid out is not found.
        await(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (text(list.getChildAt(i), R.id.course_title).equals(title)) row[0] = list.getChildAt(i);
            }
            return row[0] != null;
        });
        row[0].performClick();
        idle();
        CourseBottomSheetFragment sheet = null;
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof CourseBottomSheetFragment) sheet = (CourseBottomSheetFragment) f; // la dernière ouverte
        }
        // Checks that the sheet shows the tapped delivery, which also selects its Infos tab.
        assertEquals(title, text(page(sheet, 0).requireView(), R.id.tileIdLivraison));
        return sheet;
    }

    private static CourseBottomSheetFragment show(MainActivity a, Livraison l) {
        CourseBottomSheetFragment sheet = new CourseBottomSheetFragment();
        Bundle args = new Bundle();
        args.putSerializable("course", l);
        sheet.setArguments(args);
        sheet.show(a.getSupportFragmentManager(), null);
        idle();
        return sheet;
    }

    private static Fragment page(CourseBottomSheetFragment sheet, int index) {
        ((TabLayout) sheet.requireView().findViewById(R.id.tab_layout)).getTabAt(index).select();
        idle();
        return sheet.getChildFragmentManager().findFragmentByTag("f" + index);
    }

    /** Which of begin, end, cancel are shown, e.g. "begin cancel". */
    private static String buttons(View info) {
        // Each visible button adds a leading space and trim() removes the first, so no visible
        // button gives "".
        String s = "";
        if (info.findViewById(R.id.begin_course).getVisibility() == View.VISIBLE) s += " begin";
        if (info.findViewById(R.id.end_course).getVisibility() == View.VISIBLE) s += " end";
        if (info.findViewById(R.id.cancel_course).getVisibility() == View.VISIBLE) s += " cancel";
        return s.trim();
    }

    private static int fill(View info, int circle) {
        // Reads the circle's fill as the default colour of its GradientDrawable; the circle's
        // background must be a GradientDrawable with a colour set.
        return ((GradientDrawable) info.findViewById(circle).getBackground()).getColor().getDefaultColor();
    }

    /** Taps the button of the sheet's Infos page and "Oui" in its confirmation. */
    private static void confirm(CourseBottomSheetFragment sheet, int button) {
        page(sheet, 0).requireView().findViewById(button).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static Intent started(Activity a) {
        Intent[] next = new Intent[1];
        // getNextStartedActivity() consumes the intent, so the first non-null one is kept and the
        // short-circuit stops further polling.
        await(() -> next[0] != null || (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The OTP screen started by the sheet, its code typed and sent; returns the next screen. */
    private static Intent otp(Activity from, int codeEcran, String phone, String code) {
        Intent intent = started(from);
        // The extra selects the OTP purpose; the tests use 2 to begin, 3 to end and 4 to cancel. 0
        // means the extra is missing.
        assertEquals(codeEcran, intent.getIntExtra(CodeOtpActivity.CODE, 0));
        assertEquals(phone, intent.getStringExtra(CodeOtpActivity.PHONE_NUMBER));
        CodeOtpActivity screen = Robolectric.buildActivity(CodeOtpActivity.class, intent).setup().get();
        idle();
        int[] boxes = {R.id.otp_edit_box1, R.id.otp_edit_box2, R.id.otp_edit_box3, R.id.otp_edit_box4, R.id.otp_edit_box5, R.id.otp_edit_box6};
        // One digit per box; code must have at least six characters.
        for (int i = 0; i < 6; i++) ((TextView) screen.findViewById(boxes[i])).setText(code.substring(i, i + 1));
        screen.findViewById(R.id.btn_verify_phone_number).performClick();
        return started(screen);
    }

    private static String phone(String prefix, int id) {
        // Formats prefix plus the seven-digit id, drops the four-character "+226", then puts a
        // hyphen after each pair except the last. For prefix "+2265" and id 42: "+22650000042",
        // then "50000042", then "50-00-00-42".
        return String.format(Locale.US, prefix + "%07d", id).substring(4).replaceAll("(..)(?!$)", "$1-");
    }

    /** J9: a tap on a row opens the sheet: tabs, infos of the server's delivery, begin for statut 0. */
    @Test
    public void rowOpensDeliverySheet() {
        TestSupport.logIn("+22676071001", 3, "super", 100000);
        // Statut 0 with value 2500, shown as "2,500 FCFA" with a comma grouping separator; the row
        // is looked for in tab 1.
        int id = backend.seedDelivery("+22676071001", 0, 2500);
        CourseBottomSheetFragment sheet = open(main(), 1, id);
        TabLayout tabs = sheet.requireView().findViewById(R.id.tab_layout);
        assertEquals("Infos", tabs.getTabAt(0).getText());
        assertEquals("Localisation", tabs.getTabAt(1).getText());
        assertEquals("Photos", tabs.getTabAt(2).getText());
        Fragment infos = page(sheet, 0);
        assertTrue(infos instanceof InfoFragmentCourse);
        View v = infos.requireView();
        assertEquals("Colis " + id, text(v, R.id.bottom_sheet_titre));
        assertEquals("Test-Expediteur | " + phone("+2265", id), text(v, R.id.bottom_sheet_course_expediteur));
        assertEquals(phone("+2266", id), text(v, R.id.bottom_sheet_course_destinataire));
        assertEquals("2,500 FCFA", text(v, R.id.bottom_sheet_course_description_value));
        assertTrue(text(v, R.id.bottom_sheet_course_date).matches("\\d\\d (janvier|février|mars|avril|mai|juin|juillet|août"
                + "|septembre|octobre|novembre|décembre), 20\\d\\d \\d\\d:\\d\\d"));
        // the server's six fraction digits are microseconds, not milliseconds
        assertEquals(UtilsFunction.formatDate("2024-03-05T10:20:30.000000Z"), UtilsFunction.formatDate("2024-03-05T10:20:30.999999Z"));
        // Statut 0 offers only begin, and no remaining time is shown.
        assertEquals("begin", buttons(v));
        assertEquals("", text(v, R.id.endTime));
        assertTrue(page(sheet, 1) instanceof CourseInfosLocalisation);
        assertTrue(page(sheet, 2) instanceof PhotoFragment);
    }

    /** J10: begin with the sender's code (statut 1, 24 h timer), then end with the recipient's code and the position. */
    @Test
    public void beginThenEndDelivery() {
        String token = TestSupport.logIn("+22676071002", 3, "super", 100000).getToken();
        String sender = "+22676071902", recipient = "+22676071903";
        int id = TestSupport.storeDelivery(token, "{expediteur:{phone:'" + sender + "'},destinataire:{phone:'" + recipient + "'},colis:{title:'Radio',value:1000}}");
        MainActivity a = main();
        confirm(open(a, 1, id), R.id.begin_course);
        // Begin sends the code to the sender; the OTP screen gets purpose 2 and that phone.
        Intent next = otp(a, 2, sender, backend.lastCodeSentTo(sender));
        assertEquals(1, backend.statutOf(id));
        // A successful begin sets statut 1 and starts that delivery's timer.
        assertTrue(timers.isTimerValid(id));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // The intent the OTP screen ends with is used to start the next MainActivity, where the
        // delivery is now in the current list (tab 0).
        MainActivity b = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        CourseBottomSheetFragment sheet = open(b, 0, id);
        View info = page(sheet, 0).requireView();
        assertEquals("end cancel", buttons(info));
        // Accepts a full 24 h or a few seconds less, to absorb time spent since begin.
        assertTrue(text(info, R.id.endTime).matches("Temps restant: (24:00:00|23:59:5\\d)"));
        confirm(sheet, R.id.end_course);
        // End sends the code to the recipient and uses purpose 3.
        otp(b, 3, recipient, backend.lastCodeSentTo(recipient));
        assertEquals(2, backend.statutOf(id));
        // Ending the delivery removes its timer.
        assertFalse(timers.isTimerValid(id));

        // The history row is opened in a new MainActivity before the local table is read. The
        // table must then hold statut 2 and the setUp fix as the end address.
        open(main(), 1, id);
        Cursor c = AppDatabase.getDatabase(app).getOpenHelper().getReadableDatabase()
                .query("SELECT statut, adresse_fin_lat, adresse_fin_longitude FROM livraisons WHERE id = ?", new Object[]{id});
        assertTrue(c.moveToFirst());
        assertEquals(2, c.getInt(0));
        assertEquals(12.4, c.getDouble(1), 1e-9);
        assertEquals(-1.48, c.getDouble(2), 1e-9);
        c.close();
    }

    /** J10: cancel asks package/cancelcourse, code 4 cancels; a 405 answer logs out. */
    @Test
    public void cancelWithSenderCode_disabledAccountLogsOut() {
        SharedPreferencesHelper session = TestSupport.logIn("+22676071003", 3, "super", 100000);
        // Two running deliveries: the first is cancelled normally, the second is tried after the
        // account is disabled.
        int id = backend.seedDelivery("+22676071003", 1, 1000), other = backend.seedDelivery("+22676071003", 1, 1000);
        // A seeded delivery's sender phone is "+2265" plus the seven-digit id, the same pattern
        // phone() formats.
        String sender = String.format(Locale.US, "+2265%07d", id);
        MainActivity a = main();
        confirm(open(a, 0, id), R.id.cancel_course);
        Intent next = otp(a, 4, sender, backend.lastCodeSentTo(sender));
        assertEquals(3, backend.statutOf(id));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // From here the stub refuses this account, so the cancel request below gets the
        // disabled-account answer.
        backend.setDisabled("+22676071003", true);
        confirm(open(a, 0, other), R.id.cancel_course);
        // The disabled-account dialog shows after the answer arrives, so it is polled for by its
        // title.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), androidx.appcompat.R.id.alertTitle).equals("Compte Désactiver"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(WelcomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Accepting the dialog clears the stored token and role to empty strings and goes to
        // WelcomeActivity.
        assertEquals("", session.getToken());
        assertEquals("", session.getRole());
        // The refused cancel leaves the second delivery running.
        assertEquals(1, backend.statutOf(other));
    }

    /** The cancel answer (405 here) comes after the sheet is closed: nothing is shown, nothing fails. */
    @Test
    public void cancelAnswerAfterTheSheetIsClosed() {
        TestSupport.logIn("+22676071005", 3, "super", 100000);
        int id = backend.seedDelivery("+22676071005", 1, 1000);
        CourseBottomSheetFragment sheet = open(main(), 0, id);
        backend.setDisabled("+22676071005", true);
        page(sheet, 0).requireView().findViewById(R.id.cancel_course).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // "Oui" runs on the next idle, before this close and before the answer
        new Handler(Looper.getMainLooper()).post(() -> {
            sheet.dismiss();
            sheet.getParentFragmentManager().executePendingTransactions();
        });
        idle();
        // Polls until the confirmation dialog is gone, which also gives the late answer time to
        // arrive.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(sheet.isAdded());
        // The answer was refused, so the delivery stays running, and no dialog was raised on the
        // closed sheet.
        assertEquals(1, backend.statutOf(id));
    }

    private static Livraison livraison(int id, int statut) {
        // Builds the model directly with Gson, bypassing the backend. show() below opens the sheet
        // without any list.
        return new Gson().fromJson(String.format(Locale.US, "{id:%d,statut:%d,date:'2024-03-05T10:20:30.000000Z',"
                + "expediteur:{name:'A',lastName:'B',phone:'+22670111111'},destinataire:{phone:'+22670222222'},"
                + "colis:{title:'Radio',code:'C',value:1500}}", id, statut), Livraison.class);
    }

    /** InfoFragmentCourse: buttons and circles by statut, none for an ecommercant. */
    @Test
    public void buttonsAndCirclesByStatutAndRole() {
        SharedPreferencesHelper session = TestSupport.logIn("+22676071004", 3, "super", 100000);
        MainActivity a = main();
        int gray = app.getResources().getColor(R.color.gray), blue = app.getResources().getColor(R.color.primaryColor);
        // Each row gives statut, role, expected buttons, circle2 fill and circle3 fill. For
        // example, statut 1 for super shows end and cancel with only circle2 blue.
        Object[][] cases = {
                {0, "super", "begin", gray, gray}, {1, "super", "end cancel", blue, gray},
                {2, "super", "", blue, blue}, {3, "super", "", blue, blue},
                {0, "ecommercant", "", gray, gray}, {1, "ecommercant", "", blue, gray}};
        // Ids run from 900001 upward, one per case. Each gets a fresh running timer, so statut 1
        // cases see end, and no case reads another's timer.
        int id = 900000;
        for (Object[] c : cases) {
            session.setRole((String) c[1]);
            timers.initializeTimer(++id);
            View info = page(show(a, livraison(id, (int) c[0])), 0).requireView();
            String name = "statut " + c[0] + " " + c[1];
            assertEquals(name, c[2], buttons(info));
            assertEquals(name, c[3], fill(info, R.id.circle2));
            assertEquals(name, c[4], fill(info, R.id.circle3));
        }
    }

    /** Statut 1: end is offered while the 24 h timer of that delivery runs, cancel only once it is gone. */
    @Test
    public void endHiddenOnceTimerIsGone() {
        TestSupport.logIn("+22676071005", 3, "super", 100000);
        MainActivity a = main();
        // The timer is written straight to its store: key "timer_end_" plus id holds the end time
        // in milliseconds.
        SharedPreferences stored = app.getSharedPreferences("DeliveryTimers", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the sheet opened next reads the new value.
        stored.edit().putLong("timer_end_910001", System.currentTimeMillis() + 60_000).commit(); // une minute restante
        View info = page(show(a, livraison(910001, 1)), 0).requireView();
        assertEquals("end cancel", buttons(info));
        // One minute left, shown as up to a minute or just under it once a little time has passed.
        assertTrue(text(info, R.id.endTime).matches("Temps restant: 00:0[01]:\\d\\d"));

        // An end time already past counts as expired: end is hidden and the remaining-time text is
        // empty.
        stored.edit().putLong("timer_end_910001", System.currentTimeMillis() - 1).commit(); // 24 h écoulées
        info = page(show(a, livraison(910001, 1)), 0).requireView();
        assertEquals("cancel", buttons(info));
        assertEquals("", text(info, R.id.endTime));
        // A delivery with no stored timer at all is treated the same as an expired one.
        info = page(show(a, livraison(910002, 1)), 0).requireView();
        assertEquals("cancel", buttons(info));
    }
}
