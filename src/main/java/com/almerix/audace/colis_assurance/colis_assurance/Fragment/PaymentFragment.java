/*
 * Lets the user recharge a balance by entering a phone number, an amount and a one-time code. The
 * fields are checked locally, then sent with the stored session token through Apis. While the
 * request runs, the button is disabled and a progress bar is shown. Both callbacks switch to the
 * main thread and restore the form. Then they show either a dialog with the new current_caution
 * from the reply, whose OK pops the back stack, or a toast with the failure.
 */
package com.almerix.audace.colis_assurance.colis_assurance.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.almerix.audace.colis_assurance.colis_assurance.Apis.Apis;
import com.almerix.audace.colis_assurance.colis_assurance.R;
import com.almerix.audace.colis_assurance.colis_assurance.backend.BackendCallBack;
import com.almerix.audace.colis_assurance.colis_assurance.helpers.SharedPreferencesHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentFragment extends Fragment {

    public static final String TAG = "PaymentFragment";

    // Champs d’entrée
    private EditText inputPhoneNumber;
    private EditText inputAmount;
    private EditText inputOtpCode;
    private Button buttonRecharge;
    private ProgressBar progressBar;

    // Accès aux SharedPreferences via votre Helper
    private SharedPreferencesHelper currentUser;

    public static PaymentFragment newInstance() {
        return new PaymentFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The helper is built once per fragment instance and is read later only for the token in
        // processPayment.
        super.onCreate(savedInstanceState);
        // Initialisez votre helper de SharedPreferences
        currentUser = new SharedPreferencesHelper(requireContext());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment, container, false);

        // Liez les vues
        inputPhoneNumber = view.findViewById(R.id.input_phone_number);
        inputAmount = view.findViewById(R.id.input_amount);
        inputOtpCode = view.findViewById(R.id.input_otp_code);
        buttonRecharge = view.findViewById(R.id.button_recharge);
        progressBar = view.findViewById(R.id.progress_bar);

        // Configurez le clic sur le bouton "Recharger"
        buttonRecharge.setOnClickListener(v -> {
            // All three fields are trimmed, so input made only of spaces counts as empty.
            String phoneNumber = inputPhoneNumber.getText().toString().trim();
            String amountStr = inputAmount.getText().toString().trim();
            String otpCode = inputOtpCode.getText().toString().trim();

            if (phoneNumber.isEmpty() || amountStr.isEmpty() || otpCode.isEmpty()) {
                Toast.makeText(getContext(), "Veuillez remplir tous les champs.", Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                // Double.parseDouble accepts forms such as "1000.50" or "1e3" (1000); "1 000" or
                // "abc" throws and lands in the catch below. Amounts under 1000 are then rejected:
                // 999.99 stops, 1000 passes.
                double amount = Double.parseDouble(amountStr);

                // Validation du montant minimal
                if (amount < 1000) {
                    Toast.makeText(getContext(), "Le montant minimum est de 1000 F CFA.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The entered digits go behind the fixed prefix: "70123456" becomes
                // "+22670123456".
                String fullPhoneNumber = "+226" + phoneNumber;
                processPayment(fullPhoneNumber, amount, otpCode);
            } catch (NumberFormatException e) {
                Toast.makeText(getContext(), "Le montant est invalide.", Toast.LENGTH_SHORT).show();
            }
        });

        return view;
    }

    private void processPayment(String phoneNumber, double amount, String otpCode) {
        // Disabling the button keeps a second tap from sending another payment while this one is
        // pending; both callbacks enable it again.
        buttonRecharge.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);

        String token = currentUser.getToken();

        Apis.processMoovMoneyPayment(phoneNumber, amount, otpCode, token, new BackendCallBack() {
            @Override
            public void onSuccess(int code, String body) {
                // A screen left before the answer shows nothing.
                if (getActivity() == null) return;
                // Posting to runOnUiThread means the views are touched on the main thread,
                // whichever thread delivers the callback.
                requireActivity().runOnUiThread(() -> {
                    // The form is restored before parsing, so a malformed body still leaves the
                    // button usable.
                    buttonRecharge.setEnabled(true);
                    progressBar.setVisibility(View.GONE);
                    try {
                        JSONObject jsonResponse = new JSONObject(body);
                        boolean success = jsonResponse.getBoolean("success");
                        // Both keys are read before the branch, so a reply lacking message fails
                        // as a parsing error even when success is true.
                        String message = jsonResponse.getString("message");

                        if (success) {
                            // On success the reply must hold data.wallet.current_caution; if any
                            // level is missing, a JSONException shows the parsing toast instead of
                            // the dialog.
                            JSONObject data = jsonResponse.getJSONObject("data");
                            JSONObject wallet = data.getJSONObject("wallet");
                            double newCaution = wallet.getDouble("current_caution");

                            // Pressing OK pops the parent back stack, leaving this screen after a
                            // successful recharge.
                            new AlertDialog.Builder(getContext())
                                    .setTitle("Recharge réussie")
                                    .setMessage(message + "\nVotre nouveau solde est de " + newCaution + " F CFA.")
                                    .setPositiveButton("OK", (dialog, which) -> getParentFragmentManager().popBackStack())
                                    .show();
                        } else {
                            Toast.makeText(getContext(), "Échec : " + message, Toast.LENGTH_LONG).show();
                        }

                    } catch (JSONException e) {
                        Toast.makeText(getContext(), "Erreur de traitement de la réponse du serveur.", Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onFailure(String error) {
                if (getActivity() == null) return;
                requireActivity().runOnUiThread(() -> {
                    buttonRecharge.setEnabled(true);
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(getContext(), "Erreur de connexion : " + error, Toast.LENGTH_LONG).show();
                });
            }
        });
    }
}
