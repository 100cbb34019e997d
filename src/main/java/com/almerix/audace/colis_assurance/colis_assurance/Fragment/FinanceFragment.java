/*
 * Displays wallet balances and the list of caution operations, and shows or hides panels according
 * to the role kept in SharedPreferencesHelper. Two LiveData sources from a fragment-scoped
 * FinanceViewModel feed the screen. Wallet amounts are formatted, the current caution is stored
 * back into preferences, and the text is copied into role-specific panels. Operation entities are
 * mapped into Operation models for the adapter. A loader is shown before subscribing and hidden by
 * whichever observer emits, and refreshData is then called with the stored token. The order in
 * onCreateView matters: views and the preferences helper must exist before the listeners, the
 * adapter and the observers use them.
 */
package com.almerix.audace.colis_assurance.colis_assurance.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.almerix.audace.colis_assurance.colis_assurance.Adapter.CautionOperationAdapter;
import com.almerix.audace.colis_assurance.colis_assurance.Models.Operation;
import com.almerix.audace.colis_assurance.colis_assurance.R;
import com.almerix.audace.colis_assurance.colis_assurance.Utils.ProgressDialog;
import com.almerix.audace.colis_assurance.colis_assurance.data.local.entity.OperationEntity;
import com.almerix.audace.colis_assurance.colis_assurance.helpers.SharedPreferencesHelper;
import com.almerix.audace.colis_assurance.colis_assurance.viewModel.FinanceViewModel;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FinanceFragment extends Fragment {
    private RecyclerView recyclerViewCautionOperation;
    private MaterialButton deposit_caution;
    /**
     * Amount labels; parrain_current_balance_value mirrors the current caution text for the
     * livreur_filleule role.
     */
    private TextView initial_balance, current_caution,caution_initiale,
    parrain_current_balance_value;

    /**
     * Containers whose visibility depends on the role in updateUiForUserRole.
     */
    private LinearLayout
            layout_value_filleule,
            layout_wallet_value,
            layout_wallet_label;

    private CautionOperationAdapter adapter;
    private FinanceViewModel financeViewModel;
    private LinearLayout layout_ecommercant_balance;
    private TextView ecommercant_current_balance_value;
    /**
     * Read for the role and the token, and written with the current caution on each wallet
     * emission; it is created in initViews, so initViews must run before observeViewModel.
     */
    private SharedPreferencesHelper CurrentUser;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to this fragment, unlike the course screens, so the instance is not shared with
        // other fragments and lives only as long as this fragment.
        financeViewModel = new ViewModelProvider(this).get(FinanceViewModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_finance, container, false);

        initViews(view);
        setupClickListeners();
        setupRecyclerView();
        observeViewModel();
        return view;
    }

    private void initViews(View view) {
        recyclerViewCautionOperation = view.findViewById(R.id.recyclerViewCautionOperation);
        deposit_caution = view.findViewById(R.id.deposit_caution);
        initial_balance = view.findViewById(R.id.initial_balance);
        current_caution = view.findViewById(R.id.current_caution);
        caution_initiale = view.findViewById(R.id.caution_initiale);
        parrain_current_balance_value = view.findViewById(R.id.parrain_current_balance_value);
        layout_value_filleule = view.findViewById(R.id.layout_value_filleule);
        layout_wallet_value = view.findViewById(R.id.layout_wallet_value);
        layout_wallet_label = view.findViewById(R.id.layout_wallet_label);
        layout_ecommercant_balance = view.findViewById(R.id.layout_ecommercant_balance);
        ecommercant_current_balance_value = view.findViewById(R.id.ecommercant_current_balance_value);
        // Built here so that updateUiForUserRole on the next line and the token read in
        // observeViewModel both have it.
        CurrentUser = new SharedPreferencesHelper(requireContext());

        // This first call runs before any wallet data exists, so the balances it copies are
        // whatever text the layout holds; the wallet observer calls it again with real values.
        updateUiForUserRole();
    }

    private void setupClickListeners() {
        deposit_caution.setOnClickListener(v -> {
            CautionOptionsDialogFragment dialogFragment = new CautionOptionsDialogFragment();
            // Shown through the parent fragment manager under a fixed tag.
            dialogFragment.show(getParentFragmentManager(), "CautionOptionsDialogFragment");
        });
    }

    private void setupRecyclerView() {
        // Starts with an empty list so the RecyclerView has an adapter before any data arrives;
        // updateData fills it later.
        adapter = new CautionOperationAdapter(new ArrayList<>());
        recyclerViewCautionOperation.setAdapter(adapter);
        recyclerViewCautionOperation.setLayoutManager(new LinearLayoutManager(requireContext()));
    }

    private void observeViewModel() {
        // Afficher un loader pendant le chargement initial
        ProgressDialog.safeShowLoading(this);

        financeViewModel.getWallet().observe(getViewLifecycleOwner(), wallet -> {
            // Hidden on every emission, including a null wallet, so the loader does not stay up
            // when no wallet is returned.
            ProgressDialog.hideLoading();
            if (wallet != null) {
                // "%,.0f" rounds to no decimals and groups thousands with the locale separator;
                // 1234567.6 becomes "1,234,568 FCFA" in an English locale.
                initial_balance.setText(String.format(Locale.getDefault(), "%,.0f FCFA", wallet.initial_balance));
                current_caution.setText(String.format(Locale.getDefault(), "%,.0f FCFA", wallet.current_caution));

                // The cast drops the fractional part, so 1500.9 is stored as 1500.
                CurrentUser.setCurrentCaution((long) wallet.current_caution);

                // Re-run after the texts are set, so the role panels copy the freshly formatted
                // amounts.
                updateUiForUserRole();
            }
        });

        financeViewModel.getAllOperations().observe(getViewLifecycleOwner(), operationsEntities -> {
            // Both observers hide the loader, so it disappears as soon as either source emits
            // first.
            ProgressDialog.hideLoading();
            if (operationsEntities != null) {
                // A new list is built on each emission; the argument order follows the Operation
                // constructor.
                List<Operation> operations = new ArrayList<>();
                for (OperationEntity entity : operationsEntities) {
                    operations.add(new Operation(
                            entity.title,
                            entity.montant,
                            entity.type,
                            entity.date,
                            entity.iconResId
                    ));
                }
                adapter.updateData(operations);
            }
        });

        // Déclencher le refresh
        financeViewModel.refreshData(CurrentUser.getToken());
    }

    private void updateUiForUserRole(){
        // The constant-first equals gives false for a null role, so a missing role or any other
        // role skips both branches and leaves the layout's default visibility.
        String role = CurrentUser.getRole();
        if ("livreur_filleule".equals(role)){
            layout_wallet_value.setVisibility(View.GONE);
            layout_wallet_label.setVisibility(View.GONE);
            deposit_caution.setVisibility(View.GONE);
            layout_value_filleule.setVisibility(View.VISIBLE);

            // Copies the already formatted current-caution text, including the " FCFA" suffix,
            // rather than reading the wallet again.
            parrain_current_balance_value.setText(current_caution.getText());

        } else if ("ecommercant".equals(role)) {
            layout_wallet_value.setVisibility(View.GONE);
            layout_wallet_label.setVisibility(View.GONE);
            deposit_caution.setVisibility(View.GONE);
            layout_ecommercant_balance.setVisibility(View.VISIBLE);

            // The e-commerçant panel shows the initial balance, not the current caution.
            ecommercant_current_balance_value.setText(initial_balance.getText());
        }
    }

}
