/*
 * Shows one delivery in a bottom sheet whose pages are built by a FragmentStateAdapter owned by
 * this sheet. onCreate reads the Livraison from the arguments, and createFragment hands that same
 * object to each child page's newInstance. TITLES sets both the page count and the tab labels, so
 * its order must match the positions handled in createFragment.
 */
package com.almerix.audace.colis_assurance.colis_assurance.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.almerix.audace.colis_assurance.colis_assurance.Models.Livraison;
import com.almerix.audace.colis_assurance.colis_assurance.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

/**
 * Détail d'une livraison (argument "course") : onglets Infos, Localisation et Photos.
 */
public class CourseBottomSheetFragment extends BottomSheetDialogFragment {

    /**
     * Index order is page order: 0 info, 1 location, 2 photos; a new title adds a page that falls
     * to the default branch unless createFragment gets a matching case.
     */
    private static final String[] TITLES = {"Infos", "Localisation", "Photos"};

    /**
     * Stays null when the sheet has no arguments or no "course" entry, and is then passed as null
     * to every child page.
     */
    private Livraison livraison;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The cast assumes the "course" entry is a Livraison; a missing key gives null.
            livraison = (Livraison) getArguments().getSerializable("course");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_sheet_course, container, false);

        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        ViewPager2 viewPager = view.findViewById(R.id.viewPager);
        // Pages enfants de la feuille
        viewPager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                // Position 0 and any position without its own case go to the default branch, so
                // the info page is also the fallback.
                switch (position) {
                    case 1: return CourseInfosLocalisation.newInstance(livraison);
                    case 2: return PhotoFragment.newInstance(livraison);
                    default: return InfoFragmentCourse.newInstance(livraison);
                }
            }

            @Override
            public int getItemCount() {
                return TITLES.length;
            }
        });

        // The label lambda indexes TITLES by position, which stays in range because getItemCount
        // returns TITLES.length.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) ->
                tab.setText(TITLES[position])
        ).attach();

        return view;
    }
}
