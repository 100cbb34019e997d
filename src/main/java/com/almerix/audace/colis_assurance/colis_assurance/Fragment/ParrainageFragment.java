/*
 * Shows the current user's name, how many filleuls they have and the list of them, plus a button
 * that adds a new one by phone number. The list comes from FilleulViewModel: its LiveData is
 * observed for the view's lifetime and refreshed with the stored session token. Each update fills
 * FilleulAdapter, sets the count and switches between the list and an empty placeholder. Adding
 * opens a dialog that checks the number's length and a stored caution above zero, then calls
 * Apis.addFilleul. After the user confirms a success answer, the list is refreshed again.
 */
package com.almerix.audace.colis_assurance.colis_assurance.Fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.almerix.audace.colis_assurance.colis_assurance.Adapter.FilleulAdapter;
import com.almerix.audace.colis_assurance.colis_assurance.Apis.Apis;
import com.almerix.audace.colis_assurance.colis_assurance.R;
import com.almerix.audace.colis_assurance.colis_assurance.Utils.DialogUtils;
import com.almerix.audace.colis_assurance.colis_assurance.Utils.ProgressDialog;
import com.almerix.audace.colis_assurance.colis_assurance.backend.BackendCallBack;
import com.almerix.audace.colis_assurance.colis_assurance.helpers.SharedPreferencesHelper;
import com.almerix.audace.colis_assurance.colis_assurance.viewModel.FilleulViewModel;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;

public class ParrainageFragment extends Fragment {

    private FloatingActionButton fab;
    /**
     * Both input fields are reassigned each time the add dialog opens, so they point at the dialog
     * currently shown; isValidPhoneNumber writes its errors through phoneInputLayout.
     */
    private TextInputEditText phoneInput;
    private TextInputLayout phoneInputLayout;
    private FilleulViewModel filleulViewModel;
    private FilleulAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Session store read for the display name, the token sent with each request, and the caution
     * that gates adding a filleul.
     */
    private SharedPreferencesHelper CurrentUser;
    private TextView parrain_name;
    private TextView count_filleules;
    private TextView emptyTextView;
    private ImageView emptyImageView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_parrainage, container, false);
        initViews(view);
        setupRecyclerView(view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The ViewModel is scoped to this fragment, so the same instance and its LiveData come
        // back when the view is rebuilt.
        filleulViewModel = new ViewModelProvider(this).get(FilleulViewModel.class);

        // The observer is registered before the refresh, so the refreshed list reaches the adapter
        // as soon as the LiveData emits.
        observeViewModel();
        refreshFilleulList();
    }

    private void initViews(View view) {
        CurrentUser = new SharedPreferencesHelper(requireContext());
        parrain_name = view.findViewById(R.id.parrain_name);
        count_filleules = view.findViewById(R.id.count_filleules);
        emptyImageView = view.findViewById(R.id.emptyImageView);
        emptyTextView = view.findViewById(R.id.emptyTextView);
        // Shown as name then prenom, both in upper case, read once when the view is built.
        parrain_name.setText(CurrentUser.getName().toUpperCase() + " " + CurrentUser.getPrenom().toUpperCase());

        fab = view.findViewById(R.id.fab);
        fab.setOnClickListener(v -> showAddFilleulDialog());
    }

    private void setupRecyclerView(View view) {
        recyclerView = view.findViewById(R.id.recycleViewFilleules);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setHasFixedSize(true);
        adapter = new FilleulAdapter();
        recyclerView.setAdapter(adapter);
    }

    private void observeViewModel() {
        filleulViewModel.getAllFilleuls().observe(getViewLifecycleOwner(), filleuls -> {
            // A null emission is ignored, leaving the previous list, count and placeholder as they
            // were.
            if (filleuls != null) {
                adapter.setFilleuls(filleuls);
                count_filleules.setText(filleuls.size() + " Filleul(s)");
                // Runs after setFilleuls because it reads the adapter's item count, not the list
                // passed in.
                checkEmpty();
            }
        });
    }

    private void refreshFilleulList() {
        ProgressDialog.safeShowLoading(this);
        filleulViewModel.refreshFilleuls(CurrentUser.getToken());
        // The spinner is hidden after a fixed 2.5 seconds whether or not the refresh has answered;
        // refreshFilleuls is not waited on here.
        new Handler().postDelayed(ProgressDialog::hideLoading, 2500);
    }

    private void showAddFilleulDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_add_filleul, null);

        phoneInputLayout = dialogView.findViewById(R.id.phone_filleul_layout);
        phoneInput = dialogView.findViewById(R.id.phone_filleule);
        MaterialButton addButton = dialogView.findViewById(R.id.button_add);
        MaterialButton button_cancel = dialogView.findViewById(R.id.button_cancel);
        AlertDialog dialog = new MaterialAlertDialogBuilder(requireContext())
                .setTitle("Nouveau filleul")
                .setView(dialogView)
                .create();

        // The dialog uses its own buttons, so it stays open after a failed check and closes only
        // on cancel or on a success answer in addNewFilleul.
        addButton.setOnClickListener(v -> {
            String phoneNumber = phoneInput.getText().toString();
            if (isValidPhoneNumber(phoneNumber)) {
                // The caution is the locally stored value; zero or less shows an error over the
                // still-open dialog, and no request is sent.
                if(CurrentUser.getCurrentCaution()>0){
                    addNewFilleul(phoneNumber, dialog);
                }else {
                    DialogUtils.showErrorDialog(requireContext(), "Veuillez déposer une caution avant de pouvoir ajouter un filleul");
                }
            }
        });
        button_cancel.setOnClickListener(view -> dialog.dismiss());
        dialog.show();
    }

    private void addNewFilleul(String phoneNumber, AlertDialog dialog) {
        ProgressDialog.safeShowLoading(this);
        Apis.addFilleul(phoneNumber, CurrentUser.getToken(), new BackendCallBack() {
            @Override
            public void onSuccess(int code, String body) {
                // The spinner is hidden before the isAdded check so it is cleared even when the
                // screen is gone.
                ProgressDialog.hideLoading();
                // A screen left before the answer shows nothing.
                if (!isAdded()) return;
                try {
                    JSONObject response = new JSONObject(body);
                    // A body without a boolean success, or a failure answer without a message,
                    // throws and ends in the toast below.
                    if (response.getBoolean("success")) {
                        dialog.dismiss();
                        // The list is refreshed only when OK is pressed on this info dialog.
                        DialogUtils.showInfoDialog(requireContext(), "Succès", "Filleul ajouté.", "OK", (d, w) -> refreshFilleulList());
                    } else {
                        DialogUtils.showErrorDialog(requireContext(), response.getString("message"));
                    }
                } catch (Exception e) {
                    Toast.makeText(getContext(), "Erreur de traitement.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(String error) {
                ProgressDialog.hideLoading();
                if (!isAdded()) return;
                Toast.makeText(requireContext(), error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private boolean isValidPhoneNumber(String phoneNumber) {
        // Only emptiness and length are checked, on untrimmed text: "70123456" passes, while
        // "7012345" or "70123456 " gets the incorrect-number error.
        if (phoneNumber.isEmpty()) {
            phoneInputLayout.setError("Le numéro de téléphone est requis");
            return false;
        } else if (phoneNumber.length() != 8) {
            phoneInputLayout.setError("Votre numéro de téléphone est incorrect");
            return false;
        }
        // Clears an error left by an earlier attempt in the same dialog.
        phoneInputLayout.setError(null);
        return true;
    }

    private void checkEmpty() {
        // Reads the adapter, so it reflects whatever setFilleuls last received; an empty list
        // hides the RecyclerView and shows the text and image.
        boolean isEmpty = adapter.getItemCount() == 0;
        emptyTextView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        emptyImageView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }
}
