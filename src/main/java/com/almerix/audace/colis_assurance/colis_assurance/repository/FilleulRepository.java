/*
 * Keeps the local filleuls table in step with the server's list of referred users and exposes it
 * as LiveData. refreshFilleuls fetches the list, parses the data.filleuls array into Appuser
 * models, and maps them to FilleulEntity rows. A background task then empties the table and
 * inserts the new rows. Callers observe the LiveData that the constructor takes once from the DAO,
 * and Room updates it when the table changes.
 */
package com.almerix.audace.colis_assurance.colis_assurance.repository;

import android.app.Application;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;

import com.almerix.audace.colis_assurance.colis_assurance.Apis.Apis;
import com.almerix.audace.colis_assurance.colis_assurance.Models.Appuser;
import com.almerix.audace.colis_assurance.colis_assurance.backend.BackendCallBack;
import com.almerix.audace.colis_assurance.colis_assurance.data.local.AppDatabase;
import com.almerix.audace.colis_assurance.colis_assurance.data.local.dao.FilleulDao;
import com.almerix.audace.colis_assurance.colis_assurance.data.local.entity.FilleulEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FilleulRepository {

    private FilleulDao filleulDao;
    private LiveData<List<FilleulEntity>> allFilleuls;

    public FilleulRepository(Application application) {
        AppDatabase db = AppDatabase.getDatabase(application);
        this.filleulDao = db.filleulDao();
        // Queried once here, so every caller of getAllFilleuls shares the same LiveData.
        this.allFilleuls = filleulDao.getAll();
    }

    public LiveData<List<FilleulEntity>> getAllFilleuls() {
        return allFilleuls;
    }

    public void refreshFilleuls(String token) {
        Apis.getListFilleuls(0, token, new BackendCallBack() {

           @Override
            public void onSuccess(int responseCode, String responseBody) {
                try {
                    JSONObject response = new JSONObject(responseBody);
                    // A body without success true, or any parse error caught below, leaves the
                    // stored list untouched; the HTTP code itself is not checked.
                    if (response.getBoolean("success")) {
                        JSONArray filleulsArray = response.getJSONObject("data").getJSONArray("filleuls");
                        List<Appuser> appUsers = Appuser.fromJsonArray(filleulsArray.toString());
                        insertFilleulsFromApi(appUsers);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Failures are ignored and the cached list stays as it was.
            @Override
            public void onFailure(String errorMessage) {
            }
        });
    }

    // Helper method to convert the list of API models to a list of Entities and insert them
    private void insertFilleulsFromApi(List<Appuser> appUsers) {
        List<FilleulEntity> entities = new ArrayList<>();
        for (Appuser appUser : appUsers) {
            FilleulEntity entity = new FilleulEntity();
            entity.id = appUser.getId();
            entity.name = appUser.getName();
            // The API last name is stored in prenom; date_creation is never set here and stays
            // null.
            entity.prenom = appUser.getLastName();
            entity.tel = appUser.getTel();
            entity.courses_realisees = appUser.getCourses_realisees();
            entities.add(entity);
        }
        // The write runs on an AsyncTask because Room rejects database access on the main thread
        // by default.
        new InsertAsyncTask(filleulDao).execute(entities);
    }

    // AsyncTask for inserting data into the database asynchronously
    private static class InsertAsyncTask extends AsyncTask<List<FilleulEntity>, Void, Void> {
        private FilleulDao asyncTaskDao;

        InsertAsyncTask(FilleulDao dao) {
            asyncTaskDao = dao;
        }

        @Override
        protected Void doInBackground(final List<FilleulEntity>... params) {
            // Delete before insert, so filleuls gone from the server disappear locally, and an
            // empty server list clears the table.
            asyncTaskDao.deleteAll();
            asyncTaskDao.insertAll(params[0]);
            return null;
        }
    }
}
