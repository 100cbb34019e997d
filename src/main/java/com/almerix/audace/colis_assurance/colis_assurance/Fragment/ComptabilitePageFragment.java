/*
 * Displays the user's sales and delivery statistics as four counters and a monthly delivery line
 * chart. When the view is created, initUI binds the widgets, then getStateData shows a loading
 * dialog and requests the statistics with the stored token. A 200 response is parsed into
 * StatisticsResponse and passed to updateUI on the main thread, which fills the counters and then
 * draws the chart. A 405 response opens a dialog whose OK button clears the stored user fields and
 * restarts at WelcomeActivity. The loading dialog is hidden after any response or failure.
 */
package com.almerix.audace.colis_assurance.colis_assurance.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.almerix.audace.colis_assurance.colis_assurance.Apis.Apis;
import com.almerix.audace.colis_assurance.colis_assurance.Models.StatisticsResponse;
import com.almerix.audace.colis_assurance.colis_assurance.R;
import com.almerix.audace.colis_assurance.colis_assurance.Utils.DialogUtils;
import com.almerix.audace.colis_assurance.colis_assurance.Utils.ProgressDialog;
import com.almerix.audace.colis_assurance.colis_assurance.Utils.UtilsFunction;
import com.almerix.audace.colis_assurance.colis_assurance.WelcomeActivity;
import com.almerix.audace.colis_assurance.colis_assurance.backend.BackendCallBack;
import com.almerix.audace.colis_assurance.colis_assurance.helpers.SharedPreferencesHelper;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ComptabilitePageFragment extends Fragment {

    private LineChart chart;
    private TextView tvVentesJour, tvVentesMois, tvLivraisonsJour, tvLivraisonsMois;

    private SharedPreferencesHelper CurrentUser;

    public ComptabilitePageFragment() {}

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_comptabilite_page, container, false);
        initUI(root);
        return root;
    }

    /**
     * Each map entry becomes one chart point, with the month key as x and the delivery count as y,
     * added in the map's iteration order.
     */
    private void setupLineChart(Map<Integer, Integer> deliveriesPerMonth) {
        List<Entry> entries = new ArrayList<>();

        for (Map.Entry<Integer, Integer> entry : deliveriesPerMonth.entrySet()) {
            int month = entry.getKey();
            int deliveries = entry.getValue();
            entries.add(new Entry(month, deliveries));
        }

        LineDataSet dataSet = new LineDataSet(entries, "Nombre de livraison");
        dataSet.setColor(getResources().getColor(R.color.primaryColor));
        dataSet.setValueTextColor(getResources().getColor(R.color.black));
        dataSet.setLineWidth(2f);
        dataSet.setCircleRadius(5f);
        dataSet.setCircleRadius(5f);
        dataSet.setCircleColor(getResources().getColor(R.color.secondaryColorDark));

        LineData lineData = new LineData(dataSet);
        chart.setData(lineData);
        chart.setDescription(null);

        // IndexAxisValueFormatter labels an x value by array index. x = 0 shows "Jan" and x = 3
        // shows "Avr", and x values outside 0..11 get an empty label.
        String[] months = new String[]{"Jan", "Feb", "Mar", "Avr", "Mai", "Juin", "Jul", "Août", "Sep", "Oct", "Nov", "Dec"};

        XAxis xAxis = chart.getXAxis();
        xAxis.setValueFormatter(new IndexAxisValueFormatter(months));
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // A granularity of 1 keeps axis labels on whole x values, so zooming never produces
        // fractional x values that would repeat the same month label.
        xAxis.setGranularity(1f);
        xAxis.setGranularityEnabled(true);

        // Forces the chart to redraw with the new data set.
        chart.invalidate();
    }

    private void initUI(View view) {
        chart = view.findViewById(R.id.chart);
        tvVentesJour = view.findViewById(R.id.tvVentesJour);
        tvVentesMois = view.findViewById(R.id.tvVentesMois);
        tvLivraisonsJour = view.findViewById(R.id.tvLivraisonsJour);
        tvLivraisonsMois = view.findViewById(R.id.tvLivraisonsMois);

        // Must be created before getStateData, because the request reads the token from this
        // helper.
        CurrentUser = new SharedPreferencesHelper(requireContext());
        getStateData();
    }

    /**
     * Called only on the main thread, because it touches views. Sales amounts go through
     * formatAmount, while delivery counts are shown as plain numbers.
     */
    private void updateUI(StatisticsResponse statisticsResponse) {
        tvVentesJour.setText(UtilsFunction.formatAmount(statisticsResponse.getDaily_statistics().getDaily_sales()));
        tvVentesMois.setText(UtilsFunction.formatAmount(statisticsResponse.getMonthly_statistics().getMonthly_sales()));
        tvLivraisonsJour.setText(String.valueOf(statisticsResponse.getDaily_statistics().getDaily_deliveries_count()));
        tvLivraisonsMois.setText(String.valueOf(statisticsResponse.getMonthly_statistics().getMonthly_deliveries_count()));

        Map<Integer, Integer> deliveriesPerMonth=statisticsResponse.getYearly_statistics().getDeliveries_per_month();

        setupLineChart(deliveriesPerMonth);
    }

    private void getStateData() {
        ProgressDialog.safeShowLoading(this);
        // The callback may arrive off the main thread, so every view change below is posted with
        // runOnUiThread.
        Apis.getAllStatisticsForFilleuls(CurrentUser.getToken(), new BackendCallBack(){
            @Override
            public void onSuccess(int code, String body) {
                if(code==200){
                    System.out.println("responseDatabodyfinance"+body);
                    System.out.println("responseDataCodefinance"+code);

                    StatisticsResponse statisticsResponse= StatisticsResponse.fromJson(body);

                    // Log pour tester les valeurs
                        System.out.println("getMonthly_deliveries_count"+statisticsResponse.getMonthly_statistics().getMonthly_deliveries_count());

                    // getActivity returns null once the fragment is detached, and the parsed
                    // result is then dropped without touching the views.
                    if(getActivity()!=null){
                        getActivity().runOnUiThread(() -> {
                            updateUI(statisticsResponse);
                        });
                    }

                }
                else if(code==405){
                    if(getActivity()!=null){
                        // Code 405 is handled as a deactivated account. The stored identity is
                        // wiped only when the user taps OK, and nothing changes before that.
                        getActivity().runOnUiThread(()-> DialogUtils.showInfoDialog(requireContext(), "Compte Désactiver", "Votre compte a été désactiver. Veuillez prendre attache avec le support pour la réactivation de votre compte", "OK", (dialogInterface, which) -> {
                            CurrentUser.setToken("");
                            CurrentUser.setPhone("");
                            CurrentUser.setName("");
                            CurrentUser.setPrenom("");
                            CurrentUser.setRole("");
                            CurrentUser.setEntreprise("");
                            CurrentUser.setCurrentCaution(0L);
                            startActivity(new Intent(requireContext(), WelcomeActivity.class));
                            requireActivity().finish();
                            // finishAffinity also closes the activities below this one, so Back
                            // cannot return into the signed-out session.
                            requireActivity().finishAffinity();
                        }));
                    }
                }

                // Runs for every response code, including codes other than 200 and 405, which show
                // nothing else.
                ProgressDialog.hideLoading();
            }

            @Override
            public void onFailure(String error) {
                // A transport failure only hides the loading dialog, and the counters keep their
                // layout defaults.
                ProgressDialog.hideLoading();
            }
        });
    }

}
