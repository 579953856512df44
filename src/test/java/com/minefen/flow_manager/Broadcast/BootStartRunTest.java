/*
 * Robolectric test of the boot receiver. It checks that the receiver is registered for
 * BOOT_COMPLETED, then calls onReceive directly and checks the results: BackService is started, a
 * boot toast is shown, and notification 0 carries the app's name as ticker text.
 */
package com.minefen.flow_manager.Broadcast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.minefen.flow_manager.Service.BackService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BootStartRunTest {

    @Test
    public void bootStartsTheServiceWithToastAndNotification() {
        Application app = RuntimeEnvironment.getApplication();
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName());
        // The manifest must register BootStartRun as the first receiver for BOOT_COMPLETED within
        // the app's own package.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(boot, 0);
        assertEquals(BootStartRun.class.getName(), receivers.get(0).activityInfo.name);

        // Calls onReceive directly, without sending a broadcast.
        new BootStartRun().onReceive(app, boot);

        assertEquals(BackService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("Flow Manager is running after boot.", ShadowToast.getTextOfLatestToast());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 0 is expected to carry the app name "Flow Manager" as ticker text.
        assertEquals("Flow Manager", shadowOf(manager).getNotification(0).tickerText.toString());
    }
}
