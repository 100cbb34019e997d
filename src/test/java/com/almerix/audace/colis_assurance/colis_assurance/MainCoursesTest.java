/*
 * Tests MainActivity's bottom navigation per role and the two Courses lists. main() logs a user in
 * through TestSupport.logIn, then builds MainActivity and idles it; shown() reads the fragment in
 * fragment_container; page() selects a Courses tab and returns that page's view. Deliveries come
 * either from the backend, through seedDelivery and storeDelivery, or are bound as LivraisonEntity
 * directly to a CourseAdapter in a RecyclerView that the test measures and lays out itself. row()
 * and assertStatus() find a row by its title and check its status text and colour.
 */
package com.almerix.audace.colis_assurance.colis_assurance;

import static com.almerix.audace.colis_assurance.colis_assurance.TestSupport.await;
import static com.almerix.audace.colis_assurance.colis_assurance.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.almerix.audace.colis_assurance.colis_assurance.Adapter.CourseAdapter;
import com.almerix.audace.colis_assurance.colis_assurance.Fragment.ComptabilitePageFragment;
import com.almerix.audace.colis_assurance.colis_assurance.Fragment.CourseFragment;
import com.almerix.audace.colis_assurance.colis_assurance.Fragment.FinanceFragment;
import com.almerix.audace.colis_assurance.colis_assurance.Fragment.ParrainageFragment;
import com.almerix.audace.colis_assurance.colis_assurance.Fragment.ProfileFragment;
import com.almerix.audace.colis_assurance.colis_assurance.Fragment.PromoParrainageFragment;
import com.almerix.audace.colis_assurance.colis_assurance.Models.Colis;
import com.almerix.audace.colis_assurance.colis_assurance.data.local.AppDatabase;
import com.almerix.audace.colis_assurance.colis_assurance.data.local.entity.LivraisonEntity;
import com.almerix.audace.colis_assurance.colis_assurance.stub.Backend;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** J6 main screen by role and J7 course lists, through MainActivity and the stub backend. */
@RunWith(RobolectricTestRunner.class)
public class MainCoursesTest {
    /**
     * Base64 text put in a delivery's picture1; the tests only check that it ends up as a
     * BitmapDrawable in the row.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    @Before
    public void setUp() {
        // Called for its setup; the returned Backend is not kept here.
        TestSupport.backend();
    }

    private static MainActivity main(String phone, int state, String role) {
        // The caution of 100000 is the same for every test here.
        TestSupport.logIn(phone, state, role, 100000);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return a;
    }

    private static Fragment shown(MainActivity a) {
        // Idles first so pending fragment transactions have committed before the container is
        // read.
        idle();
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static Fragment tap(MainActivity a, int item) {
        a.findViewById(item).performClick();
        return shown(a);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The row of the list titled "Livraison code", or null. */
    private static View row(RecyclerView list, String code) {
        // Only attached children are searched, so callers await until the row has been bound.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.course_title).equals("Livraison " + code)) return list.getChildAt(i);
        }
        return null;
    }

    /** Page 0 (En cours) or 1 (Historique) of the Courses tab, selected by its tab. */
    private static View page(MainActivity a, int index) {
        TabLayout tabs = a.findViewById(R.id.tab_layout);
        tabs.getTabAt(index).select();
        idle();
        // Depends on the pages being tagged "f" followed by the page index.
        return ((CourseFragment) shown(a)).getChildFragmentManager().findFragmentByTag("f" + index).requireView();
    }

    private static void assertStatus(View row, String text, int color) {
        TextView status = row.findViewById(R.id.operation_type);
        assertEquals(text, status.getText().toString());
        // The colour resource is resolved to its ARGB int so it can be compared with the text
        // colour.
        assertEquals(row.getResources().getColor(color), status.getCurrentTextColor());
    }

    /** J6: title, Courses by default, each visible item shows its screen (ordinaire). */
    @Test
    public void mainScreenShowsEachItem() {
        MainActivity a = main("+22676070001", 1, "ordinaire");
        assertEquals("Colis-Assurance", a.getSupportActionBar().getTitle());
        assertTrue(shown(a) instanceof CourseFragment);
        assertTrue(tap(a, R.id.nav_finance) instanceof FinanceFragment);
        assertTrue(tap(a, R.id.nav_parrainage) instanceof PromoParrainageFragment);
        assertTrue(tap(a, R.id.nav_profile) instanceof ProfileFragment);
        assertTrue(tap(a, R.id.nav_courses) instanceof CourseFragment);
    }

    /** MainActivity's role table: items shown, default screen, Parrainage title and screen. */
    @Test
    public void itemsAndDefaultScreenByRole() {
        // Each row gives: state, role, the visible items, the default screen, the Parrainage title
        // and the screen it opens. A null title means the item is hidden and is not tapped.
        Object[][] roles = {
                {1, "ordinaire", "courses finance parrainage profile", CourseFragment.class, "Parrainage", PromoParrainageFragment.class},
                {2, "livreur_filleule", "courses finance profile", CourseFragment.class, null, null},
                {3, "super", "courses finance parrainage profile", CourseFragment.class, "Parrainage", ParrainageFragment.class},
                {4, "ecommercant", "finance comptabilite parrainage profile", ComptabilitePageFragment.class, "Mes livreurs", ParrainageFragment.class},
                {5, "ecommercantFilleule", "courses profile", CourseFragment.class, null, null}};
        for (Object[] r : roles) {
            // The phone ends in the state, e.g. +22676070103 for state 3.
            MainActivity a = main("+2267607010" + r[0], (int) r[0], (String) r[1]);
            Menu menu = ((BottomNavigationView) a.findViewById(R.id.bottom_navigation)).getMenu();
            StringBuilder shownItems = new StringBuilder();
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).isVisible()) {
                    shownItems.append(shownItems.length() == 0 ? "" : " ")
                            .append(a.getResources().getResourceEntryName(menu.getItem(i).getItemId()).substring(4));
                }
            }
            assertEquals((String) r[1], r[2], shownItems.toString());
            assertEquals((String) r[1], r[3], shown(a).getClass());
            if (r[4] != null) {
                assertEquals(r[4], menu.findItem(R.id.nav_parrainage).getTitle().toString());
                assertEquals(r[5], tap(a, R.id.nav_parrainage).getClass());
            }
            // Only the ecommercant row starts on Comptabilité, so only that row also taps the
            // Comptabilité item.
            if (r[3] == ComptabilitePageFragment.class) {
                assertTrue(tap(a, R.id.nav_comptabilite) instanceof ComptabilitePageFragment);
            }
        }
    }

    /** J7: both lists asked from the server through Room into their tab, the picture by Glide, +. */
    @Test
    public void courseListsFromServer() {
        Backend b = TestSupport.backend();
        String phone = "+22676070002";
        String token = TestSupport.logIn(phone, 3, "super", 100000).getToken();
        // seedDelivery's second argument is the statut: 1 running, 2 done, 3 cancelled. It returns
        // the id that the rows show as CA plus five digits, e.g. 42 gives CA00042.
        int running = b.seedDelivery(phone, 1, 1000), done = b.seedDelivery(phone, 2, 1000), cancelled = b.seedDelivery(phone, 3, 1000);
        // Stored with no statut, this delivery shows as En attente and appears in the Historique
        // tab.
        int waiting = TestSupport.storeDelivery(token, "{expediteur:{phone:'+22676070902'},destinataire:{phone:'+22676070903'},"
                + "colis:{title:'Radio',value:1000,picture1:'" + PNG + "'}}");

        MainActivity a = main(phone, 3, "super");
        RecyclerView active = page(a, 0).findViewById(R.id.recyclerViewCourses);
        await(() -> row(active, String.format("CA%05d", running)) != null);
        assertStatus(row(active, String.format("CA%05d", running)), "En cours", android.R.color.holo_green_dark);

        RecyclerView history = page(a, 1).findViewById(R.id.recyclerViewCourses);
        // The cancelled row marks the list as loaded; the done and waiting rows are read without
        // waiting, so they must arrive in the same update.
        await(() -> row(history, String.format("CA%05d", cancelled)) != null);
        assertStatus(row(history, String.format("CA%05d", done)), "Terminer", R.color.black);
        assertStatus(row(history, String.format("CA%05d", cancelled)), "Annuler", R.color.redColorDark2);
        View w = row(history, String.format("CA%05d", waiting));
        assertStatus(w, "En attente", R.color.primaryColor);
        // The sender +22676070902 is shown without +226, as dashed pairs.
        assertEquals("Expéditeur : 76-07-09-02", text(w, R.id.operation_montant));
        // The picture loads asynchronously, so the bitmap is awaited.
        await(() -> ((ImageView) w.findViewById(R.id.course_icon)).getDrawable() instanceof BitmapDrawable);

        page(a, 0).findViewById(R.id.fab).performClick();
        assertEquals(NewCourseActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** J7: no delivery on the server and none in Room gives the empty state in both tabs. */
    @Test
    public void emptyListsShowEmptyState() throws InterruptedException {
        // Room rejects clearAllTables on the main thread, so it runs on another thread that the
        // test joins.
        Thread clear = new Thread(() -> AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).clearAllTables());
        clear.start();
        clear.join();
        MainActivity a = main("+22676070003", 3, "super");
        for (int i = 0; i < 2; i++) {
            View p = page(a, i);
            await(() -> p.findViewById(R.id.emptyTextView).getVisibility() == View.VISIBLE);
            // Each tab shows the empty text and hides its list.
            assertEquals(View.GONE, p.findViewById(R.id.recyclerViewCourses).getVisibility());
        }
    }

    /** Status text and colour per statut, also on a row bound before with another statut. */
    @Test
    public void statusTextAndColourPerStatut() {
        MainActivity a = main("+22676070004", 3, "super");
        RecyclerView list = new RecyclerView(a);
        list.setLayoutManager(new LinearLayoutManager(a));
        CourseAdapter adapter = new CourseAdapter(a);
        list.setAdapter(adapter);
        // Statut 2 comes again right after 1, so a row bound green must switch back to black.
        Object[][] cases = {{3, "Annuler", R.color.redColorDark2}, {2, "Terminer", R.color.black},
                {1, "En cours", android.R.color.holo_green_dark}, {2, "Terminer", R.color.black},
                {0, "En attente", R.color.primaryColor}};
        for (Object[] c : cases) {
            LivraisonEntity e = new LivraisonEntity();
            e.statut = (int) c[0];
            e.colis = new Colis();
            adapter.setLivraisons(Collections.singletonList(e));
            // The list is not attached to a window, so it is measured and laid out by hand to
            // create row 0.
            list.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 500, 500);
            assertNotNull(list.getChildAt(0));
            assertStatus(list.getChildAt(0), (String) c[1], (int) c[2]);
        }
    }

    /** A row rebound from a delivery with a picture to one without colis: bare title, the default icon again. */
    @Test
    public void rowReboundWithoutColisDropsThePicture() {
        String token = TestSupport.logIn("+22676070005", 3, "super", 100000).getToken();
        int id = TestSupport.storeDelivery(token, "{expediteur:{phone:'+22676070905'},destinataire:{phone:'+22676070906'},"
                + "colis:{title:'Radio',value:1000,picture1:'" + PNG + "'}}");
        MainActivity a = main("+22676070005", 3, "super");
        RecyclerView list = new RecyclerView(a);
        list.setLayoutManager(new LinearLayoutManager(a));
        CourseAdapter adapter = new CourseAdapter(a);
        list.setAdapter(adapter);
        LivraisonEntity pictured = new LivraisonEntity();
        pictured.colis = new Colis();
        // The path is built from the stored delivery's id, e.g. id 7 gives livraisons/7_1.jpg.
        pictured.colis.setPicture1("livraisons/" + id + "_1.jpg");
        // The second entity has no colis, so the row bound to it must drop the picture.
        for (LivraisonEntity e : new LivraisonEntity[] {pictured, new LivraisonEntity()}) {
            adapter.setLivraisons(Collections.singletonList(e));
            list.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 500, 500);
            ImageView icon = list.getChildAt(0).findViewById(R.id.course_icon);
            // The picture row must show a bitmap not made from ic_menu_gallery; the bare row must
            // show that default icon again.
            await(() -> icon.getDrawable() instanceof BitmapDrawable
                    && (e == pictured) != (shadowOf(icon.getDrawable()).getCreatedFromResId() == android.R.drawable.ic_menu_gallery));
        }
        // With no code, the title is just "Livraison ".
        assertEquals("Livraison ", text(list.getChildAt(0), R.id.course_title));
    }
}
