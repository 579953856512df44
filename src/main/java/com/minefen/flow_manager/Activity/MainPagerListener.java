/*
 * Keeps the action bar's tabs following the ViewPager: each page selection is written to Main's
 * tabIndex and the tab at the same position is selected.
 */
package com.minefen.flow_manager.Activity;

import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;

/**
 * Selects the tab of the page swiped to, so Back and the tabs stay in step with the pager.
 */
class MainPagerListener implements ViewPager.OnPageChangeListener {

    final Main main;

    MainPagerListener(Main main) {
        this.main = main;
    }

    @Override
    public void onPageSelected(int position) {
        // tabIndex is set first; selectTab then calls MainTabListener, which sets the same index
        // and moves the pager to the page it already shows.
        main.tabIndex = position;
        ActionBar actionBar = main.getSupportActionBar();
        actionBar.selectTab(actionBar.getTabAt(position));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
