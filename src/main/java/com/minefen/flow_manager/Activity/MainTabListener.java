/*
 * Action bar tab listener for Main that records the chosen tab's position in tabIndex and, once
 * the pager exists, shows the matching page; it and MainPagerListener mirror each other through
 * that shared index.
 */
package com.minefen.flow_manager.Activity;

import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;

/**
 * Moves the pager to the selected tab. The pager is still null while onCreate adds the tabs.
 */
class MainTabListener implements ActionBar.TabListener {

    final Main main;

    MainTabListener(Main main) {
        this.main = main;
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Recorded even while the pager is null, so the index of the tab selected during onCreate
        // is kept.
        main.tabIndex = tab.getPosition();
        if (main.viewPager != null) {
            main.viewPager.setCurrentItem(main.tabIndex);
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
}
