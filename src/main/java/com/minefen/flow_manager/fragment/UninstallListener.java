/*
 * Asks the system to uninstall the tapped app's package, drops the fragment's installed-app cache
 * and switches the action bar to its first tab.
 */
package com.minefen.flow_manager.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.actionbarsherlock.app.ActionBar;

class UninstallListener implements DialogInterface.OnClickListener {
    final AppItemClickListener owner;

    UninstallListener(AppItemClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The "package:" URI with Intent.ACTION_DELETE asks the system to uninstall the package.
        Uri packageUri = Uri.parse("package:"
                + owner.appInfo.get("pkName").toString());
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE,
                packageUri);
        owner.owner.owner.startActivity(uninstallIntent);
        // Nulling the cache makes the next AppListLoader re-read installed packages instead of
        // keeping the map from before the uninstall.
        owner.owner.owner.installedApps = null;
        ActionBar actionbar = owner.owner.owner.activity
                .getSupportActionBar();
        actionbar.selectTab(actionbar.getTabAt(0));
    }
}
