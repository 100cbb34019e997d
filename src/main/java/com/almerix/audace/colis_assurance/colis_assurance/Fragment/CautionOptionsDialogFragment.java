/*
 * Shows the caution deposit choices and wires one option, option_moov_money, to open
 * PaymentFragment in the host activity in place of the current content.
 */
package com.almerix.audace.colis_assurance.colis_assurance.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.almerix.audace.colis_assurance.colis_assurance.R;

/**
 * Choix du moyen de dépôt de la caution. Moov Money ouvre PaymentFragment dans le conteneur de
 * l'activité, sur la pile de retour.
 */
public class CautionOptionsDialogFragment extends DialogFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_caution_options, container, false);

        view.findViewById(R.id.option_moov_money).setOnClickListener(v -> {
            // The activity is taken before dismiss(), so the transaction below does not depend on
            // this dialog still being attached while it is being removed.
            FragmentActivity activity = requireActivity();
            dismiss();
            // Whatever is in R.id.fragment_container is replaced; addToBackStack(null) lets Back
            // bring that previous content back.
            activity.getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, PaymentFragment.newInstance())
                    .addToBackStack(null)
                    .commit();
        });

        return view;
    }
}
