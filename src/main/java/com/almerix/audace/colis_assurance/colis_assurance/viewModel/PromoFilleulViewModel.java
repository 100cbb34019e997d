/*
 * Serves the promo filleul list and the commission total as two LiveData from a
 * PromoFilleulRepository built in the constructor. Both are requested once there and returned as
 * they are by the getters, so an observer keeps the same object for the view model's life.
 * refreshPromoData is the only method taking a token, and it only forwards it.
 */
package com.almerix.audace.colis_assurance.colis_assurance.viewModel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.almerix.audace.colis_assurance.colis_assurance.data.local.entity.PromoFilleulEntity;
import com.almerix.audace.colis_assurance.colis_assurance.data.local.entity.TotalCommissionsEntity;
import com.almerix.audace.colis_assurance.colis_assurance.repository.PromoFilleulRepository;

import java.util.List;

public class PromoFilleulViewModel extends AndroidViewModel {
    private PromoFilleulRepository mRepository;
    private LiveData<List<PromoFilleulEntity>> mAllPromoFilleuls;
    private LiveData<TotalCommissionsEntity> mTotalCommissions;

    public PromoFilleulViewModel(@NonNull Application application) {
        super(application);
        mRepository = new PromoFilleulRepository(application);
        mAllPromoFilleuls = mRepository.getAllPromoFilleuls();
        // The commission total is its own stream, not computed here from the list entries.
        mTotalCommissions = mRepository.getTotalCommissions();
    }

    public LiveData<List<PromoFilleulEntity>> getAllPromoFilleuls() {
        return mAllPromoFilleuls;
    }

    public LiveData<TotalCommissionsEntity> getTotalCommissions() {
        return mTotalCommissions;
    }

    public void refreshPromoData(String token) {
        mRepository.refreshPromoData(token);
    }
}
