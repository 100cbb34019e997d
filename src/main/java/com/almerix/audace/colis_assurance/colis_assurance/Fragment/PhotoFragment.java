/*
 * Shows the two package photos of a Livraison passed in as an argument, each in a zoomable
 * PhotoView capped at 5x. Pictures load with Glide from Apis.BASE_URL_STORAGE plus the stored
 * path; a null or empty path leaves that view blank. Tapping a photo opens a full-screen dialog
 * holding a new PhotoView with the same drawable, and a long press closes it. The dialog is
 * created with each view and dismissed in onDestroyView.
 */
package com.almerix.audace.colis_assurance.colis_assurance.Fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.almerix.audace.colis_assurance.colis_assurance.Apis.Apis;
import com.almerix.audace.colis_assurance.colis_assurance.Models.Livraison;
import com.almerix.audace.colis_assurance.colis_assurance.R;
import com.github.chrisbanes.photoview.PhotoView;

public class PhotoFragment extends Fragment {
    private Livraison livraison;
    private PhotoView photoView1, photoView2;
    private ImageView imageView1, imageView2;
    private Dialog fullScreenDialog;

    /**
     * Livraison must be Serializable to go into the Bundle; "course" is the key that onCreate
     * reads back.
     */
    public static Fragment newInstance(Livraison item) {
        PhotoFragment fragment = new PhotoFragment();
        Bundle args = new Bundle();
        args.putSerializable("course",item);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments, livraison stays null and onCreateView loads no picture.
            livraison = (Livraison) getArguments().getSerializable("course");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_photo, container, false);

        // Initialisez les PhotoView
        photoView1 = view.findViewById(R.id.imageView1);
        photoView2 = view.findViewById(R.id.imageView2);

        // Définissez la limite de zoom maximale (5x)
        photoView1.setMaximumScale(5f);
        photoView2.setMaximumScale(5f);

        // Initialisez la boîte de dialogue plein écran
        fullScreenDialog = new Dialog(requireContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        // Définissez les OnClickListener pour les PhotoView
        photoView1.setOnClickListener(v -> showFullScreen(photoView1));
        photoView2.setOnClickListener(v -> showFullScreen(photoView2));

        if (livraison != null && livraison.getColis() != null) {
            // Charger l'image 1
            if (livraison.getColis().getPicture1() != null && !livraison.getColis().getPicture1().isEmpty()) {
                // The stored path is appended directly to the base URL with no separator added
                // here, so "colis/a.jpg" is joined as is.
                String imageUrl1 = Apis.BASE_URL_STORAGE + livraison.getColis().getPicture1();
                Glide.with(requireContext()).load(imageUrl1).fitCenter().into(photoView1);
            }

            // Charger l'image 2
            if (livraison.getColis().getPicture2() != null && !livraison.getColis().getPicture2().isEmpty()) {
                String imageUrl2 = Apis.BASE_URL_STORAGE + livraison.getColis().getPicture2();
                Glide.with(requireContext()).load(imageUrl2).fitCenter().into(photoView2);
            }
        }
        return view;
    }

    /**
     * A new PhotoView is built on each tap and set as the dialog's content, replacing the previous
     * one, so the single fullScreenDialog made in onCreateView serves every tap.
     */
    private void showFullScreen(ImageView sourceImageView) {
        // Créez une PhotoView pour l'affichage plein écran
        PhotoView fullScreenImageView = new PhotoView(requireContext());
        // The full-screen copy gets the same 5x zoom cap as the small views.
        fullScreenImageView.setMaximumScale(5f);
        // The drawable is taken from the small view rather than reloaded; if that view has no
        // drawable yet, the full-screen view opens empty.
        fullScreenImageView.setImageDrawable(sourceImageView.getDrawable());

        // Configurez le Dialog
        fullScreenDialog.setContentView(fullScreenImageView);

        // Fermer la boîte de dialogue au clic long
        fullScreenImageView.setOnLongClickListener(v -> {
            fullScreenDialog.dismiss();
            return true;
        });

        // Afficher la boîte de dialogue
        fullScreenDialog.show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The full-screen dialog goes with the view that opened it.
        fullScreenDialog.dismiss();
    }
}
