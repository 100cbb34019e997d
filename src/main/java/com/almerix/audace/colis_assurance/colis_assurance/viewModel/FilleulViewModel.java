/*
 * Holds the filleul list from FilleulRepository, fetched once in the constructor and returned as
 * the same LiveData by each getAllFilleuls call. refreshFilleuls hands the token to the repository
 * and leaves that field untouched.
 */
package com.almerix.audace.colis_assurance.colis_assurance.viewModel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.almerix.audace.colis_assurance.colis_assurance.data.local.entity.FilleulEntity;
import com.almerix.audace.colis_assurance.colis_assurance.repository.FilleulRepository;

import java.util.List;

public class FilleulViewModel extends AndroidViewModel {
    private FilleulRepository mRepository;
    private LiveData<List<FilleulEntity>> mAllFilleuls;

    public FilleulViewModel(@NonNull Application application) {
        super(application);
        mRepository = new FilleulRepository(application);
        // Fetched once here, so observers across configuration changes share one stream.
        mAllFilleuls = mRepository.getAllFilleuls();
    }

    public LiveData<List<FilleulEntity>> getAllFilleuls() {
        return mAllFilleuls;
    }

    public void refreshFilleuls(String token) {
        mRepository.refreshFilleuls(token);
    }
}
