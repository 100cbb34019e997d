/*
 * Drives the Localisation and Photos pages of the delivery sheet under Robolectric. Deliveries are
 * created on the stub backend and fetched back through Apis. They are parsed with Gson and passed
 * through the Room entity conversion and back, then handed to a fresh CourseBottomSheetFragment
 * whose tab is selected. The page is then found by its "f" plus index tag. A fragment lifecycle
 * callback injects the test's geocoder answer into each localisation page as it is created. map()
 * collects the GoogleMap, whose recorded markers, polylines and camera updates the assertions
 * read. The tests cover the super role's map, path caching in Room, markers by statut, a missing
 * API key, address text for other roles, and photo display and zoom.
 */
package com.almerix.audace.colis_assurance.colis_assurance;

import static com.almerix.audace.colis_assurance.colis_assurance.TestSupport.await;
import static com.almerix.audace.colis_assurance.colis_assurance.TestSupport.backend;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.Signature;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.almerix.audace.colis_assurance.colis_assurance.Apis.Apis;
import com.almerix.audace.colis_assurance.colis_assurance.Fragment.CourseBottomSheetFragment;
import com.almerix.audace.colis_assurance.colis_assurance.Fragment.CourseInfosLocalisation;
import com.almerix.audace.colis_assurance.colis_assurance.Models.Adresse;
import com.almerix.audace.colis_assurance.colis_assurance.Models.CachedPath;
import com.almerix.audace.colis_assurance.colis_assurance.Models.Colis;
import com.almerix.audace.colis_assurance.colis_assurance.Models.Destinataire;
import com.almerix.audace.colis_assurance.colis_assurance.Models.Expediteur;
import com.almerix.audace.colis_assurance.colis_assurance.Models.Livraison;
import com.almerix.audace.colis_assurance.colis_assurance.Utils.DataConverter;
import com.almerix.audace.colis_assurance.colis_assurance.backend.BackendCallBack;
import com.almerix.audace.colis_assurance.colis_assurance.data.local.AppDatabase;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** J11 (Localisation tab) and J12 (Photos tab) of a delivery's sheet. */
@RunWith(RobolectricTestRunner.class)
public class CourseLocalisationPhotosTest {
    /** 2x2 and 4x1 pictures, so each view shows its own. */
    private static final String SQUARE = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGP4z8AARAwQCgAf7gP9i18U1AAAAABJRU5ErkJggg==";
    private static final String WIDE = "iVBORw0KGgoAAAANSUhEUgAAAAQAAAABCAIAAAB2XpiaAAAADUlEQVR4nGNgYPgPRwAV9wP9eJEBOwAAAABJRU5ErkJggg==";
    /**
     * Static so each test in the class logs in with a new phone, starting at "+22670100000", which
     * keeps backend data from earlier tests apart.
     */
    private static int nextPhone = 70100000;

    private String phone, token;
    /**
     * The answer the shadow geocoder returns. It stays empty unless a test replaces it before
     * calling open(), because the value is read when the page is created.
     */
    private List<Address> geocoded = Collections.emptyList();

    @Before
    public void setUp() {
        // Called only for its side effect; tests call backend() again when they need the stub.
        backend();
        phone = "+226" + nextPhone++;
        // A device's package is signed (the Roads request carries the certificate).
        Context app = RuntimeEnvironment.getApplication();
        // Any non-empty signature array is enough; the page needs a certificate to put in its path
        // request.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signatures = new Signature[]{new Signature(new byte[]{1, 2, 3})};
    }

    private void logIn(String role) {
        // "super" logs in with level 3, every other role with 1. The returned session's token is
        // kept for the Apis calls in fetch() and the photos test.
        token = TestSupport.logIn(phone, role.equals("super") ? 3 : 1, role, 500000).getToken();
    }

    /** The delivery as the list hands it to the sheet: server JSON parsed by Gson, through the entity. */
    private Livraison fetch(int id, boolean historic) throws Exception {
        // The callback may run on another thread, so the body goes through an AtomicReference.
        // Both success and failure set it, so await() ends either way.
        AtomicReference<String> body = new AtomicReference<>();
        BackendCallBack cb = new BackendCallBack() {
            @Override public void onSuccess(int code, String b) { body.set(b); }
            @Override public void onFailure(String message) { body.set(message); }
        };
        // Deliveries with statut 2 are looked for in the history list and running ones in the
        // current list, always page 1.
        if (historic) Apis.getListLivraisonHistoriqueData(1, token, cb);
        else Apis.getListLivraisonData(1, token, cb);
        await(() -> body.get() != null);
        String array = new JSONObject(body.get()).getJSONObject("data").getJSONArray("livraisons").toString();
        List<Livraison> list = new Gson().fromJson(array, new TypeToken<ArrayList<Livraison>>() {}.getType());
        for (Livraison l : list) {
            // The whole list is converted to entities and the same index is converted back. This
            // gives the sheet a model shaped by the same Room mapping the app uses. indexOf uses
            // equals and returns the first equal element.
            if (l.getId() == id) return DataConverter.convertEntityToModel(DataConverter.convertModelToEntity(list).get(list.indexOf(l)));
        }
        throw new AssertionError("delivery " + id + " not listed");
    }

    /** Shows the sheet as CourseAdapter does, taps the tab, returns that page. */
    private Fragment open(Livraison l, int tab) throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The true flag makes the callback see fragments nested in child managers, which is where
        // the sheet's pages live.
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentCreated(@NonNull FragmentManager fm, @NonNull Fragment f, Bundle state) {
                if (!(f instanceof CourseInfosLocalisation)) return;
                try {
                    // The page's private geocoder field is reached by reflection. It must be set
                    // at creation, before the page starts its address lookups.
                    Field g = CourseInfosLocalisation.class.getDeclaredField("geocoder");
                    g.setAccessible(true);
                    // Copies the current value of geocoded, so a test that reassigns geocoded
                    // affects only sheets opened afterwards.
                    shadowOf((Geocoder) g.get(f)).setFromLocation(geocoded);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }, true);
        CourseBottomSheetFragment sheet = new CourseBottomSheetFragment();
        Bundle args = new Bundle();
        args.putSerializable("course", l);
        sheet.setArguments(args);
        // getTag() is still null before show(), so the sheet is added without a tag.
        sheet.show(activity.getSupportFragmentManager(), sheet.getTag());
        TestSupport.idle();
        ((TabLayout) sheet.requireView().findViewById(R.id.tab_layout)).getTabAt(tab).select();
        // Idles one second of main-looper time so the pager can create the selected page and run
        // its delayed work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Fragment page = sheet.getChildFragmentManager().findFragmentByTag("f" + tab);
        assertNotNull(page);
        return page;
    }

    private static GoogleMap map(Fragment page) {
        SupportMapFragment f = (SupportMapFragment) page.getChildFragmentManager().findFragmentById(R.id.map_container);
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        // The callback only runs once the looper is idled. map.get() is null if it never fired.
        f.getMapAsync(map::set);
        TestSupport.idle();
        return map.get();
    }

    /** Room refuses the main thread. */
    private static CachedPath cached(int id) throws Exception {
        // Runs the DAO query on a worker thread and joins it, so the result is set before it is
        // read.
        AtomicReference<CachedPath> p = new AtomicReference<>();
        Thread t = new Thread(() -> p.set(AppDatabase.getDatabase(RuntimeEnvironment.getApplication())
                .cachedPathDao().getPathByLivraisonId(String.valueOf(id))));
        t.start();
        t.join();
        return p.get();
    }

    private static String text(Fragment page, int id) {
        return ((TextView) page.requireView().findViewById(id)).getText().toString();
    }

    /**
     * Only latitude and longitude are set; the pages under test read nothing else from it.
     */
    private static Adresse adresse(double lat, double lng) {
        Adresse a = new Adresse();
        a.setLat(lat);
        a.setLongitude(lng);
        return a;
    }

    @Test
    public void superSeesDoneDeliveryOnMapWithRoadPathFetchedOnceThenCached() throws Exception {
        logIn("super");
        // Statut 2 (done) with value 1000. Such a delivery appears in the history list, hence
        // fetch(id, true).
        int id = backend().seedDelivery(phone, 2, 1000);
        Livraison l = fetch(id, true);

        Fragment page = open(l, 1);
        assertEquals(View.VISIBLE, page.requireView().findViewById(R.id.map_container).getVisibility());
        assertEquals(View.GONE, page.requireView().findViewById(R.id.current_content_container).getVisibility());
        GoogleMap map = map(page);
        // A done delivery shows two markers: the start first, then the end, which is checked by
        // its latitude.
        assertEquals(2, map.markers.size());
        assertEquals("Point de départ", map.markers.get(0).getTitle());
        assertEquals(12.3800, map.markers.get(1).getPosition().latitude, 1e-9);
        // The distance toast uses a decimal comma and switches to kilometres at this length;
        // compare the metres text for the short cancelled trip.
        assertEquals("Distance : 1,42 km", ShadowToast.getTextOfLatestToast());
        // The path is drawn only after the road request answers, so the polyline is polled for.
        await(() -> !map.polylines.isEmpty());
        List<LatLng> road = map.polylines.get(0).getPoints();
        // More than two points shows the path follows roads rather than joining start and end
        // directly. Its ends match the start and end longitudes.
        assertTrue(road.size() > 2);
        assertEquals(-1.5197, road.get(0).longitude, 1e-9);
        assertEquals(-1.5100, road.get(road.size() - 1).longitude, 1e-9);
        // The lambda cannot throw checked exceptions, so a Room failure is rethrown as an
        // AssertionError.
        await(() -> { try { return cached(id) != null; } catch (Exception e) { throw new AssertionError(e); } });
        // The cached JSON must hold exactly as many points as the drawn polyline.
        assertEquals(road.size(), new Gson().fromJson(cached(id).getPathJson(), LatLng[].class).length);

        // Next opening: drawn from the cache, Roads unreachable.
        String roads = System.getProperty("roads.api.url");
        // Points the road request at a port that refuses connections, so any polyline drawn next
        // can only come from the cache. The property is restored in finally.
        System.setProperty("roads.api.url", "http://127.0.0.1:1/v1/snapToRoads");
        try {
            GoogleMap again = map(open(l, 1));
            await(() -> !again.polylines.isEmpty());
            assertEquals(road.size(), again.polylines.get(0).getPoints().size());
        } finally {
            System.setProperty("roads.api.url", roads);
        }
    }

    @Test
    public void superMapFollowsStatus() throws Exception {
        logIn("super");
        Livraison l = fetch(backend().seedDelivery(phone, 1, 1000), false);

        GoogleMap running = map(open(l, 1));
        // A running delivery (statut 1) shows only the start marker, and the camera's first move
        // zooms to 15.
        assertEquals(1, running.markers.size());
        assertEquals("Point de départ", running.markers.get(0).getTitle());
        assertEquals(15f, running.cameraUpdates.get(0).zoom, 0f);

        // The same model is reused and mutated before each opening. Statut 0 puts no marker on the
        // map.
        l.setStatut(0);
        assertTrue(map(open(l, 1)).markers.isEmpty());

        l.setStatut(3);
        // Statut 3 (cancelled) with an end address about 100 m away gives two markers, a distance
        // in metres and a drawn path.
        l.setAdresseFin(adresse(12.3720, -1.5190));
        GoogleMap cancelled = map(open(l, 1));
        assertEquals(2, cancelled.markers.size());
        assertEquals("Distance : 101 mètres", ShadowToast.getTextOfLatestToast());
        await(() -> !cancelled.polylines.isEmpty());
        // The running delivery's map, opened first, never got a polyline.
        assertTrue(running.polylines.isEmpty());
    }

    @Test
    public void superWithoutApiKeyGetsNoPath() throws Exception {
        logIn("super");
        int id = backend().seedDelivery(phone, 2, 1000);
        Livraison l = fetch(id, true);
        Context app = RuntimeEnvironment.getApplication();
        // Removes the API key meta-data before opening, so the page must report the missing key
        // instead of requesting a path.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("com.google.android.geo.API_KEY");

        GoogleMap map = map(open(l, 1));
        await(() -> "Clé API manquante".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(map.polylines.isEmpty());
        // Without a path, nothing is cached for the delivery.
        assertNull(cached(id));
    }

    @Test
    public void otherRolesSeeAddressesAndCoordinates() throws Exception {
        logIn("livreur_filleule");
        Address a = new Address(Locale.FRANCE);
        a.setAddressLine(0, "Avenue Kwame Nkrumah");
        a.setAddressLine(1, "Ouagadougou");
        // Robolectric's geocoder reads its answer's size on the thread that asks it (the lookup blocks).
        AtomicBoolean askedOnMain = new AtomicBoolean();
        // A one-element list whose size() notes any main-thread call. The assertion below requires
        // that the page geocode off the main thread.
        geocoded = new AbstractList<Address>() {
            @Override public int size() {
                if (Looper.myLooper() == Looper.getMainLooper()) askedOnMain.set(true);
                return 1;
            }
            @Override public Address get(int i) { return a; }
        };
        Livraison l = fetch(backend().seedDelivery(phone, 2, 1000), true);

        Fragment page = open(l, 1);
        assertEquals(View.GONE, page.requireView().findViewById(R.id.map_container).getVisibility());
        Fragment first = page;
        await(() -> "Avenue Kwame Nkrumah\nOuagadougou".equals(text(first, R.id.textAdresseDepart)));
        assertFalse("geocoder asked on the main thread", askedOnMain.get());
        // Coordinates are shown with four decimals and a decimal comma.
        assertEquals("Lat: 12,3714, Lng: -1,5197", text(page, R.id.textCoordonneesDepart));
        assertEquals("Lat: 12,3800, Lng: -1,5100", text(page, R.id.textCoordonneesArrivee));

        geocoded = Collections.emptyList();
        // A (0, 0) start is treated as missing coordinates. With an empty geocoder answer, the
        // valid end becomes "Adresse non trouvée".
        l.setAdresseDebut(adresse(0, 0));
        Fragment second = page = open(l, 1);
        // Polls on the arrival text because the lookup finishes after the page is shown.
        await(() -> !text(second, R.id.textAdresseArrivee).isEmpty());
        assertEquals("Coordonnées non fournies", text(page, R.id.textAdresseDepart));
        assertEquals("Adresse non trouvée", text(page, R.id.textAdresseArrivee));

        // For a freshly seeded running delivery, the page shows both "non disponible" texts.
        page = open(fetch(backend().seedDelivery(phone, 1, 1000), false), 1);
        assertEquals("Adresse de départ non disponible", text(page, R.id.textAdresseDepart));
        assertEquals("Adresse d'arrivée non disponible", text(page, R.id.textAdresseArrivee));
    }

    @Test
    public void photosLoadFromStorageZoomableAndFullScreenOnTap() throws Exception {
        logIn("ordinaire");
        // Built and stored through Apis rather than seeded, so the two pictures are uploaded and
        // then read back from the server with the delivery.
        Livraison l = new Livraison();
        Expediteur e = new Expediteur();
        e.setName("Ouedraogo");
        e.setLastName("Awa");
        e.setPhone("+22670000001");
        l.setExpediteur(e);
        Destinataire d = new Destinataire();
        d.setPhone("+22670000002");
        l.setDestinataire(d);
        Colis c = new Colis();
        c.setTitle("Pagnes");
        c.setDescription("");
        c.setValue(1000);
        c.setPicture1(SQUARE);
        c.setPicture2(WIDE);
        l.setColis(c);
        l.setAdresseDebut(adresse(12.3714, -1.5197));
        AtomicReference<String> stored = new AtomicReference<>();
        Apis.storeLivraison(Livraison.toJson(l), token, new BackendCallBack() {
            @Override public void onSuccess(int code, String body) { stored.set(body); }
            @Override public void onFailure(String message) { stored.set(message); }
        });
        await(() -> stored.get() != null);
        // The new id comes from data.livraison.id in the store response.
        int id = new JSONObject(stored.get()).getJSONObject("data").getJSONObject("livraison").getInt("id");

        View view = open(fetch(id, false), 2).requireView();
        PhotoView p1 = view.findViewById(R.id.imageView1), p2 = view.findViewById(R.id.imageView2);
        await(() -> p1.getDrawable() != null && p2.getDrawable() != null);
        // The first view shows the square picture with equal sides. The second view's picture is
        // more than twice as wide as it is high, so each view has its own image.
        assertEquals(p1.getDrawable().getIntrinsicWidth(), p1.getDrawable().getIntrinsicHeight());
        assertTrue(p2.getDrawable().getIntrinsicWidth() > 2 * p2.getDrawable().getIntrinsicHeight());
        // Pinch zoom on the page is capped at scale 5.
        assertEquals(5f, p1.getMaximumScale(), 0f);

        p1.performClick();
        TestSupport.idle();
        Dialog full = ShadowDialog.getLatestDialog();
        assertTrue(full.isShowing());
        // The full-screen dialog's content holds a single PhotoView as its first child.
        PhotoView shown = (PhotoView) ((ViewGroup) full.findViewById(android.R.id.content)).getChildAt(0);
        // The dialog reuses the same drawable instance instead of decoding the picture again, and
        // keeps the same zoom cap.
        assertSame(p1.getDrawable(), shown.getDrawable());
        assertEquals(5f, shown.getMaximumScale(), 0f);
    }

    @Test
    public void deliveryWithoutPicturesLeavesPhotosEmpty() throws Exception {
        logIn("ordinaire");
        // Statut 0 delivery seeded without pictures.
        View view = open(fetch(backend().seedDelivery(phone, 0, 1000), false), 2).requireView();
        // Idles a further second so any pending image load would have finished before the empty
        // drawables are asserted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(((PhotoView) view.findViewById(R.id.imageView1)).getDrawable());
        assertNull(((PhotoView) view.findViewById(R.id.imageView2)).getDrawable());
    }
}
