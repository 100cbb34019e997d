/*
 * Gives the screen the current user's delivery entities as two lists, active and historic, each
 * fetched once from one LivraisonRepository in the constructor and then handed out unchanged.
 * refreshData only passes the token on to the repository and touches neither field.
 */
package com.almerix.audace.colis_assurance.colis_assurance.viewModel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.almerix.audace.colis_assurance.colis_assurance.data.local.entity.LivraisonEntity;
import com.almerix.audace.colis_assurance.colis_assurance.repository.LivraisonRepository;

import java.util.List;

public class CourseViewModel extends AndroidViewModel {
    private LivraisonRepository repository;
    private final LiveData<List<LivraisonEntity>> activeLivraisons;
    private final LiveData<List<LivraisonEntity>> historicLivraisons;

    public CourseViewModel(@NonNull Application application) {
        super(application);
        repository = new LivraisonRepository(application);

        // Taken at construction, so each getter returns the same LiveData and observers stay
        // attached across refreshes.
        activeLivraisons = repository.getActiveLivraisonsForCurrentUser();
        historicLivraisons = repository.getHistoricLivraisonsForCurrentUser();
    }

    public LiveData<List<LivraisonEntity>> getActiveLivraisons() {
        return activeLivraisons;
    }

    public LiveData<List<LivraisonEntity>> getHistoricLivraisons() {
        return historicLivraisons;
    }

    public void refreshData(String token) {
        repository.refreshLivraisonsForCurrentUser(token);
    }
}
