/*
 * Caches the operations list and the single wallet row from one finance API call, and exposes both
 * as LiveData taken once in the constructor. On HTTP 200, refreshFinanceData parses the same body
 * twice, once into operations and once into a wallet. It then hands the database writes to a
 * single-thread executor, so they run off the callback thread in submission order. Operations are
 * replaced in full, while the wallet is written only when it parsed.
 */
package com.almerix.audace.colis_assurance.colis_assurance.repository;

import android.app.Application;

import androidx.lifecycle.LiveData;

import com.almerix.audace.colis_assurance.colis_assurance.Apis.Apis;
import com.almerix.audace.colis_assurance.colis_assurance.Models.Operation;
import com.almerix.audace.colis_assurance.colis_assurance.Models.Wallet;
import com.almerix.audace.colis_assurance.colis_assurance.backend.BackendCallBack;
import com.almerix.audace.colis_assurance.colis_assurance.data.local.AppDatabase;
import com.almerix.audace.colis_assurance.colis_assurance.data.local.dao.OperationDao;
import com.almerix.audace.colis_assurance.colis_assurance.data.local.dao.WalletDao;
import com.almerix.audace.colis_assurance.colis_assurance.data.local.entity.OperationEntity;
import com.almerix.audace.colis_assurance.colis_assurance.data.local.entity.WalletEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

public class FinanceRepository {
    private OperationDao operationDao;
    private WalletDao walletDao;
    private LiveData<List<OperationEntity>> allOperations;
    private LiveData<WalletEntity> wallet;
    private ExecutorService executorService;

    public FinanceRepository(Application application) {
        AppDatabase db = AppDatabase.getDatabase(application);
        operationDao = db.operationDao();
        walletDao = db.walletDao();
        allOperations = operationDao.getAllOperations();
        wallet = walletDao.getWallet();
        // One thread means writes from overlapping refreshes never interleave and run in the order
        // they were queued.
        executorService = Executors.newSingleThreadExecutor();
    }

    public LiveData<List<OperationEntity>> getAllOperations() { return allOperations; }
    public LiveData<WalletEntity> getWallet() { return wallet; }

    public void refreshFinanceData(String token) {
        Apis.getFinanceData(1, token, new BackendCallBack() {
            @Override
            public void onSuccess(int responseCode, String responseBody) {
                // Any other status, and onFailure, leave the cached operations and wallet as they
                // are.
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    // Parse the operations and the wallet from the same response
                    List<Operation> operationsFromApi = Operation.fromJson(responseBody);
                    Wallet walletFromApi = Wallet.fromJson(responseBody);

                    executorService.execute(() -> {
                        List<OperationEntity> entities = new ArrayList<>();
                        for(Operation op : operationsFromApi) {
                            // Each operation gets a fresh generated id on every refresh, because
                            // the constructor takes none.
                            entities.add(new OperationEntity(op.getTitle(), op.getMontant(), op.getType(), op.getDate(), op.getIconResId()));
                        }

                        // The wallet id defaults to 1, so this write targets the single wallet
                        // row.
                        // An unreadable wallet keeps the stored one.
                        WalletEntity walletEntity = walletFromApi == null ? null : new WalletEntity(walletFromApi.getInitial_balance(), walletFromApi.getCurrent_caution());

                        // Clearing first keeps regenerated ids from piling up as duplicates, and
                        // an empty list from the API empties the table.
                        operationDao.deleteAll();
                        operationDao.insertAll(entities);
                        if (walletEntity != null) {
                            walletDao.insert(walletEntity);
                        }
                    });
                }
            }
            @Override
            public void onFailure(String errorMessage) {}
        });
    }
}
