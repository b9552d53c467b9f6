/*
 * Shows the prayer menu as three swipeable tabs: prayer times, qibla and alarm settings. A
 * FragmentPagerAdapter on the child fragment manager builds the page fragments. The titles array
 * gives both the page count and the tab labels, and setupWithViewPager makes the TabLayout follow
 * the pager.
 */
package com.telsario.jemmel.menus;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telsario.jemmel.MainActivity;
import com.telsario.jemmel.R;
import com.telsario.jemmel.menus.prayer.AdhanTimeFragment;
import com.telsario.jemmel.menus.prayer.QiblaFragment;
import com.telsario.jemmel.menus.prayer.SettingsFragment;

/**
 * The prayer menu: tabs for the prayer times, the qibla and the alarm settings.
 */
public class PrayerFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_prayer, container, false);
        ViewPager pager = view.findViewById(R.id.viewPager);
        // The order of these titles must match the positions in getItem; their count is the number
        // of pages.
        final int[] titles = {R.string.tab_prayer_times, R.string.tab_qibla, R.string.tab_alarms};
        // The child fragment manager is used because the pages live inside this fragment, not
        // directly in the activity.
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new AdhanTimeFragment();
                    case 1:
                        return new QiblaFragment();
                    // getCount is 3, so the default case is reached only for position 2.
                    default:
                        return new SettingsFragment();
                }
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(titles[position]);
            }

            @Override
            public int getCount() {
                return titles.length;
            }
        });
        ((TabLayout) view.findViewById(R.id.tabs)).setupWithViewPager(pager);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MainActivity) getActivity()).setTitle(getString(R.string.menu_prayer));
    }
}
