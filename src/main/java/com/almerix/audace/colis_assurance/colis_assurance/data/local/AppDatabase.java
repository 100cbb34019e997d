/*
 * Single Room database for the app's local data: deliveries, referrals, operations, wallet, promo
 * referrals with total commissions, and cached paths. getDatabase builds one process-wide instance
 * on the application context, and every DAO is obtained from that instance. Room implements the
 * four abstract DAO methods; livraisonDao() and cachedPathDao() instead create their _Impl classes
 * lazily, bound to this database. The tests reopen this same instance through getDatabase to count
 * rows.
 */
package com.almerix.audace.colis_assurance.colis_assurance.data.local;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.almerix.audace.colis_assurance.colis_assurance.Models.CachedPath;
import com.almerix.audace.colis_assurance.colis_assurance.dao.CachedPathDao;
import com.almerix.audace.colis_assurance.colis_assurance.dao.CachedPathDao_Impl;
import com.almerix.audace.colis_assurance.colis_assurance.data.local.dao.FilleulDao;
import com.almerix.audace.colis_assurance.colis_assurance.data.local.dao.LivraisonDao;
import com.almerix.audace.colis_assurance.colis_assurance.data.local.dao.LivraisonDao_Impl;
import com.almerix.audace.colis_assurance.colis_assurance.data.local.dao.OperationDao;
import com.almerix.audace.colis_assurance.colis_assurance.data.local.dao.PromoFilleulDao;
import com.almerix.audace.colis_assurance.colis_assurance.data.local.dao.WalletDao;
import com.almerix.audace.colis_assurance.colis_assurance.data.local.entity.FilleulEntity;
import com.almerix.audace.colis_assurance.colis_assurance.data.local.entity.LivraisonEntity;
import com.almerix.audace.colis_assurance.colis_assurance.data.local.entity.OperationEntity;
import com.almerix.audace.colis_assurance.colis_assurance.data.local.entity.PromoFilleulEntity;
import com.almerix.audace.colis_assurance.colis_assurance.data.local.entity.TotalCommissionsEntity;
import com.almerix.audace.colis_assurance.colis_assurance.data.local.entity.WalletEntity;

/**
 * Changing an entity requires raising version; fallbackToDestructiveMigration then makes Room drop
 * and recreate the tables instead of failing for lack of a migration. exportSchema false means no
 * schema file is written.
 */
@Database(entities = {LivraisonEntity.class, FilleulEntity.class, OperationEntity.class, WalletEntity.class,
        PromoFilleulEntity.class, TotalCommissionsEntity.class, CachedPath.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    // volatile so a thread that reads a non-null reference also sees the fully built database, as
    // double-checked locking requires.
    private static volatile AppDatabase INSTANCE;

    public static AppDatabase getDatabase(Context context) {
        // Unlocked fast path; the second null check inside the lock stops two threads that both
        // saw null from building two databases.
        if (INSTANCE == null) {
            synchronized (AppDatabase.class) {
                if (INSTANCE == null) {
                    // Application context, so the singleton keeps no Activity alive whichever
                    // context the caller passes.
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "colis_assurance_database")
                            .fallbackToDestructiveMigration()
                            .build();
                }
            }
        }
        return INSTANCE;
    }

    public abstract FilleulDao filleulDao();

    public abstract OperationDao operationDao();

    public abstract WalletDao walletDao();

    public abstract PromoFilleulDao promoFilleulDao();

    // Concrètes : les _Impl écrits à la main sont utilisés, Room n'en génère pas d'autres.
    private volatile LivraisonDao livraisonDao;
    private volatile CachedPathDao cachedPathDao;

    // Same double-checked pattern as getDatabase but locked on this instance, so each database
    // holds a single LivraisonDao_Impl.
    public LivraisonDao livraisonDao() {
        if (livraisonDao == null) {
            synchronized (this) {
                if (livraisonDao == null) {
                    livraisonDao = new LivraisonDao_Impl(this);
                }
            }
        }
        return livraisonDao;
    }

    // Lazily creates the one CachedPathDao_Impl for this database, with the same locking as
    // livraisonDao().
    public CachedPathDao cachedPathDao() {
        if (cachedPathDao == null) {
            synchronized (this) {
                if (cachedPathDao == null) {
                    cachedPathDao = new CachedPathDao_Impl(this);
                }
            }
        }
        return cachedPathDao;
    }
}
