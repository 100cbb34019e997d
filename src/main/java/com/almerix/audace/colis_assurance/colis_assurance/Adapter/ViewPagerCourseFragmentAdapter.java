package com.almerix.audace.colis_assurance.colis_assurance.Adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.almerix.audace.colis_assurance.colis_assurance.Fragment.CoursePageFragment;
import com.almerix.audace.colis_assurance.colis_assurance.Fragment.HistoricPageFragment;

/**
 * Two fixed pages: position 0 is the course page and position 1 is the history page.
 */
public class ViewPagerCourseFragmentAdapter extends FragmentStateAdapter {

    private Fragment parentFragment;
    private CoursePageFragment coursePageFragment;
    private HistoricPageFragment historicPageFragment;

    /**
     * Both pages are built up front, so the getters below return the same instances that
     * createFragment hands to the pager.
     */
    public ViewPagerCourseFragmentAdapter(Fragment fragment) {
        super(fragment);
        parentFragment = fragment;
        coursePageFragment = new CoursePageFragment();
        historicPageFragment = new HistoricPageFragment();
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 0: return coursePageFragment;
            case 1: return historicPageFragment;
            // Any other position falls back to the course page. getItemCount keeps positions at 0
            // and 1.
            default: return coursePageFragment;
        }
    }

    @Override
    public int getItemCount() {
        // This must stay equal to the number of cases in createFragment.
        return 2;
    }

    public CoursePageFragment getCoursePageFragment() {
        return coursePageFragment;
    }

    public HistoricPageFragment getHistoricPageFragment() {
        return historicPageFragment;
    }
}
