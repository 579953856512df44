/*
 * Supplies the main pager's four pages in a fixed order: home, report, network properties and app
 * list. getItem builds a new fragment for a position and throws for any position outside 0 to 3,
 * which getCount keeps the pager from requesting.
 */
package com.minefen.flow_manager.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class MainPagerAdapter extends FragmentPagerAdapter {

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return 4;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment f;
        switch (position) {
            case 0:
                f = new HomeFragment();
                break;
            case 1:
                f = new ReportFragment();
                break;
            case 2:
                f = new NetPropFragment();
                break;
            case 3:
                f = new AppListFragment();
                break;
            default:
                throw new IllegalStateException("No fragment at position " + position);
        }
        return f;
    }
}
