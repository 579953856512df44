/*
 * Deletes an app's traffic record when the dialog's remove button is pressed, then reloads the app
 * lists.
 */
package com.minefen.flow_manager.fragment;

import android.content.DialogInterface;

import com.minefen.flow_manager.R;

class RemoveRecordListener implements DialogInterface.OnClickListener {
    final AppItemClickListener owner;

    RemoveRecordListener(AppItemClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The name is bound as a parameter and matches every row with that app_name, not just one
        // uid.
        owner.owner.owner.activity
                .getBackService()
                .getAppDatabase()
                .execSQL(
                        "delete from "
                                + owner.owner.owner.activity
                                        .getString(R.string.db_app)
                                + " where app_name"
                                + " == ?",
                        new Object[] { owner.appInfo.get("appName")
                                .toString() });
        // Shows the progress bar, then a fresh AppListLoader rebuilds all three adapters and sends
        // 3 and 4 when it is done. The cached installed-app map is reused.
        owner.owner.owner.handler.sendEmptyMessage(5);
        owner.owner.owner.loader = new AppListLoader(
                owner.owner.owner);
        owner.owner.owner.loader.start();
    }
}
