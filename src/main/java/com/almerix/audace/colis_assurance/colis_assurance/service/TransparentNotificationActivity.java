/*
 * Shows the notification layout as its own activity, filled from the launching intent's "title"
 * and "message" extras, and closes it five seconds after creation. On API 26 and later it enters
 * picture-in-picture at once in onCreate and again when the user leaves, both times with the 16:9
 * parameters from createPipParams.
 */
package com.almerix.audace.colis_assurance.colis_assurance.service;

import android.app.PictureInPictureParams;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Rational;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.almerix.audace.colis_assurance.colis_assurance.R;

public class TransparentNotificationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bottom_notification_layout);

        // Configurer le mode picture-in-picture si disponible
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            enterPictureInPictureMode(createPipParams());
        }

        // Configurer les données de la notification
        String title = getIntent().getStringExtra("title");
        String message = getIntent().getStringExtra("message");

        TextView titleTextView = findViewById(R.id.notification_title);
        TextView messageTextView = findViewById(R.id.notification_message);

        // A missing extra falls back to a fixed text, so a null never reaches the views.
        titleTextView.setText(title != null ? title : "Notification");
        messageTextView.setText(message != null ? message : "Message");

        // Auto-fermeture
        new Handler().postDelayed(this::finish, 5000);
    }

    // Créer les paramètres pour le mode picture-in-picture
    private PictureInPictureParams createPipParams() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Rational aspectRatio = new Rational(16, 9);
            return new PictureInPictureParams.Builder()
                    .setAspectRatio(aspectRatio)
                    .build();
        }
        // Reached only below API 26, where neither caller invokes this method, so the null is
        // never passed on.
        return null;
    }

    // Gérer l'entrée dans le mode picture-in-picture
    @Override
    public void onUserLeaveHint() {
        // Called when the user sends the activity to the background, for example with Home;
        // entering picture-in-picture here keeps the banner visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            enterPictureInPictureMode(createPipParams());
        }
    }
}
