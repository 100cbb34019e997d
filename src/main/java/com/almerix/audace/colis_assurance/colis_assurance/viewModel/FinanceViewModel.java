/*
 * Pairs two FinanceRepository streams for the finance screen, the list of operation entities and a
 * single wallet entity, both fixed at construction. refreshData sends the token to
 * refreshFinanceData, and the returned LiveData objects stay the same afterwards.
 */
package com.almerix.audace.colis_assurance.colis_assurance.viewModel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.almerix.audace.colis_assurance.colis_assurance.data.local.entity.OperationEntity;
import com.almerix.audace.colis_assurance.colis_assurance.data.local.entity.WalletEntity;
import com.almerix.audace.colis_assurance.colis_assurance.repository.FinanceRepository;

import java.util.List;

public class FinanceViewModel extends AndroidViewModel {
    private FinanceRepository repository;

    private final LiveData<List<OperationEntity>> allOperations;
    private final LiveData<WalletEntity> wallet;

    public FinanceViewModel(@NonNull Application application) {
        super(application);
        repository = new FinanceRepository(application);

        allOperations = repository.getAllOperations();
        wallet = repository.getWallet();
    }

    public LiveData<List<OperationEntity>> getAllOperations() {
        return allOperations;
    }

    public LiveData<WalletEntity> getWallet() {
        return wallet;
    }

    /**
     * One call covers both operations and wallet; there is no separate refresh per stream.
     */
    public void refreshData(String token) {
        repository.refreshFinanceData(token);
    }
}
