/*
 * Drives the Finance screen end to end under Robolectric: each test logs a user in through
 * TestSupport, starts MainActivity, taps the Finance tab, and waits with TestSupport.idle or await
 * before reading views, toasts and dialogs. finance and payment bring the screen to a known state.
 * send fills the payment form and taps the button without idling, so a test can act before the
 * backend answers; recharge idles afterwards. After each test the gateway is reset to one that
 * refuses, so a paying gateway installed by one test cannot carry over into the next.
 */
package com.almerix.audace.colis_assurance.colis_assurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.almerix.audace.colis_assurance.colis_assurance.Fragment.PaymentFragment;
import com.almerix.audace.colis_assurance.colis_assurance.helpers.SharedPreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** J13 Finance tab and J14 Moov Money deposit, through MainActivity and the stub backend. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // room for the rows
public class FinanceTest {

    @Before
    public void setUp() {
        // The returned backend is ignored; the call is made before every test so the shared
        // backend exists before any activity is built.
        TestSupport.backend();
    }

    @After
    public void unpaid() {
        // A test that installs no gateway, such as paymentChecksAndUnpaidAnswer, then always meets
        // a refusing one, even if an earlier test installed a paying gateway.
        TestSupport.backend().setMoovMoneyGateway((phone, amount, otp) -> false);
    }

    /** Logged in, MainActivity started, Finance tapped. */
    private static MainActivity finance(String phone, int state, String role, long caution) {
        // Logging in comes before buildActivity, so the activity starts with this session already
        // stored.
        TestSupport.logIn(phone, state, role, caution);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.nav_finance).performClick();
        // Draining the main looper lets the tab switch and its loading run before the caller reads
        // any view.
        TestSupport.idle();
        return a;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    /** Finance, then "Déposer une caution", then Moov Money. */
    private static MainActivity payment(String phone, long caution) {
        MainActivity a = finance(phone, 3, "super", caution);
        a.findViewById(R.id.deposit_caution).performClick();
        TestSupport.idle();
        // The deposit button opens a dialog of payment options, picked up here as the most
        // recently shown dialog.
        Dialog options = ShadowDialog.getLatestDialog();
        options.findViewById(R.id.option_moov_money).performClick();
        TestSupport.idle();
        assertFalse(options.isShowing());
        // One back-stack entry means the payment form now sits over Finance; later assertions use
        // 1 or 0 to tell whether the form is still on top.
        assertEquals(1, a.getSupportFragmentManager().getBackStackEntryCount());
        return a;
    }

    /** Fills the form and taps Recharger; the answer is handled on the next idle. */
    private static void send(MainActivity a, String phone, String amount, String otp) {
        FragmentManager fm = a.getSupportFragmentManager();
        // The fragment in fragment_container must be the payment form at this point, or the cast
        // throws ClassCastException.
        View v = ((PaymentFragment) fm.findFragmentById(R.id.fragment_container)).requireView();
        ((TextView) v.findViewById(R.id.input_phone_number)).setText(phone);
        ((TextView) v.findViewById(R.id.input_amount)).setText(amount);
        ((TextView) v.findViewById(R.id.input_otp_code)).setText(otp);
        // There is no idle after the click, so the answer stays pending; depositAnsweredAfterBack
        // relies on this to press Back first.
        v.findViewById(R.id.button_recharge).performClick();
    }

    private static void recharge(MainActivity a, String phone, String amount, String otp) {
        send(a, phone, amount, otp);
        TestSupport.idle();
    }

    private static void assertRow(RecyclerView list, int i, String title, String amount, int color) {
        View row = list.getChildAt(i);
        assertEquals(title, text(row, R.id.operation_title));
        assertEquals(amount, text(row, R.id.operation_montant));
        // The date is checked only by its prefix, so any date whose year starts with 20 passes.
        assertTrue(text(row, R.id.operation_date).startsWith("Date: 20"));
        int c = ((TextView) row.findViewById(R.id.operation_type)).getCurrentTextColor();
        // The operation_type colour distinguishes rows: red for a withdrawal and green for a
        // deposit, as the rows below expect.
        assertEquals(row.getResources().getColor(color), c);
    }

    /** J13: wallet and operations from finance through Room; the current caution kept in the session. */
    @Test
    public void financeTabShowsWalletAndOperations() {
        TestSupport.logIn("+22679810001", 3, "super", 5000);
        // The second login replaces the session caution with 3000. The screen keeps 5000 as the
        // initial balance and shows the 2000 difference as a withdrawal row above the 5000
        // deposit.
        MainActivity a = finance("+22679810001", 3, "super", 3000); // 2000 withdrawn
        // Amounts appear with a comma thousands separator and an FCFA suffix, so 3000 shows as
        // 3,000 FCFA. await polls because the value only arrives after loading.
        TestSupport.await(() -> text(a.getWindow().getDecorView(), R.id.current_caution).equals("3,000 FCFA"));
        assertEquals("5,000 FCFA", text(a.getWindow().getDecorView(), R.id.initial_balance));
        assertEquals(3000, new SharedPreferencesHelper(a).getCurrentCaution());
        RecyclerView list = a.findViewById(R.id.recyclerViewCautionOperation);
        // Row 0 is the more recent operation, the withdrawal; row 1 is the deposit.
        TestSupport.await(() -> list.getChildCount() == 2);
        assertRow(list, 0, "Opération de Retrait", "Montant: 2,000 FCFA", android.R.color.holo_red_dark);
        assertRow(list, 1, "Opération de Dépôt", "Montant: 5,000 FCFA", android.R.color.holo_green_dark);
    }

    /** J14: a paying gateway (test only) credits the deposit, the app goes back to Finance which shows it. */
    @Test
    public void moovMoneyDepositIsCreditedAndShown() {
        // The gateway receives phone, amount and otp; returning true makes the backend accept the
        // payment.
        TestSupport.backend().setMoovMoneyGateway((phone, amount, otp) -> true);
        MainActivity a = payment("+22679810002", 2000);
        recharge(a, "70123456", "1500", "1234");
        TestSupport.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Recharge réussie", text(done.getWindow().getDecorView(), androidx.appcompat.R.id.alertTitle));
        // The earlier caution of 2000 plus the 1500 paid gives 3500. The dialog writes it as
        // 3500.0 F CFA, unlike the 3,500 FCFA shown on the Finance screen.
        assertTrue(text(done.getWindow().getDecorView(), android.R.id.message).contains("3500.0 F CFA"));
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // Confirming the dialog pops the form, so the count drops from 1 to 0 and Finance is back
        // on top.
        assertEquals(0, a.getSupportFragmentManager().getBackStackEntryCount());
        RecyclerView list = a.findViewById(R.id.recyclerViewCautionOperation);
        TestSupport.await(() -> text(a.getWindow().getDecorView(), R.id.current_caution).equals("3,500 FCFA")
                && list.getChildCount() == 2);
        // Only the newest row, the 1500 deposit, is asserted.
        assertRow(list, 0, "Opération de Dépôt", "Montant: 1,500 FCFA", android.R.color.holo_green_dark);
        assertEquals(3500, new SharedPreferencesHelper(a).getCurrentCaution());
    }

    /** PaymentFragment's checks, then the stub's gateway: unpaid, nothing credited, the form stays. */
    @Test
    public void paymentChecksAndUnpaidAnswer() {
        MainActivity a = payment("+22679810003", 2000);
        // An empty amount is rejected before any parsing, with the all-fields message.
        recharge(a, "70123456", "", "1234");
        assertEquals("Veuillez remplir tous les champs.", ShadowToast.getTextOfLatestToast());
        // 999.5 parses as a number but is below the 1000 minimum, so decimal input reaches the
        // minimum check.
        recharge(a, "70123456", "999.5", "1234");
        assertEquals("Le montant minimum est de 1000 F CFA.", ShadowToast.getTextOfLatestToast());
        // A non-numeric amount fails parsing and gets its own message.
        recharge(a, "70123456", "abc", "1234");
        assertEquals("Le montant est invalide.", ShadowToast.getTextOfLatestToast());
        recharge(a, "70123456", "1500", "1234");
        // The refusal arrives asynchronously, so await polls until a toast starting with Échec
        // appears.
        TestSupport.await(() -> ShadowToast.getTextOfLatestToast().startsWith("Échec"));
        assertEquals("Échec : Paiement non abouti : la transaction Moov Money n'a pas été confirmée",
                ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(1, a.getSupportFragmentManager().getBackStackEntryCount());
        // After a refusal no success dialog opens, the form stays on top, and the button is
        // enabled so the user can try again.
        assertTrue(a.findViewById(R.id.button_recharge).isEnabled());
    }

    /** J14: Back before the (unpaid) answer: it is handled on Finance, which shows nothing of it. */
    @Test
    public void depositAnsweredAfterBack() {
        MainActivity a = payment("+22679810007", 2000);
        send(a, "70123456", "1500", "1234");
        a.getOnBackPressedDispatcher().onBackPressed();
        // Back pops the form at once, before the pending answer has been handled.
        assertEquals(0, a.getSupportFragmentManager().getBackStackEntryCount());
        // Apis logs the code once the screen's callback has returned
        TestSupport.await(() -> ShadowLog.getLogsForTag("API_RESPONSE").stream().anyMatch(l -> l.msg.equals("Code: 402")));
        // Null means no toast at all was shown in this test; the form was filled correctly, so no
        // validation toast appeared either.
        assertEquals(null, ShadowToast.getLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    /** livreur_filleule: the sponsor's caution in the filleul panel, no deposit; ecommercant: its own balance panel. */
    @Test
    public void panelsFollowTheRole() {
        TestSupport.backend().seedUser("+22679810004", 3, 7000);
        // The second user is seeded with the first user's phone as its last argument, which links
        // it to that sponsor. The filleul panel then shows the sponsor's 7000.
        TestSupport.backend().seedUser("+22679810005", 2, 0, "+22679810004");
        MainActivity f = finance("+22679810005", 2, "livreur_filleule", 0);
        TestSupport.await(() -> text(f.getWindow().getDecorView(), R.id.parrain_current_balance_value).equals("7,000 FCFA"));
        assertEquals(View.VISIBLE, shown(f, R.id.layout_value_filleule));
        assertEquals(View.GONE, shown(f, R.id.deposit_caution));
        assertEquals(View.GONE, shown(f, R.id.layout_wallet_value));
        assertEquals(View.GONE, shown(f, R.id.layout_ecommercant_balance));

        TestSupport.logIn("+22679810006", 4, "ecommercant", 5000);
        // This repeats the two-login pattern of the first test: the ecommercant panel shows the
        // 5000 from the first login, not the 3000 of the second.
        MainActivity e = finance("+22679810006", 4, "ecommercant", 3000);
        TestSupport.await(() -> text(e.getWindow().getDecorView(), R.id.ecommercant_current_balance_value).equals("5,000 FCFA"));
        assertEquals(View.VISIBLE, shown(e, R.id.layout_ecommercant_balance));
        assertEquals(View.GONE, shown(e, R.id.deposit_caution));
        assertEquals(View.GONE, shown(e, R.id.layout_value_filleule));
    }
}
