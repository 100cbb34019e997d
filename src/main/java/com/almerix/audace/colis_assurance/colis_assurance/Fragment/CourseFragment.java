/*
 * Hosts two tabbed delivery pages on a ViewPager2 and asks the CourseViewModel to reload from the
 * server each time its view is created. The view model is taken from the activity in onCreate,
 * before any view exists, and the token comes from SharedPreferencesHelper at refresh time.
 */
package com.almerix.audace.colis_assurance.colis_assurance.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.widget.ViewPager2;

import com.almerix.audace.colis_assurance.colis_assurance.Adapter.ViewPagerCourseFragmentAdapter;
import com.almerix.audace.colis_assurance.colis_assurance.R;
import com.almerix.audace.colis_assurance.colis_assurance.helpers.SharedPreferencesHelper;
import com.almerix.audace.colis_assurance.colis_assurance.viewModel.CourseViewModel;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

/**
 * Onglets "En cours" / "Historique" sur un ViewPager2. Les deux pages partagent le CourseViewModel
 * de l'activité, rafraîchi ici depuis le serveur.
 */
public class CourseFragment extends Fragment {

    private CourseViewModel courseViewModel;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Activity scope keeps one instance alive while this fragment's view is destroyed and
        // rebuilt, for example across back stack moves.
        courseViewModel = new ViewModelProvider(requireActivity()).get(CourseViewModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_course, container, false);

        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        ViewPager2 viewPager = view.findViewById(R.id.viewPager);
        viewPager.setAdapter(new ViewPagerCourseFragmentAdapter(this));

        new TabLayoutMediator(tabLayout, viewPager, (tab, position) ->
                tab.setText(position == 0 ? "En cours" : "Historique")
        ).attach();

        // Called on every onCreateView, so coming back to this fragment from the back stack
        // triggers another refresh with the current token.
        courseViewModel.refreshData(new SharedPreferencesHelper(requireContext()).getToken());
        return view;
    }
}
