/*
 * Exposes the delivery entities of one filleul, whose id is fixed at construction and used once to
 * fetch a single LiveData from LivraisonRepository. refreshData forwards a token and an id.
 */
package com.almerix.audace.colis_assurance.colis_assurance.viewModel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.almerix.audace.colis_assurance.colis_assurance.data.local.entity.LivraisonEntity;
import com.almerix.audace.colis_assurance.colis_assurance.repository.LivraisonRepository;

import java.util.List;

public class FilleulCourseViewModel extends AndroidViewModel {
    private LivraisonRepository repository;
    private final LiveData<List<LivraisonEntity>> filleulLivraisons;

    /**
     * The extra int parameter keeps the default AndroidViewModel factory from building this class;
     * a factory that supplies filleulId is needed.
     */
    public FilleulCourseViewModel(@NonNull Application application, int filleulId) {
        super(application);
        repository = new LivraisonRepository(application);

        filleulLivraisons = repository.getLivraisonsByFilleulId(filleulId);
    }

    public LiveData<List<LivraisonEntity>> getFilleulLivraisons() {
        return filleulLivraisons;
    }

    /**
     * This filleulId is separate from the constructor's; the exposed LiveData stays bound to the
     * constructor's id.
     */
    public void refreshData(String token, int filleulId) {
        repository.refreshLivraisonsForFilleul(token, filleulId);
    }
}
