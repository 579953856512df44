/*
 * Handles a tap on an app row by playing a scale animation and opening a dialog with the app's
 * traffic and share. The dialog offers uninstall or record removal through UninstallListener and
 * RemoveRecordListener, which reach the row's map through this listener.
 */
package com.minefen.flow_manager.fragment;

import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.minefen.flow_manager.R;

import java.util.Map;

class AppItemClickListener implements View.OnClickListener {
    /**
     * The row's map built by AppListLoader, with keys appName, icon, use_flow, use_flow_precent,
     * pkName and isDelete.
     */
    Map appInfo;

    final AppListAdapter owner;

    /**
     * 初始化应用记录列表的Click事件处理程序
     */
    public AppItemClickListener(AppListAdapter adapter, Map appInfo) {
        owner = adapter;
        this.appInfo = appInfo;
    }

    @Override
    public void onClick(View v) {
        // 将显示AlertDialog,让用户进行操作
        // 控制Dialog可条目点击动画
        v.startAnimation(AnimationUtils.loadAnimation(owner.owner.activity,
                R.anim.toscale));
        RemoveRecordListener removeRecordListener = new RemoveRecordListener(
                this);
        UninstallListener uninstallListener = new UninstallListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(owner.owner.activity);
        builder.setTitle(appInfo.get("appName").toString());
        builder.setIcon((Drawable) appInfo.get("icon"));
        // The listener is null, so OK only closes the dialog.
        builder.setNegativeButton(R.string.universal_ok, null);

        String msg = owner.owner.activity
                .getString(R.string.app_use_flow)
                + " "
                + appInfo.get("use_flow")
                + "\n"
                + owner.owner.activity
                        .getString(R.string.app_use_precent)
                + " "
                + appInfo.get("use_flow_precent");

        String pkName = appInfo.get("pkName").toString();

        // Uninstall is offered only for packages outside com.android. and com.google. and not
        // named System Flow.
        if (pkName.indexOf("com.android.") == -1
                && pkName.indexOf("com.google.") == -1
                && !appInfo.get("appName").toString()
                        .equals("System Flow")) {
            builder.setNeutralButton(R.string.app_uninstall,
                    uninstallListener);
        }

        // 判断该记录是否已经被删除
        if ((Boolean) appInfo.get("isDelete")) {
            msg += "\n\n"
                    + owner.owner.activity
                            .getString(R.string.app_already_remove);
            // This second setNeutralButton replaces the uninstall button, so a deleted record
            // shows only the remove action.
            builder.setNeutralButton(R.string.app_remove_rec,
                    removeRecordListener);
        }

        builder.setMessage(msg);

        builder.show();
    }

}
