/*
 * Hosts the main screens after login as fragments swapped into one container by a bottom
 * navigation bar. The role saved at login picks the first fragment, and decides which menu items
 * are hidden or renamed. The same role, read once in onCreate, also picks between the two
 * parrainage fragments when that tab is selected. For example, "ecommercantFilleule" hides
 * parrainage, comptabilité and finance, leaving courses and profile. "ecommercant" hides courses,
 * shows comptabilité and finance, and relabels parrainage as "Mes livreurs".
 */
package com.almerix.audace.colis_assurance.colis_assurance;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.almerix.audace.colis_assurance.colis_assurance.Fragment.ComptabilitePageFragment;
import com.almerix.audace.colis_assurance.colis_assurance.Fragment.CourseFragment;
import com.almerix.audace.colis_assurance.colis_assurance.Fragment.FinanceFragment;
import com.almerix.audace.colis_assurance.colis_assurance.Fragment.ParrainageFragment;
import com.almerix.audace.colis_assurance.colis_assurance.Fragment.ProfileFragment;
import com.almerix.audace.colis_assurance.colis_assurance.Fragment.PromoParrainageFragment;
import com.almerix.audace.colis_assurance.colis_assurance.base.BaseActivity;
import com.almerix.audace.colis_assurance.colis_assurance.helpers.SharedPreferencesHelper;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;

public class MainActivity extends BaseActivity {
    MaterialButton registerButton;
    SharedPreferencesHelper CurrentUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        CurrentUser = new SharedPreferencesHelper(MainActivity.this);

        titleToolbar("Colis-Assurance", false);

        // Charger le fragment par défaut
        if ("ecommercant".equals(CurrentUser.getRole())) {
            loadFragment(new ComptabilitePageFragment());
        } else {
            loadFragment(new CourseFragment());
        }


        // Configuration du BottomNavigationView
        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation);

        // The role is captured once here, and the selection listener below keeps using this value
        // for the life of the activity.
        String userType = CurrentUser.getRole();
        if ("livreur_filleule".equals(userType) || "ecommercantFilleule".equals(userType)) {
            // Masquer l'élément Parrainage si l'utilisateur est un filleule
            MenuItem parrainageItem = bottomNavigationView.getMenu().findItem(R.id.nav_parrainage);
            if (parrainageItem != null) {
                parrainageItem.setVisible(false);
            }
        }

        // si c'est un ecommercant masquer le menu Course et renommer le menu Parrainage
        if ("ecommercant".equals(userType)) {
            // Masquer l'élément Course si l'utilisateur est un ecommercant
            MenuItem courseItem = bottomNavigationView.getMenu().findItem(R.id.nav_courses);
            MenuItem parrainageItem = bottomNavigationView.getMenu().findItem(R.id.nav_parrainage);
            if (courseItem != null) {
                courseItem.setVisible(false);
            }
            if (parrainageItem != null) {
                parrainageItem.setTitle("Mes livreurs");
            }
        } else {
            // Every role except "ecommercant", including a null role, loses the comptabilité item.
            MenuItem comptabiliteItem = bottomNavigationView.getMenu().findItem(R.id.nav_comptabilite);
            if (comptabiliteItem != null) {
                comptabiliteItem.setVisible(false);
            }
        }

        if ("ecommercantFilleule".equals(userType)) {
            MenuItem financeItem = bottomNavigationView.getMenu().findItem(R.id.nav_finance);
            if (financeItem != null) {
                financeItem.setVisible(false);
            }
        }

        bottomNavigationView.setOnItemSelectedListener(item -> {
            Fragment selectedFragment = null;

            int itemId = item.getItemId();
            if (itemId == R.id.nav_courses) {
                    selectedFragment = new CourseFragment();
            }else if (itemId == R.id.nav_finance) {
                    selectedFragment = new FinanceFragment();
            } else if (itemId == R.id.nav_comptabilite) {
                    selectedFragment = new ComptabilitePageFragment();
            } else if (itemId == R.id.nav_profile) {
                    selectedFragment = new ProfileFragment();
            } else if (itemId == R.id.nav_parrainage) {
                // Only roles that still see the parrainage item reach this branch; "ordinaire"
                // gets the promotional page and the others get the full parrainage page.
                if("ordinaire".equals(userType)) {
                    selectedFragment = new PromoParrainageFragment();
                }else{
                    selectedFragment = new ParrainageFragment();
                }
            }

            // An item id not listed above loads nothing, but the listener still returns true.
            if (selectedFragment != null) {
                loadFragment(selectedFragment);
            }

            // Returning true makes the bar show the tapped item as selected.
            return true;
        });
    }


    private void loadFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace removes whatever fragment is in the container before adding the new one. No
        // back-stack entry is added, so Back leaves the activity instead of stepping through tabs.
        fragmentTransaction.replace(R.id.fragment_container, fragment);
        // commit schedules the transaction to run asynchronously on the main thread, not
        // immediately.
        fragmentTransaction.commit();
    }


}
