package com.almerix.audace.colis_assurance.colis_assurance.service;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.almerix.audace.colis_assurance.colis_assurance.R;

/**
 * Shows one slide-in banner at the bottom of an activity's content view. The instance keeps a
 * reference to that activity until the banner is removed.
 */
public class BottomNotificationManager {


    private View overlayView;
    private Activity currentActivity;


    public void showBottomNotification(Context context, String title, String message) {
        // Only an Activity has the content FrameLayout to attach to. Any other context is ignored
        // without a trace.
        if (!(context instanceof Activity)) return;

        // While a banner is on screen, further calls are ignored and their title and message are
        // dropped. The banner's activity is kept until it is removed.
        if (overlayView == null) {
            currentActivity = (Activity) context;

            // Inflater la vue avec le contexte de l'activité courante
            overlayView = LayoutInflater.from(context).inflate(R.layout.bottom_notification_layout, null);

            TextView titleTextView = overlayView.findViewById(R.id.notification_title);
            TextView messageTextView = overlayView.findViewById(R.id.notification_message);

            titleTextView.setText(title);
            messageTextView.setText(message);

            // Configurer les paramètres de layout
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            params.gravity = Gravity.BOTTOM;

            FrameLayout rootView = currentActivity.findViewById(android.R.id.content);
            rootView.addView(overlayView, params);

            // Animation, from the banner's height: it is measured, not yet laid out
            overlayView.measure(View.MeasureSpec.makeMeasureSpec(rootView.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            overlayView.setTranslationY(overlayView.getMeasuredHeight());
            overlayView.animate()
                    .translationY(0)
                    .setDuration(300)
                    .start();

            // Faire disparaître après 5 secondes
            overlayView.postDelayed(this::hideNotification, 5000);

            // Returning true consumes the touch, so the first event of any touch closes the
            // banner.
            overlayView.setOnTouchListener((v, event) -> {
                hideNotification();
                return true;
            });
        }
    }

    private void hideNotification() {
        // This can be reached twice, once by the timeout and once by a touch. The view is detached
        // and nulled only when the slide-out animation ends.
        if (overlayView != null && currentActivity != null) {
            overlayView.animate()
                    .translationY(overlayView.getHeight())
                    .setDuration(300)
                    .withEndAction(() -> {
                        FrameLayout rootView = currentActivity.findViewById(android.R.id.content);
                        rootView.removeView(overlayView);
                        overlayView = null;
                    })
                    .start();
        }
    }
}
