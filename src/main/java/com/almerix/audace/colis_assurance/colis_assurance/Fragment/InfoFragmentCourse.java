/*
 * Shows the details of one delivery, passed in as a serialized Livraison argument, and offers
 * begin, end and cancel actions. Which buttons show depends on the delivery status, a per-delivery
 * timer from TimerPreferencesManager and the stored user role. Begin and end open CodeOtpActivity
 * directly, with the sender's phone and 2 or the recipient's phone and 3. Cancel first asks the
 * backend for an OTP: it opens CodeOtpActivity with 4 only on a 200 response, while 405 clears the
 * stored session. Arguments and helpers are read in onCreate, listeners are attached in
 * onCreateView, and init then fills the texts and applies the visibility rules.
 */
package com.almerix.audace.colis_assurance.colis_assurance.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.almerix.audace.colis_assurance.colis_assurance.Apis.Apis;
import com.almerix.audace.colis_assurance.colis_assurance.CodeOtpActivity;
import com.almerix.audace.colis_assurance.colis_assurance.Models.Livraison;
import com.almerix.audace.colis_assurance.colis_assurance.R;
import com.almerix.audace.colis_assurance.colis_assurance.Utils.DialogUtils;
import com.almerix.audace.colis_assurance.colis_assurance.Utils.ProgressDialog;
import com.almerix.audace.colis_assurance.colis_assurance.Utils.UtilsFunction;
import com.almerix.audace.colis_assurance.colis_assurance.WelcomeActivity;
import com.almerix.audace.colis_assurance.colis_assurance.backend.BackendCallBack;
import com.almerix.audace.colis_assurance.colis_assurance.helpers.SharedPreferencesHelper;
import com.almerix.audace.colis_assurance.colis_assurance.helpers.TimerPreferencesManager;

public class InfoFragmentCourse extends Fragment {
    private TextView tileIdLivraison;
    private TextView bottom_sheet_titre, bottom_sheet_course_expediteur,
            bottom_sheet_course_destinataire, bottom_sheet_course_date, bottom_sheet_course_description_value,
            bottom_sheet_description;
    /**
     * Null when the fragment is created without arguments; init then shows the error text instead
     * of details.
     */
    private Livraison livraison;
    private TimerPreferencesManager timerManager;
    private TextView circle1,circle2,circle3, endTime;
    private SharedPreferencesHelper currentUser;

    Button cancel_course, end_course,begin_course;

    /**
     * Android re-creates fragments through this no-argument constructor when restoring them, so
     * data must come from the arguments set by newInstance, not from constructor parameters.
     */
    public InfoFragmentCourse() {
    }

    /**
     * The arguments bundle survives re-creation; the "course" key must match the one read in
     * onCreate, and Livraison must be Serializable for putSerializable.
     */
    public static Fragment newInstance(Livraison livraison) {
        InfoFragmentCourse fragment = new InfoFragmentCourse();
        Bundle args = new Bundle();
        args.putSerializable("course", livraison);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            livraison = (Livraison) getArguments().getSerializable("course");
        }
        // Both helpers need a Context, which requireContext only provides once the fragment is
        // attached, so they are built here rather than in field initializers.
        timerManager = new TimerPreferencesManager(requireContext());
        currentUser = new SharedPreferencesHelper(requireContext());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info_course, container, false);

        end_course = view.findViewById(R.id.end_course);
        cancel_course = view.findViewById(R.id.cancel_course);
        begin_course = view.findViewById(R.id.begin_course);

        endTime = view.findViewById(R.id.endTime);
        circle3 = view.findViewById(R.id.circle3);
        circle2 = view.findViewById(R.id.circle2);
        circle1 = view.findViewById(R.id.circle1);

        if (livraison != null){
            // The timer is keyed by the delivery id and writes into endTime; it is started each
            // time the view is created, and skipped when no delivery was passed.
            timerManager.startTimer(livraison.getId(), endTime);
        }

        // Cancelling goes through the backend first; only a 200 reply leads on to the OTP screen.
        cancel_course.setOnClickListener(v -> {
            DialogUtils.showConfirmationDialog(
                    requireContext(),
                    "Annuler la course",
                    "êtes-vous sûr de vouloir annuler cette course ?",
                    "Oui",
                    (dialogInterface, i) -> {
                        // Shown before the request; both the success and the failure callbacks
                        // hide it again.
                        ProgressDialog.safeShowLoading(InfoFragmentCourse.this);
                        // The OTP for cancelling is requested for the sender's phone, using the
                        // stored token.
                        Apis.generateOtpCodeCancelLivraison(livraison.getExpediteur().getPhone(),
                                currentUser.getToken(),
                                new BackendCallBack() {
                            @Override
                            public void onSuccess(int code, String body) {
                                System.out.println("Iam body "+body);
                                // A screen left before the answer has no activity, and
                                // every branch then shows nothing.
                                if (code == 200 && getActivity() != null){
                                    // Opens the OTP screen on the sender's phone with 4 and the
                                    // delivery id; the same screen serves begin (2) and end (3).
                                    CodeOtpActivity.newInstance((AppCompatActivity) requireActivity(),
                                            livraison.getExpediteur().getPhone(), "Veuillez renseigner le code OTP envoyé sur le numéro de l'expéditeur",
                                            4, livraison.getId());
                                } else if (code == 405 && getActivity() != null) {
                                    // The dialog is posted through runOnUiThread, so it is built
                                    // on the main thread whatever thread delivers the callback.
                                    getActivity().runOnUiThread(() -> {
                                        DialogUtils.showInfoDialog(requireContext(), "Compte Désactiver", "Votre compte a été désactiver. Veuillez prendre attache" +
                                                " avec le support pour la réactivation de votre compte", "OK",
                                                (dialog, which) -> {
                                                    // Logging out means overwriting each stored field
                                                    // with an empty string and the caution with 0, the
                                                    // value FinanceFragment otherwise writes.
                                                    currentUser.setToken("");
                                                    currentUser.setPhone("");
                                                    currentUser.setName("");
                                                    currentUser.setPrenom("");
                                                    currentUser.setRole("");
                                                    currentUser.setEntreprise("");
                                                    currentUser.setCurrentCaution(0L);
                                                    Intent intent = new Intent(requireContext(), WelcomeActivity.class);
                                                    startActivity(intent);
                                                    requireActivity().finish();
                                                    // finishAffinity also closes the activities below
                                                    // this one in the task, so Back cannot return to
                                                    // screens of the cleared session.
                                                    requireActivity().finishAffinity();
                                                });
                                    });
                                } else {
                                    // Any code other than 200 or 405 ends in a retry toast, but
                                    // only while the fragment is still attached.
                                    if (getActivity() != null){
                                        getActivity().runOnUiThread(() -> {
                                            Toast.makeText(requireContext(), "Une erreur est survenu. Veuillez réessayez", Toast.LENGTH_SHORT).show();
                                        });
                                    }
                                }
                                // Reached after every branch, so the loader is hidden for any
                                // response code.
                                ProgressDialog.hideLoading();
                            }

                            @Override
                            public void onFailure(String error) {
                                // The loader is hidden before the attachment check, so it goes
                                // away even when the screen has already been left.
                                ProgressDialog.hideLoading();
                                if (getActivity() != null) {
                                    Toast.makeText(requireContext(), "Une erreur est survenu. Veuillez réessayez", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    },
                    "Non",
                    (dialogInterface, i) -> {
                        // "Non" only closes the dialog; nothing is sent.
                        dialogInterface.dismiss();
                    }
            );
        });

        // Beginning makes no backend call here; the OTP screen opens at once with the sender's
        // phone and 2.
        begin_course.setOnClickListener(v -> {
            DialogUtils.showConfirmationDialog(
                    requireContext(),
                    "Débuter la course",
                    "êtes-vous sûr de vouloir débuter cette course ?",
                    "Oui",
                    (dialogInterface, i) -> {
                        CodeOtpActivity.newInstance((AppCompatActivity) requireActivity(),
                                livraison.getExpediteur().getPhone(), "Veuillez renseigner le code OTP envoyé sur le numéro de l'expéditeur",
                                2, livraison.getId());
                    },
                    "Non",
                    (dialogInterface, i) -> {
                        dialogInterface.dismiss();
                    }
            );
        });

        // Ending uses the recipient's phone rather than the sender's, and passes 3.
        end_course.setOnClickListener(v -> {
            DialogUtils.showConfirmationDialog(
                    requireContext(),
                    "Terminer la course",
                    "êtes-vous sûr de vouloir terminer cette course ?",
                    "Oui",
                    (dialogInterface, i) -> {
                        CodeOtpActivity.newInstance((AppCompatActivity) requireActivity(),
                                livraison.getDestinataire().getPhone(), "Veuillez renseigner le code OTP envoyé sur le numéro du destinataire",
                                3, livraison.getId());
                    },
                    "Non",
                    (dialogInterface, i) -> {
                        dialogInterface.dismiss();
                    }
            );
        });


        // Runs after the listeners are attached; it only sets texts, visibility and enabled state,
        // and does not replace any listener.
        init(view);
        return view;
    }

    private void init(View view) {
        bottom_sheet_course_expediteur = view.findViewById(R.id.bottom_sheet_course_expediteur);
        bottom_sheet_course_destinataire = view.findViewById(R.id.bottom_sheet_course_destinataire);
        bottom_sheet_course_description_value = view.findViewById(R.id.bottom_sheet_course_description_value);
        bottom_sheet_course_date = view.findViewById(R.id.bottom_sheet_course_date);
        bottom_sheet_titre = view.findViewById(R.id.bottom_sheet_titre);
        bottom_sheet_description = view.findViewById(R.id.bottom_sheet_description);
        tileIdLivraison = view.findViewById(R.id.tileIdLivraison);

        // Each text is cleared to "" when its own value is missing, but when the sender, the
        // recipient or the parcel object itself is null, the matching views keep the layout's
        // text.
        if (livraison != null) {
            if (livraison.getExpediteur() != null){
                if (livraison.getExpediteur().getPhone() != null){
                    // Produces "LastName-Name | formatted phone" for the sender; the recipient
                    // line below shows only the phone.
                    bottom_sheet_course_expediteur.setText(livraison.getExpediteur().getLastName()+"-"+ livraison.getExpediteur().getName()+" | "+ UtilsFunction.formatPhoneNumber(livraison.getExpediteur().getPhone()));
                } else {
                    bottom_sheet_course_expediteur.setText("");
                }
            }

            if (livraison.getDestinataire() != null){
                if (livraison.getDestinataire().getPhone() != null){
                    bottom_sheet_course_destinataire.setText(UtilsFunction.formatPhoneNumber(livraison.getDestinataire().getPhone()));
                } else {
                    bottom_sheet_course_destinataire.setText("");
                }
            }

            if (livraison.getColis() != null){
                // The parcel value is shown through formatAmount whenever a parcel exists, whether
                // or not it has a title.
                bottom_sheet_course_description_value.setText(UtilsFunction.formatAmount(livraison.getColis().getValue()));
            } else {
                bottom_sheet_course_description_value.setText("");
            }

            if (livraison.getColis() != null){
                if (livraison.getColis().getTitle() != null){
                    bottom_sheet_titre.setText(livraison.getColis().getTitle());
                } else {
                    bottom_sheet_titre.setText("");
                }
            }

            if (livraison.getColis() != null){
                if (livraison.getColis().getDescription() != null){
                    bottom_sheet_description.setText(livraison.getColis().getDescription());
                } else {
                    bottom_sheet_description.setText("");
                }
            }

            if (livraison.getColis() != null){
                // The header reads "Livraison " followed by the parcel code.
                tileIdLivraison.setText("Livraison "+livraison.getColis().getCode());
            }
            bottom_sheet_course_date.setText(UtilsFunction.formatDate(livraison.getDate()));
            System.out.println("DATE: "+livraison.getDate().toString());

            System.out.println("statuts de livraison "+livraison.getStatut());



            // Status 0 shows only begin and greys circle2; status 1 shows end and cancel; statuses
            // 2 and 3 hide both and mark circle3. Any other value keeps the layout's visibility,
            // and begin is never hidden by these branches.
            if (livraison.getStatut() == 0) {
                end_course.setVisibility(View.GONE);
                cancel_course.setVisibility(View.GONE);
                begin_course.setVisibility(View.VISIBLE);
                circle2.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.circle_bg_gray));
                circle2.setTextColor(getResources().getColor(R.color.white));
            }
            else if (livraison.getStatut() == 1){
                end_course.setVisibility(View.VISIBLE);
                cancel_course.setVisibility(View.VISIBLE);
            }
            else if (livraison.getStatut() == 2){
                end_course.setVisibility(View.GONE);
                cancel_course.setVisibility(View.GONE);
                circle3.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.circle_background));
                circle3.setTextColor(getResources().getColor(R.color.white));
            }
            else if (livraison.getStatut() == 3) {
                end_course.setVisibility(View.GONE);
                cancel_course.setVisibility(View.GONE);
                circle3.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.circle_background));
                circle3.setTextColor(getResources().getColor(R.color.white));
            }

            // Runs after the status branches so it overrides them: with status 1 and an expired
            // timer, only cancel remains and end is hidden.
            if (livraison.getStatut() == 1 && !timerManager.isTimerValid(livraison.getId())){
                cancel_course.setVisibility(View.VISIBLE);
                end_course.setVisibility(View.GONE);
            }

            // Checked last, so it overrides every earlier rule: the e-commerçant role never sees
            // begin, end or cancel.
            if (currentUser.getRole().equals("ecommercant")){
                cancel_course.setVisibility(View.GONE);
                end_course.setVisibility(View.GONE);
                begin_course.setVisibility(View.GONE);
            }

        } else {
            // Without a delivery, end and cancel are disabled rather than hidden, and begin keeps
            // whatever state the layout gives it.
            bottom_sheet_titre.setText("Erreur");
            bottom_sheet_description.setText("Aucune information disponible");
            end_course.setEnabled(false);
            cancel_course.setEnabled(false);
        }
    }
}
