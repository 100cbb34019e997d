/*
 * Lets the user enter a referral code of exactly five characters and stores it through
 * SharedPreferencesHelper, or skip this step. The fragment is shown inside the host's
 * fragment_container. A valid submission, a skip and a back press each pop the back stack and hide
 * that container, so the host's own content shows again.
 */
package com.almerix.audace.colis_assurance.colis_assurance.Fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.almerix.audace.colis_assurance.colis_assurance.R;
import com.almerix.audace.colis_assurance.colis_assurance.helpers.SharedPreferencesHelper;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class ReferralFragment extends Fragment {

    private TextInputEditText referralCodeInput;
    private TextInputLayout referralCodeLayout;
    private Button btnValidateCode;
    private Button btnSkipCode;
    private SharedPreferencesHelper CurrentUser;

    public ReferralFragment() {
        // Constructeur vide
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_referral, container, false);

        // Registered with the view lifecycle owner, so it intercepts back presses only while this
        // view exists and is removed when the view is destroyed.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // ✅ On gère le retour ici, pas de finish(), juste un retour au fragment précédent
                getParentFragmentManager().popBackStack();
                
                // Hides the container only while the fragment is still attached to an activity.
                if (getActivity() != null) {
                    getActivity().findViewById(R.id.fragment_container).setVisibility(View.GONE);
                }
            }
        };

        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), callback);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        CurrentUser = new SharedPreferencesHelper(requireContext());
        referralCodeInput = view.findViewById(R.id.referral_code_input);
        referralCodeLayout = view.findViewById(R.id.referral_code_layout);
        btnValidateCode = view.findViewById(R.id.btn_validate_code);
        btnSkipCode = view.findViewById(R.id.btn_skip_code);

        btnValidateCode.setOnClickListener(v -> {
            // The input is trimmed before checking, so "  AB12C " passes as AB12C while "AB12"
            // fails the length check.
            String referralCode = referralCodeInput.getText().toString().trim();

            if (TextUtils.isEmpty(referralCode)) {
                referralCodeLayout.setError("Veuillez entrer un code");
            } else if (referralCode.length() != 5) {
                referralCodeLayout.setError("Le code doit contenir exactement 5 caractères");
            } else {
                // Clears any error left by an earlier invalid attempt.
                referralCodeLayout.setError(null);

                // ✅ Sauvegarde du code
                CurrentUser.setReferralCode(referralCode);
                Toast.makeText(requireContext(), "Code enregistré !", Toast.LENGTH_SHORT).show();

                // ✅ On enlève le fragment et on masque le conteneur
                getParentFragmentManager().popBackStack();
                // popBackStack is asynchronous, so the container is hidden at once, before the
                // fragment is actually removed.
                requireActivity().findViewById(R.id.fragment_container).setVisibility(View.GONE);
            }
        });

        // Skipping stores nothing and leaves any previously stored code unchanged.
        btnSkipCode.setOnClickListener(v -> {
            getParentFragmentManager().popBackStack();
            requireActivity().findViewById(R.id.fragment_container).setVisibility(View.GONE);
        });
    }
}
