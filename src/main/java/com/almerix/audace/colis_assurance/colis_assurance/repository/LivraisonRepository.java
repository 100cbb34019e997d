/*
 * Serves delivery lists from the local livraisons table and refreshes them from the server. The
 * read methods return DAO LiveData queries: the active and historic lists for the current user,
 * and the list for one filleul keyed by userId. Refreshing the current user makes two independent
 * API calls, one per list; their rows are converted with userId 0 and inserted without clearing.
 * Refreshing a filleul tags rows with that filleul's id and replaces only that filleul's rows. All
 * writes share one single-thread executor, so they run one at a time in submission order.
 */
package com.almerix.audace.colis_assurance.colis_assurance.repository;

import android.app.Application;

import androidx.lifecycle.LiveData;

import com.almerix.audace.colis_assurance.colis_assurance.Apis.Apis;
import com.almerix.audace.colis_assurance.colis_assurance.Models.Livraison;
import com.almerix.audace.colis_assurance.colis_assurance.Utils.DataConverter;
import com.almerix.audace.colis_assurance.colis_assurance.backend.BackendCallBack;
import com.almerix.audace.colis_assurance.colis_assurance.data.local.AppDatabase;
import com.almerix.audace.colis_assurance.colis_assurance.data.local.dao.LivraisonDao;
import com.almerix.audace.colis_assurance.colis_assurance.data.local.entity.LivraisonEntity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class LivraisonRepository {

    private LivraisonDao livraisonDao;
    private ExecutorService executorService;

    public LivraisonRepository(Application application) {
        AppDatabase db = AppDatabase.getDatabase(application);
        this.livraisonDao = db.livraisonDao();
        // Both refresh paths queue their writes on this one thread, so a filleul's delete and
        // insert cannot interleave with another write.
        this.executorService = Executors.newSingleThreadExecutor();
    }

    // --- Lecture des données ---
    public LiveData<List<LivraisonEntity>> getActiveLivraisonsForCurrentUser() {
        return livraisonDao.getActiveLivraisonsForCurrentUser();
    }

    public LiveData<List<LivraisonEntity>> getHistoricLivraisonsForCurrentUser() {
        return livraisonDao.getHistoricLivraisonsForCurrentUser();
    }
    
    /**
     * Matches rows by the userId column, which refreshLivraisonsForFilleul fills with the filleul
     * id.
     */
    public LiveData<List<LivraisonEntity>> getLivraisonsByFilleulId(int filleulId) {
        return livraisonDao.getLivraisonsByFilleulId(filleulId);
    }

    // --- Rafraîchissement des livraisons de l'utilisateur courant ---
    public void refreshLivraisonsForCurrentUser(String authToken) {
        // The two requests are not chained, so their responses may arrive in either order and each
        // inserts on its own.
        fetchFromApi(authToken, false); // Pour les actives
        fetchFromApi(authToken, true);  // Pour l'historique
    }

    // --- Méthode Helper qui appelle la bonne API ---
    private void fetchFromApi(String authToken, boolean isHistoric) {
        BackendCallBack callback = new BackendCallBack() {
            @Override
            public void onSuccess(int responseCode, String responseBody) {
                // Only HTTP 200 is parsed; other codes and onFailure leave the table unchanged.
                if (responseCode == 200) {
                    try {
                        JSONObject response = new JSONObject(responseBody);
                        // A missing data object or livraisons array throws here and is caught
                        // below, so nothing is written.
                        String livraisonsJsonArray = response.getJSONObject("data").getJSONArray("livraisons").toString();
                        // The anonymous TypeToken subclass keeps the ArrayList<Livraison> element
                        // type, so Gson builds Livraison objects rather than generic maps.
                        Type listType = new TypeToken<ArrayList<Livraison>>(){}.getType();
                        List<Livraison> livraisonsModel = new Gson().fromJson(livraisonsJsonArray, listType);

                        // On convertit le modèle en entité sans spécifier d'userId (ira à 0)
                        List<LivraisonEntity> livraisonEntities = DataConverter.convertModelToEntity(livraisonsModel, 0);

                        // Unlike the filleul refresh, no rows are deleted before this insert.
                        executorService.execute(() -> livraisonDao.insertAll(livraisonEntities));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            @Override public void onFailure(String errorMessage) {}
        };

        // The same fixed value goes to both list endpoints as their first argument.
        int userId = 1;

        if (isHistoric) {
            Apis.getListLivraisonHistoriqueData(userId, authToken, callback);
        } else {
            Apis.getListLivraisonData(userId, authToken, callback);
        }
    }

    public void refreshLivraisonsForFilleul(String authToken, final int filleulId) {
        // Passes the same fixed 1 as fetchFromApi, plus the filleul id that selects whose
        // deliveries are returned.
        Apis.getFilleuleListLivraisonData(1, filleulId, authToken, new BackendCallBack() {
            @Override
            public void onSuccess(int responseCode, String responseBody) {
                if (responseCode == 200) {
                    try {
                        JSONObject response = new JSONObject(responseBody);
                        String livraisonsJsonArray = response.getJSONObject("data").getJSONArray("livraisons").toString();
                        Type listType = new TypeToken<ArrayList<Livraison>>(){}.getType();
                        List<Livraison> livraisonsModel = new Gson().fromJson(livraisonsJsonArray, listType);

                        // On associe les entités à filleulId
                        List<LivraisonEntity> livraisonEntities = DataConverter.convertModelToEntity(livraisonsModel, filleulId);
                        
                        executorService.execute(() -> {
                            // Delete and insert sit in one executor task, and only this filleul's
                            // rows are cleared; an empty server list leaves that filleul with no
                            // rows.
                            livraisonDao.deleteByFilleulId(filleulId); // On vide l'ancien cache de ce filleul
                            livraisonDao.insertAll(livraisonEntities);  // On remplit le cache
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            @Override public void onFailure(String errorMessage) {}
        });
    }
}
