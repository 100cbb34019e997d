/*
 * Caches referral promotion data: the list of promo filleuls and a single total-commissions row,
 * both exposed as LiveData fetched once from the DAO. refreshPromoData starts two independent API
 * requests. Each callback parses its part of the body only when success is true, builds entities,
 * and hands them to an AsyncTask that writes through PromoFilleulDao. Because the two writes are
 * separate, the list and the total can change at different moments, or one without the other if a
 * request fails.
 */
package com.almerix.audace.colis_assurance.colis_assurance.repository;

import android.app.Application;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;

import com.almerix.audace.colis_assurance.colis_assurance.Apis.Apis;
import com.almerix.audace.colis_assurance.colis_assurance.Models.PromoFilleul;
import com.almerix.audace.colis_assurance.colis_assurance.backend.BackendCallBack;
import com.almerix.audace.colis_assurance.colis_assurance.data.local.AppDatabase;
import com.almerix.audace.colis_assurance.colis_assurance.data.local.dao.PromoFilleulDao;
import com.almerix.audace.colis_assurance.colis_assurance.data.local.entity.PromoFilleulEntity;
import com.almerix.audace.colis_assurance.colis_assurance.data.local.entity.TotalCommissionsEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PromoFilleulRepository {

    private PromoFilleulDao promoFilleulDao;
    private LiveData<List<PromoFilleulEntity>> allPromoFilleuls;
    private LiveData<TotalCommissionsEntity> totalCommissions;

    public PromoFilleulRepository(Application application) {
        AppDatabase db = AppDatabase.getDatabase(application);
        this.promoFilleulDao = db.promoFilleulDao();
        this.allPromoFilleuls = promoFilleulDao.getAllPromoFilleuls();
        // Both LiveData queries are created once and shared by every caller of the getters.
        this.totalCommissions = promoFilleulDao.getTotalCommissions();
    }

    public LiveData<List<PromoFilleulEntity>> getAllPromoFilleuls() {
        return allPromoFilleuls;
    }

    // Getter for total commissions
    public LiveData<TotalCommissionsEntity> getTotalCommissions() {
        return totalCommissions;
    }

    public void refreshPromoData(String token) {
        // Fetch Promo Filleuls data
        Apis.getPromoFilleuls(0, token, new BackendCallBack() {
            @Override
            public void onSuccess(int responseCode, String responseBody) {
                try {
                    JSONObject response = new JSONObject(responseBody);
                    // The HTTP code is not checked; only the success field decides, and a body
                    // that is not JSON is caught and dropped.
                    if (response.getBoolean("success")) {
                        JSONArray promoFilleulsArray = response.getJSONObject("data").getJSONArray("promo_filleuls");
                        List<PromoFilleul> promoFilleuls = PromoFilleul.fromJsonArray(promoFilleulsArray.toString());
                        insertPromoFilleulsFromApi(promoFilleuls);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String errorMessage) {
            }
        });

        // Fetch Total Commissions data
        Apis.getTotalCommissions(token, new BackendCallBack() {
            @Override
            public void onSuccess(int responseCode, String responseBody) {
                try {
                    JSONObject response = new JSONObject(responseBody);
                    if (response.getBoolean("success")) {
                        // A missing data object or total_commissions key throws and skips the
                        // write.
                        double total = response.getJSONObject("data").getDouble("total_commissions");
                        // The entity keeps its default id of 1, so each write targets the one
                        // totals row.
                        TotalCommissionsEntity entity = new TotalCommissionsEntity();
                        entity.totalCommissions = total;
                        new InsertTotalCommissionsAsyncTask(promoFilleulDao).execute(entity);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String errorMessage) {
            }
        });
    }

    private void insertPromoFilleulsFromApi(List<PromoFilleul> promoFilleuls) {
        List<PromoFilleulEntity> entities = new ArrayList<>();
        for (PromoFilleul promoFilleul : promoFilleuls) {
            PromoFilleulEntity entity = new PromoFilleulEntity();
            // Ids are copied from the API, so a non-zero value bypasses Room's generation and
            // stays stable across refreshes.
            entity.id = promoFilleul.getId();
            entity.name = promoFilleul.getName();
            entity.lastName = promoFilleul.getLastName();
            entity.tel = promoFilleul.getTel();
            entity.courses_realisees = promoFilleul.getCourses_realisees();
            entity.commissions_rapportees_par_ce_filleul = promoFilleul.getCommissions_rapportees_par_ce_filleul();
            entity.joined_at = promoFilleul.getJoined_at();
            entities.add(entity);
        }
        // The list is written on an AsyncTask because Room rejects main-thread database writes by
        // default.
        new InsertPromoFilleulsAsyncTask(promoFilleulDao).execute(entities);
    }

    private static class InsertPromoFilleulsAsyncTask extends AsyncTask<List<PromoFilleulEntity>, Void, Void> {
        private PromoFilleulDao asyncTaskDao;

        InsertPromoFilleulsAsyncTask(PromoFilleulDao dao) { asyncTaskDao = dao; }

        @Override
        protected Void doInBackground(final List<PromoFilleulEntity>... params) {
            // The whole list goes to updatePromoData in one call, on the AsyncTask's background
            // thread.
            asyncTaskDao.updatePromoData(params[0]);
            return null;
        }
    }

    private static class InsertTotalCommissionsAsyncTask extends AsyncTask<TotalCommissionsEntity, Void, Void> {
        private PromoFilleulDao asyncTaskDao;
        InsertTotalCommissionsAsyncTask(PromoFilleulDao dao) { asyncTaskDao = dao; }
        @Override
        protected Void doInBackground(final TotalCommissionsEntity... params) {
            // Receives the single entity built in the callback, always with id 1.
            asyncTaskDao.insertTotalCommissions(params[0]);
            return null;
        }
    }
}
