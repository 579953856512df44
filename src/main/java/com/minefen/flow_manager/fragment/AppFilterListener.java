/*
 * Maps the checked filter radio button to the fragment's currentType and asks its handler to show
 * the matching adapter.
 */
package com.minefen.flow_manager.fragment;

import android.widget.RadioGroup;

import com.minefen.flow_manager.R;

class AppFilterListener implements RadioGroup.OnCheckedChangeListener {
    final AppListFragment owner;

    AppFilterListener(AppListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.app_radio_normal_app) {
            owner.currentType = 0;
        }
        if (checkedId == R.id.app_radio_google) {
            owner.currentType = 1;
        }
        if (checkedId == R.id.app_radio_sys) {
            owner.currentType = 2;
        }
        // Message 3 makes AppListHandler install adapters[currentType]; an unmatched id leaves
        // currentType as it was.
        owner.handler.sendEmptyMessage(3);
    }
}
