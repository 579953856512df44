/*
 * Row click handler on the RelxMemoFilter screen that flips the row's checkbox and updates the
 * owner's selectedPackages map with the package name shown in that row.
 */
package com.minefen.flow_manager.Activity;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.minefen.flow_manager.R;

/**
 * Toggles a filter row. An unchecked row's package is kept in the filter, so it is put into
 * selectedPackages when unchecked and removed when checked.
 */
class RelxMemoClickListener implements View.OnClickListener {

    final RelxMemoFilter owner;

    RelxMemoClickListener(RelxMemoFilter owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View row) {
        CheckBox appCheck = (CheckBox) row.findViewById(R.id.app_check);
        String pkName = ((TextView) row.findViewById(R.id.app_pk_name)).getText().toString();
        // Toggled before it is read, so the branch acts on the new state: a clicked unchecked row
        // becomes checked and its package leaves the map.
        appCheck.toggle();
        if (appCheck.isChecked()) {
            owner.selectedPackages.remove(pkName);
        } else {
            // Key and value are both the package name, so a second put of the same name still
            // leaves one entry.
            owner.selectedPackages.put(pkName, pkName);
        }
    }
}
