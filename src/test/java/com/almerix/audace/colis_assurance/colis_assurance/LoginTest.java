/*
 * Drives the login screens under Robolectric: tests click views through click(), which idles the
 * main looper, and follow each screen change with started(), which waits until an activity has
 * launched the expected class and hands back that intent to build the next screen. setUp takes the
 * Backend from TestSupport.backend() and a SharedPreferencesHelper on the application, so
 * assertions read the session the activities stored. The answer field links the Apis calls to the
 * tests: callback() clears it, its callbacks fill it, and await(() -> answer != null) blocks until
 * a reply arrives.
 */
package com.almerix.audace.colis_assurance.colis_assurance;

import static com.almerix.audace.colis_assurance.colis_assurance.TestSupport.await;
import static com.almerix.audace.colis_assurance.colis_assurance.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.almerix.audace.colis_assurance.colis_assurance.Apis.Apis;
import com.almerix.audace.colis_assurance.colis_assurance.backend.BackendCallBack;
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
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** J2-J5: phone login with its 3-minute wait, referral code, OTP check (code 1), filleul login. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Tests seed users into it and read back what the screens made it do: codes sent, passwords,
     * referral codes.
     */
    private Backend backend;
    /**
     * Built on the same application context the activities use, so it sees the session values they
     * saved.
     */
    private SharedPreferencesHelper session;
    /**
     * Body of the latest Apis reply, or "failure " plus the message; null means no reply yet,
     * which is what each await polls for.
     */
    private String answer;

    @Before
    public void setUp() {
        backend = TestSupport.backend();
        session = new SharedPreferencesHelper(RuntimeEnvironment.getApplication());
    }

    @Test
    public void j2_phoneLoginFromLastSlideOpensOtpScreenAndStartsWait() {
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The three next clicks go through the welcome slides; started() then waits until the
        // welcome screen has launched loginActivity and builds it from that intent.
        for (int i = 0; i < 3; i++) {
            click(welcome, R.id.nextButton);
        }
        loginActivity login = Robolectric.buildActivity(loginActivity.class, started(welcome, loginActivity.class)).setup().get();
        EditText phone = login.findViewById(R.id.phone_input);
        phone.setText("70123456");
        // The field groups digits in pairs as they are typed: 70123456 reads 70 12 34 56.
        assertEquals("70 12 34 56", phone.getText().toString());

        click(login, R.id.btn_verify_phone_number);
        Intent toOtp = started(login, CodeOtpActivity.class);
        // The OTP screen gets the number with the +226 prefix and without the spaces: 70 12 34 56
        // becomes +22670123456.
        assertEquals("+22670123456", toOtp.getStringExtra(CodeOtpActivity.PHONE_NUMBER));
        assertEquals(1, toOtp.getIntExtra(CodeOtpActivity.CODE, 0));
        assertNotNull(backend.lastCodeSentTo("+22670123456"));
        // The verify button must now count down, disabled, from the three-minute wait.
        assertWaiting(login);
    }

    @Test
    public void j3_referralCodeFromLoginLinkMakesPromoFilleul() {
        // State 3 gives the super role (see roleComesFromPremiumState); the sponsor's token is
        // kept to list its promo filleuls at the end.
        String sponsorToken = backend.seedUser("+22605300001", 3, 0);
        String code = backend.referralCodeOf("+22605300001");
        loginActivity login = Robolectric.buildActivity(loginActivity.class).setup().get();
        click(login, R.id.link_referral);
        View container = login.findViewById(R.id.fragment_container);
        assertEquals(View.VISIBLE, container.getVisibility());
        ((EditText) login.findViewById(R.id.referral_code_input)).setText(code);
        click(login, R.id.btn_validate_code);
        // A valid code is stored in the session and closes the referral panel.
        assertEquals(code, session.getReferralCode());
        assertEquals(View.GONE, container.getVisibility());

        ((EditText) login.findViewById(R.id.phone_input)).setText("05300002");
        click(login, R.id.btn_verify_phone_number);
        // The new user signs up through the normal OTP path while the sponsor's code sits in the
        // session.
        CodeOtpActivity otp = Robolectric.buildActivity(CodeOtpActivity.class, started(login, CodeOtpActivity.class)).setup().get();
        enter(otp, backend.lastCodeSentTo("+22605300002"));
        started(otp, MainActivity.class);
        // Reaching MainActivity clears the stored code, so it does not carry over to a later
        // login.
        assertNull(session.getReferralCode());

        Apis.getPromoFilleuls(1, sponsorToken, callback());
        await(() -> answer != null);
        // The new number appears among the sponsor's promo filleuls only if the code was linked to
        // the account; answer doubles as the failure message.
        assertTrue(answer, answer.contains("+22605300002"));
    }

    @Test
    public void j4_rightOtpStoresSessionAndOpensMainAlone() {
        backend.seedUser("+22605400001", 3, 5000);
        CodeOtpActivity otp = otpScreen("+22605400001");
        String code = backend.lastCodeSentTo("+22605400001");
        EditText[] boxes = boxes(otp);
        // Each box must already hold focus before its digit is typed, so filling a box moves focus
        // to the next one.
        for (int i = 0; i < 6; i++) {
            assertTrue("box " + i, boxes[i].isFocused());
            boxes[i].setText(code.substring(i, i + 1));
        }
        click(otp, R.id.btn_verify_phone_number);
        started(otp, MainActivity.class);
        // The OTP screen finishes itself, leaving MainActivity alone on the stack.
        assertTrue(otp.isFinishing());

        assertFalse(session.getToken().isEmpty());
        assertEquals("+22605400001", session.getPhone());
        assertTrue(session.getName().startsWith("Nom"));
        assertTrue(session.getPrenom().startsWith("Prenom"));
        assertTrue(session.getEntreprise().startsWith("Entreprise"));
        // 5000 is the caution given to seedUser above; the super role comes from state 3.
        assertEquals(5000, session.getCurrentCaution());
        assertEquals("0.0", session.getStartingPrice());
        assertEquals("", session.getProfilePhotoUrl());
        assertEquals("super", session.getRole());
    }

    @Test
    public void j5_filleulLogsInWithPasswordFromLoginMenu() {
        String sponsorToken = backend.seedUser("+22605500001", 3, 7000);
        // The filleul is added by its local number; the backend stores it under +22605500002,
        // which passwordOf reads.
        Apis.addFilleul("05500002", sponsorToken, callback());
        await(() -> answer != null);
        String password = backend.passwordOf("+22605500002");

        loginActivity login = Robolectric.buildActivity(loginActivity.class).setup().get();
        click(login, R.id.menu_button);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is invoked directly with item 0, the entry that opens
        // LoginAsFilleule.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        LoginAsFilleule filleul = Robolectric.buildActivity(LoginAsFilleule.class, started(login, LoginAsFilleule.class)).setup().get();
        ((EditText) filleul.findViewById(R.id.phone_input)).setText("05500002");
        ((EditText) filleul.findViewById(R.id.password)).setText(password);
        click(filleul, R.id.loginButtonAsFilleule);
        started(filleul, MainActivity.class);

        // A filleul of a state-3 sponsor gets livreur_filleule, unlike the super role the OTP path
        // would give.
        assertEquals("livreur_filleule", session.getRole());
        assertEquals("+22605500002", session.getPhone());
        assertFalse(session.getToken().isEmpty());
        // the sponsor's wallet, which the new-delivery check reads
        assertEquals(7000, session.getCurrentCaution());
    }

    @Test
    public void phoneChecksEachSetTheirMessage() {
        loginActivity login = Robolectric.buildActivity(loginActivity.class).setup().get();
        TextInputLayout layout = login.findViewById(R.id.phone_input_layout);
        // Each input is submitted in turn on the same screen; the input is the assertion message,
        // so a failing case names itself. 7012345 and 80123456 share a message while 77777777 gets
        // its own.
        String[][] cases = {
                {"", "Le numéro de téléphone est requis"},
                {"7012345", "Votre numéro de téléphone est incorrect"},
                {"80123456", "Votre numéro de téléphone est incorrect"},
                {"77777777", "Ce numéro de téléphone n'est pas valide"},
        };
        for (String[] c : cases) {
            ((EditText) login.findViewById(R.id.phone_input)).setText(c[0]);
            click(login, R.id.btn_verify_phone_number);
            assertEquals(c[0], c[1], String.valueOf(layout.getError()));
        }
    }

    @Test
    public void waitSurvivesRestartOnlyToastsAndEndsAfterThreeMinutes() {
        loginActivity first = Robolectric.buildActivity(loginActivity.class).setup().get();
        ((EditText) first.findViewById(R.id.phone_input)).setText("05200001");
        click(first, R.id.btn_verify_phone_number);
        // The first screen starts the three-minute wait by sending a code.
        started(first, CodeOtpActivity.class);

        loginActivity login = Robolectric.buildActivity(loginActivity.class).setup().get();
        // A new loginActivity still shows the countdown, so the wait outlives the screen that
        // started it.
        assertWaiting(login);
        ((EditText) login.findViewById(R.id.phone_input)).setText("");
        // Clicked without click() so the toast is read after a single idle.
        login.findViewById(R.id.btn_verify_phone_number).performClick();
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().matches("Veuillez attendre 00:02:5\\d avant de réessayer"));
        // While waiting, the empty number only brings the toast, never a field error.
        assertNull(((TextInputLayout) login.findViewById(R.id.phone_input_layout)).getError());

        // After the three minutes pass on the main looper, the button is enabled again and shows
        // its normal label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        TextView button = login.findViewById(R.id.btn_verify_phone_number);
        assertTrue(button.isEnabled());
        assertEquals("Vérifier le numéro", button.getText().toString());
    }

    @Test
    public void referralCodeLengthChecksAndEveryExitHidesTheContainer() {
        loginActivity login = Robolectric.buildActivity(loginActivity.class).setup().get();
        click(login, R.id.link_referral);
        TextInputLayout layout = login.findViewById(R.id.referral_code_layout);
        // Empty input and a four-character code each get their own error and store nothing.
        click(login, R.id.btn_validate_code);
        assertEquals("Veuillez entrer un code", String.valueOf(layout.getError()));
        ((EditText) login.findViewById(R.id.referral_code_input)).setText("AB12");
        click(login, R.id.btn_validate_code);
        assertEquals("Le code doit contenir exactement 5 caractères", String.valueOf(layout.getError()));
        assertNull(session.getReferralCode());
        View container = login.findViewById(R.id.fragment_container);
        assertEquals(View.VISIBLE, container.getVisibility());

        click(login, R.id.btn_skip_code);
        assertEquals(View.GONE, container.getVisibility());
        // The skip button is gone from the view tree, not just hidden, after the panel closes.
        assertNull(login.findViewById(R.id.btn_skip_code));

        click(login, R.id.link_referral);
        assertEquals(View.VISIBLE, container.getVisibility());
        // Back closes the referral panel instead of finishing the login screen.
        login.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertEquals(View.GONE, container.getVisibility());
        assertNull(login.findViewById(R.id.btn_skip_code));
        assertFalse(login.isFinishing());
    }

    @Test
    public void otpInputChecksFocusBackAndWrongCode() {
        CodeOtpActivity otp = otpScreen("+22605600001");
        TextView error = otp.findViewById(R.id.error);
        // With no digits the error asks for a code; with five of six it asks for a valid one.
        click(otp, R.id.btn_verify_phone_number);
        assertEquals("Veuillez renseigner un code OTP", error.getText().toString());
        assertEquals(View.VISIBLE, error.getVisibility());

        EditText[] boxes = boxes(otp);
        for (int i = 0; i < 5; i++) {
            boxes[i].setText("1");
        }
        click(otp, R.id.btn_verify_phone_number);
        assertEquals("Veuillez renseigner un code OTP valide", error.getText().toString());
        // Clearing box 5 moves focus back to box 4.
        boxes[4].setText("");
        assertTrue(boxes[3].isFocused());

        // Picks a six-digit code that cannot match the one sent: 000000, or 111111 if 000000 was
        // sent.
        String wrong = backend.lastCodeSentTo("+22605600001").equals("000000") ? "111111" : "000000";
        enter(otp, wrong);
        // Awaited because the wrong code is only rejected once the backend replies.
        await(() -> error.getText().toString().equals("Code OTP invalide"));
        assertEquals(View.VISIBLE, error.getVisibility());
    }

    @Test
    public void oneMinuteLaterContactLinkOpensWhatsApp() {
        CodeOtpActivity otp = otpScreen("+22605700001");
        View timer = otp.findViewById(R.id.timer_text_view);
        View contact = otp.findViewById(R.id.contact);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(View.VISIBLE, timer.getVisibility());
        // 30 s shows the timer, 61 s hides it and shows the contact link, so the switch lands in
        // between.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(View.GONE, timer.getVisibility());
        assertEquals(View.VISIBLE, contact.getVisibility());

        contact.performClick();
        Intent view = shadowOf(otp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().startsWith("https://wa.me/"));
        // Without WhatsApp installed the link carries no package, so any browser can open it.
        assertNull(view.getPackage());

        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        // Once com.whatsapp is installed, the same click targets that package.
        shadowOf(otp.getPackageManager()).installPackage(whatsApp);
        contact.performClick();
        assertEquals("com.whatsapp", shadowOf(otp).getNextStartedActivity().getPackage());
    }

    @Test
    public void roleComesFromPremiumState() {
        String[] roles = {"ordinaire", "livreur_filleule", "super", "ecommercant", "ecommercantFilleule"};
        // State n gives roles[n - 1]; for example state 4 on +22605800004 must store ecommercant.
        for (int state = 1; state <= 5; state++) {
            String phone = "+2260580000" + state;
            backend.seedUser(phone, state, 0);
            CodeOtpActivity otp = otpScreen(phone);
            enter(otp, backend.lastCodeSentTo(phone));
            started(otp, MainActivity.class);
            assertEquals(roles[state - 1], session.getRole());
        }

        String sponsorToken = backend.seedUser("+22605810001", 4, 0);
        Apis.addFilleul("05810002", sponsorToken, callback());
        await(() -> answer != null);
        // A filleul of a state-4 sponsor becomes ecommercantFilleule, whereas j5's state-3 sponsor
        // gives livreur_filleule.
        LoginAsFilleule filleul = Robolectric.buildActivity(LoginAsFilleule.class).setup().get();
        ((EditText) filleul.findViewById(R.id.phone_input)).setText("05810002");
        ((EditText) filleul.findViewById(R.id.password)).setText(backend.passwordOf("+22605810002"));
        click(filleul, R.id.loginButtonAsFilleule);
        started(filleul, MainActivity.class);
        assertEquals("ecommercantFilleule", session.getRole());
    }

    @Test
    public void disabledAccountShowsDialogClearsSessionAndReturnsToWelcome() {
        backend.seedUser("+22605900001", 3, 1000);
        backend.setDisabled("+22605900001", true);
        // The session is filled first so that clearing it can be seen.
        session.setRole("super");
        session.setName("Ancien");
        session.setReferralCode("ABCDE");
        CodeOtpActivity otp = otpScreen("+22605900001");
        enter(otp, backend.lastCodeSentTo("+22605900001"));
        // The dialog appears only after the backend answers, so it is awaited.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("désactiver"));

        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the dialog returns to WelcomeActivity and empties role, name and token, and
        // removes the referral code.
        started(otp, WelcomeActivity.class);
        assertEquals("", session.getRole());
        assertEquals("", session.getName());
        assertEquals("", session.getToken());
        assertNull(session.getReferralCode());
    }

    @Test
    public void filleulFieldChecksAndWrongPassword() {
        backend.seedUser("+22605950001", 3, 0);
        LoginAsFilleule filleul = Robolectric.buildActivity(LoginAsFilleule.class).setup().get();
        // Phone is checked before password: with both empty, only the phone error is expected.
        click(filleul, R.id.loginButtonAsFilleule);
        assertEquals("Le numéro de téléphone est requis",
                String.valueOf(((TextInputLayout) filleul.findViewById(R.id.phone_input_layout)).getError()));

        ((EditText) filleul.findViewById(R.id.phone_input)).setText("05950001");
        click(filleul, R.id.loginButtonAsFilleule);
        assertEquals("Le mot de passe est réquis",
                String.valueOf(((TextInputLayout) filleul.findViewById(R.id.layout_password)).getError()));

        ((EditText) filleul.findViewById(R.id.password)).setText("mauvais");
        click(filleul, R.id.loginButtonAsFilleule);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dialogMessage) != null);
        assertEquals("Numéro ou mot de passe incorrect",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogMessage)).getText().toString());
        // A rejected password shows the dialog and stores no token.
        assertEquals("", session.getToken());
    }

    // --- the screens as the app joins them ---

    private static void click(Activity activity, int id) {
        // Idles after the click so posted work, such as starting the next activity, has run before
        // the test checks it.
        activity.findViewById(id).performClick();
        idle();
    }

    /** The activity the given one started last, once it is of that class. */
    private static Intent started(Activity from, Class<?> target) {
        // Peeking leaves the intent queued, so polling doesn't consume it; if an intent for
        // another class is first in the queue, the condition stays false.
        await(() -> {
            Intent next = shadowOf(from).peekNextStartedActivity();
            return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(target.getName());
        });
        return shadowOf(from).getNextStartedActivity();
    }

    private static void assertWaiting(loginActivity login) {
        // Two seconds after the send, the three-minute countdown shows 00:02:5x; the pattern
        // allows any last digit, so timing drift does not fail it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TextView button = login.findViewById(R.id.btn_verify_phone_number);
        assertFalse(button.isEnabled());
        assertTrue(button.getText().toString(), button.getText().toString().matches("Réessayer dans 00:02:5\\d"));
    }

    /** The OTP screen as loginActivity opens it after a code was sent to that phone. */
    private CodeOtpActivity otpScreen(String phone) {
        // Sends the code through Apis and waits for the reply, so the backend holds a code before
        // the screen opens. answer is then cleared so the test's next await waits for a new reply.
        answer = null;
        Apis.sendCodeOtp(phone, null, callback());
        await(() -> answer != null);
        answer = null;
        // The extras match what j2 sees loginActivity send: the +226 number and CODE 1.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CodeOtpActivity.class)
                .putExtra(CodeOtpActivity.PHONE_NUMBER, phone)
                .putExtra(CodeOtpActivity.CODE, 1);
        return Robolectric.buildActivity(CodeOtpActivity.class, intent).setup().get();
    }

    private static EditText[] boxes(Activity otp) {
        // Listed in digit order, so boxes[i] holds the code's digit i.
        int[] ids = {R.id.otp_edit_box1, R.id.otp_edit_box2, R.id.otp_edit_box3, R.id.otp_edit_box4, R.id.otp_edit_box5, R.id.otp_edit_box6};
        EditText[] boxes = new EditText[6];
        for (int i = 0; i < 6; i++) {
            boxes[i] = otp.findViewById(ids[i]);
        }
        return boxes;
    }

    private static void enter(Activity otp, String code) {
        EditText[] boxes = boxes(otp);
        for (int i = 0; i < 6; i++) {
            // The code needs at least six characters, or substring throws.
            boxes[i].setText(code.substring(i, i + 1));
        }
        click(otp, R.id.btn_verify_phone_number);
    }

    private BackendCallBack callback() {
        // Cleared here, while the argument is being built, so the reply to the request being sent
        // is the only thing that can set it.
        answer = null;
        return new BackendCallBack() {
            @Override
            public void onSuccess(int code, String body) {
                answer = body;
            }

            @Override
            public void onFailure(String message) {
                // Failures also fill answer, so the await ends and the message shows in the test's
                // assertions.
                answer = "failure " + message;
            }
        };
    }
}
