/*
 * Tests the three notification paths with the main looper clock moved forward by hand. The first
 * is BottomNotificationManager placing one banner at the bottom of an activity's content view. The
 * second is BottomNotificationOverlay asking for overlay permission and then adding its own window
 * through WindowManager. The third is TransparentNotificationActivity showing its extras in
 * picture-in-picture and finishing on a timer. Window counts are compared against the count taken
 * before each action.
 */
package com.almerix.audace.colis_assurance.colis_assurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.almerix.audace.colis_assurance.colis_assurance.service.BottomNotificationManager;
import com.almerix.audace.colis_assurance.colis_assurance.service.BottomNotificationOverlay;
import com.almerix.audace.colis_assurance.colis_assurance.service.TransparentNotificationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

/** J20: the banner in an activity, the overlay window, the picture-in-picture notification screen. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private static void wait(int ms) {
        // This advances the main looper clock by ms, running every post that falls due within that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static List<View> windows(Application app) {
        // Robolectric's shadow records the views added to the application's WindowManager. Tests
        // compare against an earlier size because windows from other code may already be present.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void bannerAtTheBottomOfTheActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout content = activity.findViewById(android.R.id.content);
        BottomNotificationManager manager = new BottomNotificationManager();
        // An application context is not an activity, so no banner is added.
        manager.showBottomNotification(activity.getApplicationContext(), "Ignoré", "Ignoré");
        assertEquals(0, content.getChildCount());

        manager.showBottomNotification(activity, "Titre", "Message");
        // A second call while a banner is showing is ignored; the single child still shows
        // "Titre".
        manager.showBottomNotification(activity, "Second", "Second");
        assertEquals(1, content.getChildCount());
        View banner = content.getChildAt(0);
        assertEquals("Titre", text(banner, R.id.notification_title));
        assertEquals("Message", text(banner, R.id.notification_message));
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        // At 4500 ms the banner is still present, and by 5500 ms it has been removed.
        wait(4500);
        assertEquals(1, content.getChildCount());
        wait(1000);
        assertEquals(0, content.getChildCount());

        manager.showBottomNotification(activity, "Titre", "Message");
        long now = SystemClock.uptimeMillis();
        // A touch-down on the banner dismisses it within 500 ms, well before its timeout.
        content.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        wait(500);
        assertEquals(0, content.getChildCount());
    }

    @Test
    public void overlayAsksThePermissionThenShowsItsWindow() {
        Application app = RuntimeEnvironment.getApplication();
        BottomNotificationOverlay overlay = new BottomNotificationOverlay(app);
        overlay.showBottomNotification("Titre", "Message");
        TestSupport.idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        // Without overlay permission, the overlay opens the settings screen for this package
        // instead of adding a window.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        ShadowSettings.setCanDrawOverlays(true);
        int before = windows(app).size();
        overlay.showBottomNotification("Titre", "Message");
        TestSupport.idle();
        List<View> windows = windows(app);
        assertEquals(before + 1, windows.size());
        assertEquals("Message", text(windows.get(before), R.id.notification_message));
        // 5100 ms is just past the overlay's 5 s lifetime, so its window is gone.
        wait(5100);
        assertEquals(before, windows(app).size());
    }

    /** A second overlay replaces the first one, and only its own 5 s timeout removes it. */
    @Test
    public void secondOverlayReplacesTheFirstAndKeepsItsOwnTimeout() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        BottomNotificationOverlay overlay = new BottomNotificationOverlay(app);
        int before = windows(app).size();
        overlay.showBottomNotification("Premier", "Premier");
        // The first overlay appears at time 0 and the second at 3000 ms.
        wait(3000);
        overlay.showBottomNotification("Second", "Second");
        TestSupport.idle();
        assertEquals(before + 1, windows(app).size());
        assertEquals("Second", text(windows(app).get(before), R.id.notification_message));
        // At 5500 ms the first overlay's timeout has passed, yet the replacing window remains.
        wait(2500);
        assertEquals(before + 1, windows(app).size());
        // At 8500 ms the second overlay's own 5 s timeout, due at 8000 ms, has removed it.
        wait(3000);
        assertEquals(before, windows(app).size());
    }

    @Test
    public void pictureInPictureScreenShowsExtrasAndFinishes() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TransparentNotificationActivity.class)
                .putExtra("title", "Titre").putExtra("message", "Message");
        TransparentNotificationActivity a = Robolectric.buildActivity(TransparentNotificationActivity.class, intent).setup().get();
        View screen = a.getWindow().getDecorView();
        assertEquals("Titre", text(screen, R.id.notification_title));
        assertEquals("Message", text(screen, R.id.notification_message));
        // Setup alone leaves the activity in picture-in-picture mode.
        assertTrue(a.isInPictureInPictureMode());
        wait(4500);
        // The activity finishes between 4500 and 5500 ms after setup.
        assertFalse(a.isFinishing());
        wait(1000);
        assertTrue(a.isFinishing());

        // Without extras, the title falls back to "Notification" and the message to "Message".
        TransparentNotificationActivity plain = Robolectric.buildActivity(TransparentNotificationActivity.class).setup().get();
        assertEquals("Notification", text(plain.getWindow().getDecorView(), R.id.notification_title));
        assertEquals("Message", text(plain.getWindow().getDecorView(), R.id.notification_message));
    }
}
