package com.almerix.audace.colis_assurance.colis_assurance.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Helper class to manage delivery timers using SharedPreferences.
 * This allows timers to persist across app restarts and device reboots.
 */
public class TimerPreferencesManager {

    private static final String PREF_NAME = "DeliveryTimers";
    /**
     * Each delivery has its own key made of this prefix plus the id, e.g. delivery 42 gives
     * "timer_end_42".
     */
    private static final String KEY_TIMER_END = "timer_end_";

    private final SharedPreferences prefs;
    /**
     * Only one countdown is shown per manager. Starting another one cancels the previous
     * countdown.
     */
    private CountDownTimer activeTimer; // To hold the currently active timer

    public TimerPreferencesManager(Context context) {
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Initializes or refreshes a timer for a specific delivery ID.
     * Stores the end time in SharedPreferences.
     * @param deliveryId The unique ID of the delivery.
     */
    public void initializeTimer(int deliveryId) {
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before it is added to the
        // long. Calling this again restarts the full 24 hours.
        long endTime = System.currentTimeMillis() + (24 * 60 * 60 * 1000); // 24 hours from now
        prefs.edit().putLong(KEY_TIMER_END + deliveryId, endTime).apply();
    }

    /**
     * Starts or resumes a timer for a specific delivery ID.
     * It checks SharedPreferences for an end time and updates the TextView.
     * If no end time is set, or if it's expired, the text is cleared.
     * @param deliveryId The unique ID of the delivery.
     * @param timerTextView The TextView to update with the remaining time.
     */
    public void startTimer(int deliveryId, TextView timerTextView) {
        String key = KEY_TIMER_END + deliveryId;
        // 0 means no end time is stored for this delivery.
        long endTime = prefs.getLong(key, 0);

        long currentTime = System.currentTimeMillis();

        // Always stop any previously active timer before starting a new one
        stopTimer();

        if (endTime == 0 || endTime < currentTime) {
            // Timer doesn't exist or has expired, show nothing.
            timerTextView.setText("");
            return;
        }

        long timeRemaining = endTime - currentTime;
        if (timeRemaining <= 0) {
            timerTextView.setText("");
            return;
        }

        // 1. Start a new timer for the remaining duration.
        activeTimer = new CountDownTimer(timeRemaining, 1000) { // The second parameter (1000) is the 'tick' interval.

            /**
             * THIS METHOD WILL BE CALLED EVERY SECOND.
             * @param millisUntilFinished The amount of time remaining in milliseconds.
             */
            @Override
            public void onTick(long millisUntilFinished) {
                // --- CODE TO BE EXECUTED EVERY SECOND ---

                // 2. Format the remaining time into HH:MM:SS.
                long hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished);
                long minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % 60;
                long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60;

                // Hours are not wrapped, e.g. 3,725,000 ms shows 01:02:05 and a fresh timer starts
                // at 24:00:00. The digits follow the device locale.
                String timeLeftFormatted = String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);

                // 3. Update the TextView on the screen with the new time.
                timerTextView.setText("Temps restant: " + timeLeftFormatted);
            }

            /**
             * THIS METHOD IS CALLED ONCE WHEN THE TIMER REACHES ZERO.
             */
            @Override
            public void onFinish() {
                // --- CODE TO BE EXECUTED WHEN THE TIMER EXPIRES ---

                // 4. Update the TextView to show the timer has finished.
                timerTextView.setText("Temps écoulé");
            }

        }.start(); // 5. Start the countdown!
    }

    /**
     * Stops the currently active timer.
     * Call this when the Activity/Fragment is paused or destroyed.
     */
    public void stopTimer() {
        // Does nothing when no countdown is running. Clearing the field makes a second call a
        // no-op.
        if (activeTimer != null) {
            activeTimer.cancel();
            activeTimer = null;
        }
    }

    /**
     * Stops any active timer and removes its persisted end time from SharedPreferences.
     * Call this when a delivery is completed or cancelled.
     * @param deliveryId The unique ID of the delivery.
     */
    public void stopTimerForDelivery(int deliveryId) {
        // Cancels whatever countdown this manager is showing, even one that belongs to another
        // delivery.
        stopTimer(); // Stop any current UI updates
        String key = KEY_TIMER_END + deliveryId;
        prefs.edit().remove(key).apply(); // Remove persisted data
    }

    /**
     * A missing key reads as 0, which is never later than now, so a delivery without a timer is
     * invalid.
     */
    public boolean isTimerValid(int deliveryId) {
        String key = KEY_TIMER_END + deliveryId;
        long endTime = prefs.getLong(key, 0);
        // A timer is valid if it exists and has not yet expired
        return endTime > System.currentTimeMillis();
    }
}
