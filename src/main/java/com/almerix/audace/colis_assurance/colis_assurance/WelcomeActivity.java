package com.almerix.audace.colis_assurance.colis_assurance;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.almerix.audace.colis_assurance.colis_assurance.Adapter.SlideAdapter;
import com.almerix.audace.colis_assurance.colis_assurance.helpers.SharedPreferencesHelper;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends AppCompatActivity {
    private ViewPager2 viewPager;
    private SlideAdapter adapter;
    private LinearLayout dotsLayout;
    private Button nextButton;
    private List<SlideItem> slideItems;
    /**
     * Bound to the main looper so the runnable can touch the ViewPager2 directly.
     */
    private Handler sliderHandler = new Handler(Looper.getMainLooper());

    // Durée en millisecondes entre chaque transition
    private static final int SLIDE_INTERVAL = 5000;

    // Runnable pour le défilement automatique
    private final Runnable sliderRunnable = () -> {
        int currentItem = viewPager.getCurrentItem();
        // The slider wraps around: with three slides, index 2 goes back to 0. The list is filled
        // before the runnable is first posted.
        int nextItem = (currentItem + 1) % slideItems.size();
        viewPager.setCurrentItem(nextItem, true);
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subscribes on every launch, logged in or not. The result is only logged, and a failure
        // does not block the screen.
        FirebaseMessaging.getInstance().subscribeToTopic("all_users_colis_assurance")
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        Log.d("FCM", "Successfully subscribed to topic");
                    } else {
                        Log.e("FCM", "Failed to subscribe to topic", task.getException());
                    }
                });
        // Check for notification permission (required on Android 13+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // The welcome flow does not wait for the answer; it continues whether the
                // permission is granted or not.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
            }
        }
        SharedPreferencesHelper sp = new SharedPreferencesHelper(this);
        if (!sp.getToken().isEmpty()) {
            // No layout is set on this path, so viewPager and the other views stay null. The
            // activity finishes, so back from the main screen does not come to it.
            Intent i = new Intent(this, MainActivity.class);
            startActivity(i);
            finish();
        } else {
            setContentView(R.layout.activity_welcome);

            setWindowTransparent(); // Appel de la méthode pour définir la fenêtre comme transparente

            viewPager = findViewById(R.id.viewPager);
            dotsLayout = findViewById(R.id.dotsIndicator);
            nextButton = findViewById(R.id.nextButton);

            setupSlideItems();
            adapter = new SlideAdapter(slideItems);
            viewPager.setAdapter(adapter);

            setupControls();
            updateSlideControls(0); // Mettre à jour les contrôles pour le premier item

            // Démarre le défilement automatique
            sliderHandler.postDelayed(sliderRunnable, SLIDE_INTERVAL);
        }
    }

    private void setupSlideItems() {
        slideItems = new ArrayList<>();
        slideItems.add(new SlideItem(R.string.title_slide1, R.string.subtitle_slide1, R.drawable.image1));
        slideItems.add(new SlideItem(R.string.title_slide2, R.string.subtitle_slide2, R.drawable.image3));
        slideItems.add(new SlideItem(R.string.title_slide3, R.string.subtitle_slide3, R.drawable.image2));
    }

    private void setupControls() {
        nextButton.setOnClickListener(v -> {
            int position = viewPager.getCurrentItem();
            if (position < slideItems.size() - 1) {
                // Déplacer vers l'élément suivant
                viewPager.setCurrentItem(position + 1, true);
            } else {
                // Aller à l'écran de connexion
                goTologinActivity();
            }
        });

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Appelé aussi pendant la mise en page de ViewPager2 : des points ajoutés alors
                // ne seraient jamais mesurés (0x0), d'où le post.
                dotsLayout.post(() -> updateSlideControls(position));
                // Réinitialiser le timer
                sliderHandler.removeCallbacks(sliderRunnable);
                sliderHandler.postDelayed(sliderRunnable, SLIDE_INTERVAL);
            }
        });
    }

    private void updateSlideControls(int position) {
        dotsLayout.removeAllViews();

        // Ajout des dots
        for (int i = 0; i < slideItems.size(); i++) {
            ImageView dot = new ImageView(this);
            dot.setImageResource(i == position ? R.drawable.dot_active : R.drawable.dot_inactive);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            // These margins are in pixels, not dp.
            params.setMargins(8, 0, 8, 0);
            dotsLayout.addView(dot, params);
        }

        // Change le texte du bouton en "Connexion" si c'est le dernier item
        if (position == slideItems.size() - 1) {
            nextButton.setText("CONNEXION");
        } else {
            nextButton.setText("SUIVANT");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Arrêter le défilement lorsque l'activité est en pause
        sliderHandler.removeCallbacks(sliderRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferencesHelper sp = new SharedPreferencesHelper(this);
        // The slider runs only when the welcome layout exists, which matches the empty-token
        // branch in onCreate.
        if (sp.getToken().isEmpty()) {
            // Redémarrer le défilement automatique lorsque l'activité revient au premier plan
            sliderHandler.postDelayed(sliderRunnable, SLIDE_INTERVAL);
        }
    }

    // Méthode pour définir la fenêtre comme transparente
    private void setWindowTransparent() {
        Window window = getWindow();
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // The layout shows through the transparent status bar.
        window.setStatusBarColor(Color.TRANSPARENT);
    }


    private void goTologinActivity() {
        // This activity is not finished here, so pressing back from login returns to the slides.
        Intent intent = new Intent(WelcomeActivity.this, loginActivity.class);
        startActivity(intent);
    }
}
