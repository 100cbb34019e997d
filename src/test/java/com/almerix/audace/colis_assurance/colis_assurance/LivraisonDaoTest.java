/*
 * Exercises LivraisonDao against an in-memory Room database. Six rows with different statut and
 * user ids are inserted, four LiveData queries are observed, and each query's result is compared
 * by id order after the insert, after deleting one filleul's rows, and after clearing all tables.
 * Observers keep each LiveData active so Room delivers updates, and expect polls until the ids
 * match exactly.
 */
package com.almerix.audace.colis_assurance.colis_assurance;

import static org.junit.Assert.assertEquals;

import androidx.lifecycle.LiveData;
import androidx.room.Room;

import com.almerix.audace.colis_assurance.colis_assurance.Models.Adresse;
import com.almerix.audace.colis_assurance.colis_assurance.Models.Colis;
import com.almerix.audace.colis_assurance.colis_assurance.Models.Destinataire;
import com.almerix.audace.colis_assurance.colis_assurance.data.local.AppDatabase;
import com.almerix.audace.colis_assurance.colis_assurance.data.local.dao.LivraisonDao;
import com.almerix.audace.colis_assurance.colis_assurance.data.local.entity.LivraisonEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Room cache the course lists rest on: AppDatabase (Room's schema) with the hand-kept LivraisonDao_Impl. */
@RunWith(RobolectricTestRunner.class)
public class LivraisonDaoTest {

    private static LivraisonEntity row(int id, int statut, int userId, String day) {
        LivraisonEntity e = new LivraisonEntity();
        e.id = id;
        e.statut = statut;
        e.userId = userId;
        // The two-digit day keeps every date the same length; ids and dates rise together across
        // the rows.
        e.date = "2024-05-" + day + "T10:00:00.000000Z";
        e.colis = new Colis();
        e.colis.setTitle("Colis " + id);
        e.colis.setValue(1000 * id);
        e.destinataire = new Destinataire();
        // For id 1 this gives +22660000001, which is checked after the round trip.
        e.destinataire.setPhone("+2266000000" + id);
        e.adresseDebut = new Adresse();
        e.adresseDebut.setLat(12.5);
        return e;
    }

    /** Waits until the observed list holds these ids, in this order. */
    private static List<LivraisonEntity> expect(LiveData<List<LivraisonEntity>> data, Integer... ids) {
        // Comparing whole lists makes both order and count matter; called with no ids, it waits
        // for an empty list.
        TestSupport.await(() -> data.getValue() != null && ids(data.getValue()).equals(Arrays.asList(ids)));
        return data.getValue();
    }

    private static List<Integer> ids(List<LivraisonEntity> rows) {
        List<Integer> ids = new ArrayList<>();
        for (LivraisonEntity e : rows) ids.add(e.id);
        return ids;
    }

    @Test
    public void listsByStatutAndFilleulThenDeleteAndClear() {
        AppDatabase db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase.class)
                .allowMainThreadQueries().build();
        LivraisonDao dao = db.livraisonDao();
        LiveData<List<LivraisonEntity>> active = dao.getActiveLivraisonsForCurrentUser();
        LiveData<List<LivraisonEntity>> history = dao.getHistoricLivraisonsForCurrentUser();
        LiveData<List<LivraisonEntity>> filleul7 = dao.getLivraisonsByFilleulId(7);
        LiveData<List<LivraisonEntity>> filleul8 = dao.getLivraisonsByFilleulId(8);
        for (LiveData<List<LivraisonEntity>> d : Arrays.asList(active, history, filleul7, filleul8)) {
            // An empty observer is enough: Room's LiveData only runs its query while it has an
            // active observer, and observeForever is always active.
            d.observeForever(rows -> { });
        }

        dao.insertAll(Arrays.asList(row(1, 1, 0, "01"), row(2, 2, 0, "02"), row(3, 3, 0, "03"),
                row(4, 1, 7, "04"), row(5, 2, 7, "05"), row(6, 1, 8, "06")));
        // Only row 1 is expected: rows 4 and 6 also have statut 1 but carry user ids 7 and 8.
        LivraisonEntity first = expect(active, 1).get(0);
        assertEquals("Colis 1", first.colis.getTitle());
        assertEquals(1000, first.colis.getValue());
        assertEquals("+22660000001", first.destinataire.getPhone());
        assertEquals(12.5, first.adresseDebut.getLat(), 0);
        // History holds the statut 2 and 3 rows of user 0, newest first. Ids and dates both
        // decrease here, so the expected order holds whichever of the two the query sorts on.
        expect(history, 3, 2);
        expect(filleul7, 5, 4);

        dao.deleteByFilleulId(7);
        // Deleting user 7's rows empties that list while the user 8 list and the active list stay
        // unchanged.
        expect(filleul7);
        expect(filleul8, 6);
        expect(active, 1);

        db.clearAllTables();
        // After clearAllTables every observed query must be empty.
        expect(active);
        expect(history);
        expect(filleul8);
        db.close();
    }
}
