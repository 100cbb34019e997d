/*
 * Displays one onboarding slide whose layout the caller picks through newInstance, which stores it
 * in the fragment arguments. It inflates that layout and wires its button to open loginActivity.
 * The background image zooms while the fragment is resumed, and the animation is cleared on pause.
 */
package com.almerix.audace.colis_assurance.colis_assurance.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.almerix.audace.colis_assurance.colis_assurance.R;
import com.almerix.audace.colis_assurance.colis_assurance.loginActivity;

public class SlideFragment extends Fragment {

    private static final String ARG_LAYOUT_RES_ID = "layoutResId";
    private ImageView backgroundImage;
    private Button button;
    private Animation zoomAnimation;

    /**
     * Arguments are used instead of a constructor parameter because the framework recreates
     * fragments through the empty constructor and restores only their arguments.
     */
    public static SlideFragment newInstance(int layoutResId) {
        SlideFragment fragment = new SlideFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT_RES_ID, layoutResId);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A fragment created without newInstance has no arguments and fails here.
        if (getArguments() == null) {
            throw new AssertionError();
        }
        int layoutResId = getArguments().getInt(ARG_LAYOUT_RES_ID);
        View view = inflater.inflate(layoutResId, container, false);

        // Initialiser les vues
        backgroundImage = view.findViewById(R.id.backgroundImage);
         // Every layout passed in must contain btn_verify_phone_number, since the listener below
         // is set without a null check, while backgroundImage may be absent.
         button = view.findViewById(R.id.btn_verify_phone_number);

        // Charger l'animation
        zoomAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.zoom_in);

        // Naviguer vers loginActivity
        button.setOnClickListener(v -> {
            startActivity(new Intent(requireContext(), loginActivity.class));

        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Démarrer l'animation si l'image et l'animation sont initialisées
        if (backgroundImage != null && zoomAnimation != null) {
            // Restarts the zoom from the beginning on each resume.
            backgroundImage.startAnimation(zoomAnimation);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Arrêter l'animation
        if (backgroundImage != null) {
            backgroundImage.clearAnimation();
        }
    }
}
