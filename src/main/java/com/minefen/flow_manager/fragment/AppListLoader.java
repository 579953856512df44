/*
 * Builds the three app lists on a worker thread. It caches installed packages by uid and reads the
 * table-wide traffic total. It then walks each row with positive traffic in descending order,
 * turns the row into a display map and sorts it into the normal, Google or system list. Each list
 * becomes an AppListAdapter in owner.adapters, and messages 3 and 4 then show the current one and
 * hide the progress bar.
 */
package com.minefen.flow_manager.fragment;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.Drawable;

import com.minefen.flow_manager.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 在新线程中进行数据库IO操作，完成转换有效数据， 该线程只完成数据加载结果的产生
 * 
 * @see AppListHandler
 * @see AppListAdapter
 * 
 */
public class AppListLoader extends Thread {
    final AppListFragment owner;

    public AppListLoader(AppListFragment appListFragment) {
        owner = appListFragment;
    }

    /**
     * Returns the share as a positive percentage with two decimals and trailing spaces, so 512 of
     * 2048 gives 25.00%. Float division means a zero total does not throw.
     */
    private String percentOf(float flow, float totalFlow) {
        DecimalFormat df = new DecimalFormat("0.00");
        float f = flow / totalFlow * 100f;
        if (f < 0)
            f = f * -1f;
        return df.format(f) + "%  ";
    }

    /**
     * Picks the unit with strict greater-than checks: 1024 stays 1024B, 1536 becomes 1.50K and
     * 3145728 becomes 3.00M.
     */
    private String formatFlow(long flow) {
        DecimalFormat df = new DecimalFormat("0.00");
        String s;
        if (flow > 1024 * 1024)
            s = df.format(flow / 1024f / 1024f) + "M  ";
        else {
            if (flow > 1024)
                s = df.format(flow / 1024f) + "K  ";
            else
                s = flow + "B  ";
        }
        return s;
    }

    @SuppressWarnings("rawtypes")
    private HashMap loadInstalledApps() {
        if (owner.installedApps == null) {
            PackageManager pm = owner.activity.getPackageManager();
            List<PackageInfo> installedPkg = pm.getInstalledPackages(0);
            owner.installedApps = new HashMap<Integer, Object[]>();
            for (PackageInfo pi : installedPkg) {
                Object[] o = new Object[3];
                o[0] = pi.applicationInfo.loadIcon(pm);
                o[1] = pi.applicationInfo.loadLabel(pm);
                o[2] = pi.applicationInfo.packageName;
                owner.installedApps.put(pi.applicationInfo.uid, o);
            }
        }
        return owner.installedApps;
    }

    @SuppressWarnings({ "rawtypes" })
    @Override
    public void run() {
        String app_tbl_name = owner.activity.getString(R.string.db_app);
        SQLiteDatabase db = owner.activity.getBackService().getAppDatabase();

        HashMap installedApps = loadInstalledApps();

        try {

            Cursor c;

            Drawable delApp = owner.activity.getResources()
                    .getDrawable(R.drawable.ic_delete);
            Drawable sysIcon = owner.activity.getResources()
                    .getDrawable(R.drawable.tab_report);

            // The sum covers every row, including rows with zero traffic, and this aggregate query
            // always returns one row.
            c = db.query(app_tbl_name, new String[] {
                    "sum(app_flow) as total_flow",
                    "count(app_flow) as total_count", },
                    null, null, null, null, null);

            c.moveToFirst();
            // The table-wide sum is the base for every percentage.
            long totalFlow = c.getLong(c.getColumnIndex("total_flow"));

            c.close();

            ArrayList list = new ArrayList();
            ArrayList googleList = new ArrayList();
            ArrayList sysList = new ArrayList();

            // Only rows with positive traffic are read, largest first, so each list keeps
            // descending order.
            c = db.query(app_tbl_name, null, "app_flow > 0 ", null,
                    null, null, "app_flow DESC");
            c.moveToFirst();

            while (!c.isAfterLast()) {
                String pk_name = c.getString(c
                        .getColumnIndex("app_pk_name"));
                String app_name = c.getString(c
                        .getColumnIndex("app_name"));
                int app_uid = c.getInt(c.getColumnIndex("app_uid"));
                long app_flow = c.getLong(c.getColumnIndex("app_flow"));
                String use_flow = formatFlow(app_flow);

                Object[] productInfo = (Object[]) installedApps
                        .get(app_uid);
                HashMap map = new HashMap();

                // A uid still installed under a different package name means the recorded app is
                // gone, so the row gets the delete icon.
                if (productInfo != null) {
                    // 判断应用程序是否与数据库匹配
                    if (pk_name.equals(productInfo[2])) {
                        map.put("icon", productInfo[0]);
                        map.put("appName", productInfo[1]);
                        // isDelete decides whether AppItemClickListener offers the remove action.
                        map.put("isDelete", false);
                    } else {
                        map.put("icon", delApp);
                        map.put("appName", app_name);
                        map.put("isDelete", true);
                    }
                } else {
                    // With no installed uid, only the row named by the system_flow string counts
                    // as present, and all others are marked deleted.
                    if (app_name.equals(owner.activity
                            .getResources().getString(
                                    R.string.system_flow))) {
                        map.put("icon", sysIcon);
                        map.put("isDelete", false);
                    } else {
                        map.put("icon", delApp);
                        map.put("isDelete", true);
                    }
                    map.put("appName", app_name);
                }

                map.put("use_flow", use_flow);
                map.put("use_flow_precent", percentOf(app_flow,
                        totalFlow));
                map.put("pkName", pk_name);
                // The system test runs first, so a com.google. package with a uid from 1 to 9999
                // lands in the system list.
                if (pk_name.indexOf("com.android.") != -1
                        || (app_uid > 0 && app_uid < 10000)) {
                    sysList.add(map);
                } else {
                    if (pk_name.indexOf("com.google.") != -1) {
                        googleList.add(map);
                    } else {
                        list.add(map);
                    }
                }
                c.moveToNext();
            }
            c.close();

            // Indexes 0, 1 and 2 match the currentType values set by AppFilterListener.
            owner.adapters[0] = new AppListAdapter(owner,
                    owner.activity, list,
                    R.layout.frag_app_list_adapter, new String[] {
                            "icon", "appName", "use_flow",
                            "use_flow_precent" }, new int[] {
                            R.id.app_icon, R.id.app_name,
                            R.id.app_use_flow,
                            R.id.app_use_flow_precent });

            owner.adapters[1] = new AppListAdapter(owner,
                    owner.activity, googleList,
                    R.layout.frag_app_list_adapter, new String[] {
                            "icon", "appName", "use_flow",
                            "use_flow_precent" }, new int[] {
                            R.id.app_icon, R.id.app_name,
                            R.id.app_use_flow,
                            R.id.app_use_flow_precent });

            owner.adapters[2] = new AppListAdapter(owner,
                    owner.activity, sysList,
                    R.layout.frag_app_list_adapter, new String[] {
                            "icon", "appName", "use_flow",
                            "use_flow_precent" }, new int[] {
                            R.id.app_icon, R.id.app_name,
                            R.id.app_use_flow,
                            R.id.app_use_flow_precent });

            // Message 3 shows the adapter for the current filter, then 4 hides the progress bar. A
            // SQLiteException skips both, which leaves the earlier adapters and the bar as they
            // were.
            owner.handler.sendEmptyMessage(3);
            owner.handler.sendEmptyMessage(4);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

    }

}
