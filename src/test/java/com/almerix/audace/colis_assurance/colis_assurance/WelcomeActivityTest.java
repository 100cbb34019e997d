/*
 * Robolectric tests of the launcher and of SlideFragment. With no stored token, WelcomeActivity
 * subscribes to the "all_users_colis_assurance" topic and shows three slides, and the last button
 * opens loginActivity; with a stored token it opens MainActivity and finishes. The dot indicator
 * and the slide background animation are checked from laid-out views, so sizes and the animation
 * state must already be set after setup() and after each idle.
 */
package com.almerix.audace.colis_assurance.colis_assurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.almerix.audace.colis_assurance.colis_assurance.Fragment.SlideFragment;
import com.almerix.audace.colis_assurance.colis_assurance.helpers.SharedPreferencesHelper;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J1 (launcher: slides, or the main screen with a stored token) and J21 (SlideFragment). */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Before
    public void notificationsAllowed() {
        // otherwise the permission request is a started activity too
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * getNextStartedActivity takes the intent off the shadow's queue, so a second call sees only
     * later starts; if no activity was started, the null intent makes getComponent throw.
     */
    private static String started(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void slidesWithDotsThenLogin() {
        // Emptied first so that the contains check below can only pass if this launch subscribed.
        FirebaseMessaging.getInstance().topics.clear();
        WelcomeActivity a = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Runs what setup() posted to the main looper before the topic and slide assertions read
        // its effects.
        TestSupport.idle();
        assertTrue(FirebaseMessaging.getInstance().topics.contains("all_users_colis_assurance"));
        assertEquals(a.getString(R.string.title_slide1), ((TextView) a.findViewById(R.id.slideTitle)).getText().toString());
        Button next = a.findViewById(R.id.nextButton);
        LinearLayout dots = a.findViewById(R.id.dotsIndicator);
        // One expected button label per page, indexed by page: pages 0 and 1 advance, and page 2
        // reads CONNEXION.
        String[] texts = {"SUIVANT", "SUIVANT", "CONNEXION"};
        for (int page = 0; page < 3; page++) {
            assertEquals(texts[page], next.getText().toString());
            assertEquals(3, dots.getChildCount());
            for (int i = 0; i < 3; i++) {
                // laid out with a size; dot_active (10dp) is larger than dot_inactive (8dp)
                int w = dots.getChildAt(i).getWidth(), active = dots.getChildAt(page).getWidth();
                // For page 1, dots 0 and 2 must each be narrower than dot 1; i == page skips
                // comparing the active dot with itself.
                assertTrue("dot " + i, w > 0 && dots.getChildAt(i).getHeight() > 0 && (i == page || w < active));
            }
            // Only the first two clicks stay on this screen, and the null check proves they did
            // not open login early.
            if (page < 2) {
                next.performClick();
                TestSupport.idle();
                assertNull(shadowOf(a).getNextStartedActivity());
            }
        }
        // The third click, made on the last page, is the one that must start loginActivity.
        next.performClick();
        assertEquals(loginActivity.class.getName(), started(a));
    }

    @Test
    public void storedTokenOpensMainScreen() {
        // Written before the activity is built, because the token check runs while setup() starts
        // it.
        new SharedPreferencesHelper(RuntimeEnvironment.getApplication()).setToken("jeton");
        WelcomeActivity a = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), started(a));
        // back from the main screen leaves the app, not a blank screen
        assertTrue(a.isFinishing());
    }

    @Test
    public void slideFragmentZoomsWhileResumedAndOpensLogin() {
        // Each slide layout gets a fresh bare host activity, so no started intent from an earlier
        // iteration is left in its queue.
        for (int layout : new int[]{R.layout.welcome_slide1, R.layout.welcome_slide2, R.layout.welcome_slide3}) {
            ActivityController<AppCompatActivity> c = Robolectric.buildActivity(AppCompatActivity.class).setup();
            SlideFragment slide = SlideFragment.newInstance(layout);
            // commitNow attaches the fragment synchronously, so requireView and the resumed state
            // are available on the next line.
            c.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, slide).commitNow();
            ImageView background = slide.requireView().findViewById(R.id.backgroundImage);
            assertTrue(background.isShown());
            assertNotNull(background.getDrawable());
            assertNotNull(background.getAnimation());
            slide.requireView().findViewById(R.id.btn_verify_phone_number).performClick();
            assertEquals(loginActivity.class.getName(), started(c.get()));
            c.pause();
            // Pausing the host pauses the fragment, and the zoom animation must then be removed
            // from the background image.
            assertNull(background.getAnimation());
        }
    }
}
