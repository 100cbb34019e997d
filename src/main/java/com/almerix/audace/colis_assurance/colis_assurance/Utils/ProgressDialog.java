package com.almerix.audace.colis_assurance.colis_assurance.Utils;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.almerix.audace.colis_assurance.colis_assurance.R;

/**
 * Un seul dialogue de chargement à la fois, non annulable.
 */
public final class ProgressDialog {

    private static Dialog dialog;

    public static synchronized void showLoading(Activity activity) {
        // Un nouvel affichage remplace le précédent.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new Dialog(activity);
        dialog.setContentView(R.layout.layout_loading_dialog);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * Ne fait rien si le fragment n'est pas attaché à une activité.
     */
    public static void safeShowLoading(Fragment fragment) {
        Activity activity = fragment.getActivity();
        if (activity != null) {
            showLoading(activity);
        }
    }

    /**
     * Appelable depuis n'importe quel thread : la fermeture se fait sur le thread principal.
     */
    public static synchronized void hideLoading() {
        // Le dialogue est pris maintenant, pour qu'un affichage suivant ne soit pas fermé.
        final Dialog current = dialog;
        dialog = null;
        if (current == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dismiss(current);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> dismiss(current));
        }
    }

    private static void dismiss(Dialog d) {
        if (d.isShowing()) {
            d.dismiss();
        }
    }
}
