/*
 * Supplies the two pages of a ViewPager2 hosted by a fragment: position 0 is the course page and
 * position 1 the history page. Pages are attached to the host's child fragment manager, which is
 * why the getters search there before falling back to the instances built in the constructor.
 */
package com.almerix.audace.colis_assurance.colis_assurance.Adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.almerix.audace.colis_assurance.colis_assurance.Fragment.CoursePageFragment;
import com.almerix.audace.colis_assurance.colis_assurance.Fragment.HistoricPageFragment;

public class ViewPagerCourseFragmentAdapter extends FragmentStateAdapter {

    private Fragment parentFragment;
    private CoursePageFragment coursePageFragment;
    private HistoricPageFragment historicPageFragment;

    /**
     * Both pages are built up front for createFragment. A pager restored from saved state keeps
     * its own pages instead, so the getters below look the shown page up first.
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
            // Only positions 0 and 1 are ever requested, because getItemCount returns 2, and any
            // other value falls back to the course page.
            default: return coursePageFragment;
        }
    }

    @Override
    public int getItemCount() {
        return 2;
    }

    public CoursePageFragment getCoursePageFragment() {
        // FragmentStateAdapter tags each page with f followed by its item id, which by default
        // equals the position. This lookup therefore finds the attached course page if one exists.
        Fragment shown = parentFragment.getChildFragmentManager().findFragmentByTag("f" + getItemId(0));
        return shown != null ? (CoursePageFragment) shown : coursePageFragment;
    }

    public HistoricPageFragment getHistoricPageFragment() {
        Fragment shown = parentFragment.getChildFragmentManager().findFragmentByTag("f" + getItemId(1));
        return shown != null ? (HistoricPageFragment) shown : historicPageFragment;
    }
}
