package com.almerix.audace.colis_assurance.colis_assurance.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.almerix.audace.colis_assurance.colis_assurance.R;

/**
 * Shows a system overlay window above other apps, which needs the draw-over-other-apps permission.
 */
public class BottomNotificationOverlay {

    private static final String TAG = "BottomNotificationOverlay";

    private Context context;
    private WindowManager windowManager;
    private View notificationView;
    private Handler mainHandler;

    /**
     * Constructeur
     * @param context Le contexte de l'application
     */
    public BottomNotificationOverlay(Context context) {
        this.context = context;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Afficher une notification flottante en bas de l'écran
     * @param title Le titre de la notification
     * @param message Le message à afficher
     */
    public void showBottomNotification(String title, String message) {
        // All work is posted to the main thread, so this method can be called from any thread.
        mainHandler.post(() -> {
            // Vérifier si l'appli a l'autorisation d'afficher par-dessus
            if (!Settings.canDrawOverlays(context)) {
                // Rediriger vers les paramètres pour demander l'autorisation
                requestOverlayPermission();
                // Without the permission, the notification is dropped rather than queued. The
                // caller must show it again after the user grants access.
                return;
            }

            try {
                // Une notification encore affichée laisse sa place à la nouvelle
                if (notificationView != null) {
                    windowManager.removeView(notificationView);
                }

                // Inflater la vue de notification
                LayoutInflater inflater = LayoutInflater.from(context);
                notificationView = inflater.inflate(R.layout.bottom_notification_layout, null);

                // Configurer les textes
                TextView titleTextView = notificationView.findViewById(R.id.notification_title);
                TextView messageTextView = notificationView.findViewById(R.id.notification_message);

                titleTextView.setText(title);
                messageTextView.setText(message);

                // Configurer les paramètres de la fenêtre
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                                : WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                        PixelFormat.TRANSLUCENT
                );

                // The window is not focusable, so key input stays with whatever window is
                // underneath.
                params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                params.x = 0;
                // With bottom gravity, y is an upward offset, so the banner sits 500 px above the
                // bottom edge.
                params.y = 500;

                // Ajouter la vue à l'écran
                windowManager.addView(notificationView, params);

                // Auto-fermeture après 5 secondes, de cette notification seulement
                View shownView = notificationView;
                mainHandler.postDelayed(() -> {
                    if (notificationView == shownView) {
                        removeNotification();
                    }
                }, 5000);

                // Permettre la fermeture par toucher
                notificationView.setOnTouchListener((v, event) -> {
                    removeNotification();
                    return true;
                });

            } catch (Exception e) {
                // Any failure is only logged, and the caller gets no signal.
                Log.e(TAG, "Erreur d'affichage de la notification", e);
            }
        });
    }

    /**
     * Supprimer la notification de l'écran
     */
    private void removeNotification() {
        // This is posted so that timeout and touch removal run in order on the main thread. The
        // null check makes a second call do nothing.
        mainHandler.post(() -> {
            if (notificationView != null && windowManager != null) {
                try {
                    windowManager.removeView(notificationView);
                } catch (Exception e) {
                    Log.e(TAG, "Erreur de suppression de la notification", e);
                }
                // The field is cleared even when removeView fails, so the same view is never
                // removed twice.
                notificationView = null;
            }
        });
    }

    /**
     * Ouvrir les paramètres pour demander l'autorisation overlay
     */
    private void requestOverlayPermission() {
        // The package URI opens the permission page for this app directly.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName()));
        // This flag is required because the stored context may not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
