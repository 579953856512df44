/*
 * Starts the ReleaseMemo service against a faked process list and package manager, with a
 * notification flag and a space-separated filter of package names in its intent. It then checks
 * three results: the one app outside the filter is sent to killBackgroundProcesses, a dialog shows
 * the before and after figures when the screen is on, and the service stops itself whether or not
 * it shows the dialog. The helper builds the whole scene and idles the main looper, so each test
 * only reads what the run left behind.
 */
package com.minefen.flow_manager.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.TextView;

import com.minefen.flow_manager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReleaseMemoTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs processes of an app outside the filter whose name begins a filtered one's, the filtered
     * app, this app and an isolated process with no package, in that order.
     */
    private ReleaseMemo release(boolean screenOn) {
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<ActivityManager.RunningAppProcessInfo>();
        // com.example is a prefix of com.example.keep, so only a match on whole names leaves it
        // outside the filter.
        String[] names = {"com.example", "com.example.keep"};
        for (int i = 0; i < names.length; i++) {
            PackageInfo info = new PackageInfo();
            info.packageName = names[i];
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = names[i];
            // Each installed package gets its own uid, 20001 and 20002, and its process carries
            // the same one.
            info.applicationInfo.uid = 20001 + i;
            shadowOf(app.getPackageManager()).installPackage(info);
            processes.add(new ActivityManager.RunningAppProcessInfo(names[i], 0, null));
            processes.get(i).uid = info.applicationInfo.uid;
        }
        processes.add(new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 0, null));
        processes.get(2).uid = app.getApplicationInfo().uid;
        // Uid 99001 belongs to no installed package, so this process has no package to look up.
        processes.add(new ActivityManager.RunningAppProcessInfo("isolated", 0, null));
        processes.get(3).uid = 99001;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(screenOn);

        Intent intent = new Intent(app, ReleaseMemo.class)
                .putExtra("NOTI_KEY", true).putExtra("FILTER_KEY", "com.example.keep com.minefen.flow_manager ");
        ReleaseMemo memo = Robolectric.buildService(ReleaseMemo.class, intent).create().startCommand(0, 1).get();
        // Runs the work the service posted to the main thread, such as the dialog, before the test
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return memo;
    }

    @Test
    public void killsOnlyAppsOutsideTheFilterAndShowsBeforeAndAfter() {
        ReleaseMemo memo = release(true);
        ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // The shadow keeps only the last package passed to killBackgroundProcesses; com.example is
        // first in the list, so a later kill would have replaced it.
        assertEquals("com.example", shadowOf(activityManager).getBackgroundPackage());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(R.id.relx_befor)).getText().toString().startsWith("Before:"));
        assertTrue(((TextView) dialog.findViewById(R.id.relx_after)).getText().toString().startsWith("Now:"));
        assertTrue(shadowOf(memo).isStoppedBySelf());
    }

    @Test
    public void screenOffShowsNoDialogButStillStops() {
        ReleaseMemo memo = release(false);
        // With the screen off no dialog is made at all, so the latest one is null.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(shadowOf(memo).isStoppedBySelf());
    }
}
