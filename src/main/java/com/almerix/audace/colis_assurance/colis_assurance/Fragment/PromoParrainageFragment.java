/*
 * Shows the user's referral dashboard: a list of referred users with their count, the total
 * commissions earned, and the user's own referral code with buttons to generate or share it. On
 * view creation it wires the views and the RecyclerView, subscribes to two LiveData streams from
 * PromoFilleulViewModel, and asks the view model to refresh using the stored auth token. It then
 * uses the stored referral code to choose between showing that code and showing the generate
 * button. The list and totals change only through the observers. The referral code is read from
 * and written to SharedPreferencesHelper, which both generation and sharing depend on.
 */
package com.almerix.audace.colis_assurance.colis_assurance.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.almerix.audace.colis_assurance.colis_assurance.Adapter.PromoFilleulAdapter;
import com.almerix.audace.colis_assurance.colis_assurance.Apis.Apis;
import com.almerix.audace.colis_assurance.colis_assurance.R;
import com.almerix.audace.colis_assurance.colis_assurance.Utils.ProgressDialog;
import com.almerix.audace.colis_assurance.colis_assurance.backend.BackendCallBack;
import com.almerix.audace.colis_assurance.colis_assurance.helpers.SharedPreferencesHelper;
import com.almerix.audace.colis_assurance.colis_assurance.viewModel.PromoFilleulViewModel;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PromoParrainageFragment extends Fragment {

    private RecyclerView recyclerView;
    private ImageView emptyImageView;
    private TextView emptyTextView;
    private PromoFilleulAdapter adapter;
    private PromoFilleulViewModel promoFilleulViewModel;
    private TextView tvTotalFilleuls, tvTotalCommissions;
    private TextView tvReferralCode;
    private Button btnGenerateCode;
    private ImageView btnShareCode;
    /**
     * Preference-backed user store that supplies the auth token sent with requests and the saved
     * referral code that decides which button is shown.
     */
    private SharedPreferencesHelper CurrentUser;

    public PromoParrainageFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_promo_parrainage, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Created before any other setup because refreshData, checkAndDisplayReferralCode and both
        // click handlers read the token or the referral code from it.
        CurrentUser = new SharedPreferencesHelper(requireContext());
        initViews(view);
        setupRecyclerView();

        // Scoped to this fragment, so the same view model instance is returned while the fragment
        // lives, including across view recreation.
        promoFilleulViewModel = new ViewModelProvider(this).get(PromoFilleulViewModel.class);
        observeViewModel();

        refreshData();

        btnGenerateCode.setOnClickListener(v -> generateReferralCodeApiCall());
        btnShareCode.setOnClickListener(v -> shareReferralCode());

        // Runs last, after the listeners are set, to show either the stored code with the share
        // button or the placeholder with the generate button.
        checkAndDisplayReferralCode();
    }

    private void initViews(View view) {
        recyclerView = view.findViewById(R.id.recycleViewPromoFilleuls);
        emptyImageView = view.findViewById(R.id.emptyImageView);
        emptyTextView = view.findViewById(R.id.emptyTextView);
        tvTotalFilleuls = view.findViewById(R.id.tv_total_filleuls);
        tvTotalCommissions = view.findViewById(R.id.tv_total_commissions);
        tvReferralCode = view.findViewById(R.id.tv_referral_code);
        btnGenerateCode = view.findViewById(R.id.btn_generate_code);
        btnShareCode = view.findViewById(R.id.btn_share_code);
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Starts with an empty list; the observer replaces its contents once the view model
        // delivers data.
        adapter = new PromoFilleulAdapter(new ArrayList<>());
        recyclerView.setAdapter(adapter);
    }

    private void observeViewModel() {
        // Bound to the view lifecycle so updates stop when the view is destroyed; a null list is
        // ignored, leaving the previous list and count on screen.
        promoFilleulViewModel.getAllPromoFilleuls().observe(getViewLifecycleOwner(), promoFilleuls -> {
            if (promoFilleuls != null) {
                adapter.setPromoFilleuls(promoFilleuls);
                tvTotalFilleuls.setText(String.valueOf(promoFilleuls.size()));
                checkEmptyState(promoFilleuls.isEmpty());
            }
        });

        promoFilleulViewModel.getTotalCommissions().observe(getViewLifecycleOwner(), commissions -> {
            if (commissions != null) {
                // Rounds to a whole number in the default locale, so 12500.6 becomes "12501 FCFA";
                // a null value shows "0 F" instead.
                tvTotalCommissions.setText(String.format(Locale.getDefault(), "%.0f FCFA", commissions.totalCommissions));
            } else {
                tvTotalCommissions.setText("0 F");
            }
        });
    }

    private void refreshData() {
        ProgressDialog.safeShowLoading(this);
        promoFilleulViewModel.refreshPromoData(CurrentUser.getToken());
        // The loader is hidden after a fixed 2.5 seconds, independent of when the refresh actually
        // completes.
        new Handler().postDelayed(ProgressDialog::hideLoading, 2500);
    }

    private void checkEmptyState(boolean isEmpty) {
        recyclerView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        emptyImageView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        emptyTextView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }

    private void checkAndDisplayReferralCode() {
        String referralCode = CurrentUser.getReferralCode();
        // Both a null and an empty stored code count as having no code.
        if (referralCode != null && !referralCode.isEmpty()) {
            displayReferralCode(referralCode);
        } else {
            showGenerateButton();
        }
    }

    private void generateReferralCodeApiCall() {
        ProgressDialog.safeShowLoading(this);
        String authToken = CurrentUser.getToken();

        Apis.generateReferralCode(authToken, new BackendCallBack() {
            @Override
            public void onSuccess(int code, String body) {
                // The loader is dismissed before the body is looked at, whatever the response
                // contains.
                ProgressDialog.hideLoading();
                // The fragment may be detached by the time the call returns; in that case the
                // whole response is dropped, so a newly generated code is not saved.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        try {
                            JSONObject response = new JSONObject(body);
                            boolean success = response.getBoolean("success");
                            String message = response.getString("message");

                            // The server message is shown for both successful and unsuccessful
                            // responses.
                            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();

                            if (success) {
                                // Only a successful response is read for referral_code; it is
                                // saved before being shown so later shares and reopenings read the
                                // same value.
                                String newCode = response.getString("referral_code");
                                CurrentUser.setReferralCode(newCode);
                                displayReferralCode(newCode);
                            }
                        } catch (JSONException e) {
                            Log.e("PromoParrainageFragment", "JSON parsing error: " + e.getMessage());
                            Toast.makeText(getContext(), "Erreur de traitement.", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public void onFailure(String error) {
                ProgressDialog.hideLoading();
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() ->
                            Toast.makeText(getContext(), "Erreur de connexion : " + error, Toast.LENGTH_LONG).show()
                    );
                }
            }
        });
    }

    private void displayReferralCode(String code) {
        tvReferralCode.setText(code);
        tvReferralCode.setVisibility(View.VISIBLE);
        btnShareCode.setVisibility(View.VISIBLE);
        btnGenerateCode.setVisibility(View.GONE);
    }

    private void showGenerateButton() {
        // Placeholder text shown until a code exists.
        tvReferralCode.setText("XXXXX");
        tvReferralCode.setVisibility(View.VISIBLE);
        btnGenerateCode.setVisibility(View.VISIBLE);
        btnShareCode.setVisibility(View.GONE);
    }

    private void shareReferralCode() {
        // Reads the stored code rather than the TextView, so the placeholder is never shared.
        String code = CurrentUser.getReferralCode();
        if (code == null || code.isEmpty()) {
            Toast.makeText(getContext(), "Aucun code de parrainage à partager.", Toast.LENGTH_SHORT).show();
            return;
        }

        String shareText = "Rejoins notre application avec mon code de parrainage : " + code;
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        sendIntent.setType("text/plain");

        // Checks that some app can handle a plain-text send before launching the chooser.
        if (sendIntent.resolveActivity(requireActivity().getPackageManager()) != null) {
            startActivity(Intent.createChooser(sendIntent, "Partager via..."));
        } else {
            Toast.makeText(getContext(), "Aucune application de partage trouvée.", Toast.LENGTH_SHORT).show();
        }
    }
}
