/*
 * Robolectric tests of BackService's traffic accounting, driven one monitor pass at a time. The
 * counters come from ShadowTrafficStats and the network type from ShadowConnectivityManager.
 * Results are read back from the catch, report and app databases and from notifications. Together
 * the tests cover limit alerts, network switches, counters that drop, cycle resets, the start
 * command and the remote notification's timing.
 */
package com.minefen.flow_manager.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.minefen.flow_manager.Activity.settings.SettingKey;
import com.minefen.flow_manager.Activity.settings.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager notifications = shadowOf(manager);

    private BackService service() {
        return Robolectric.buildService(BackService.class).create().get();
    }

    /** One MonitorThread pass on mobile, without its sleep. */
    private void pass(BackService service, int mobileCounter) {
        // Sets the mobile counter to an absolute value; the service records the difference from
        // its previous reading.
        ShadowTrafficStats.setMobileRxBytes(mobileCounter);
        ShadowTrafficStats.setMobileTxBytes(0);
        // Mirrors the monitor loop: thresholds are checked only after the network type is known
        // and usage has been recorded.
        if (service.updateNetworkType() && service.recordFlowUsage()) {
            service.checkFlowThresholds();
        }
    }

    private void network(int type) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** One pass on Wi-Fi, which reads the device-wide counters. */
    private void wifiPass(BackService service, int totalCounter) {
        network(ConnectivityManager.TYPE_WIFI);
        ShadowTrafficStats.setTotalRxBytes(totalCounter);
        ShadowTrafficStats.setTotalTxBytes(0);
        service.updateNetworkType();
        service.recordFlowUsage();
    }

    /**
     * Returns the first column of the first row of the query result.
     */
    private long value(SQLiteDatabase db, String sql) {
        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToFirst();
        long value = cursor.getLong(0);
        cursor.close();
        return value;
    }

    private long mobileCatch(BackService service) {
        return value(service.getCatchDatabase(), "select traffic_flow from catch_flow_table where traffic_type = 0");
    }

    private CharSequence alert() {
        Notification notification = notifications.getNotification(0);
        // Null when notification 0 is not currently posted.
        return notification == null ? null : notification.tickerText;
    }

    @Test
    public void passRecordsDeltaAndPostsEachLimitAlertOnce() {
        // The limits are 1 MB (1048576 bytes) for the warning and 2 MB (2097152 bytes) for the
        // hard limit.
        app.getSharedPreferences("com.minefen.flow_manager", 0).edit()
                .putInt("SET_BF_Flow_Key", 1).putInt("SET_OV_FLOW_Key", 2).commit();
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<ActivityManager.RunningAppProcessInfo>();
        processes.add(new ActivityManager.RunningAppProcessInfo("isolated", 0, null));
        processes.get(0).uid = 99001;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
        BackService service = service();

        // The first reading only sets the baseline, so nothing is recorded.
        pass(service, 1000);
        assertEquals(0, mobileCatch(service));

        // A 1500000-byte rise is recorded in the catch, report and app tables and passes 1 MB,
        // which triggers the warning.
        pass(service, 1000 + 1500000);
        assertEquals(1500000, mobileCatch(service));
        assertEquals(1500000, value(service.getReportDatabase(), "select sum(traffic_flow) from report_flow_table"
                + " where traffic_type = 0 and rec_day = date('now','localtime')"));
        // The traffic is filed under the "System Flow" row of the app table.
        assertEquals(1500000, value(service.getAppDatabase(),
                "select app_flow from app_flow_table where app_pk_name = 'System Flow'"));
        assertEquals("Traffic warning", alert().toString());

        manager.cancelAll();
        // With no new traffic, the warning is not posted again.
        pass(service, 1000 + 1500000);
        assertNull(alert());

        // 2500000 bytes passes 2 MB, so the limit alert follows; the extra 100000 at 2600000 does
        // not repeat it.
        pass(service, 1000 + 2500000);
        assertEquals("Traffic limit reached", alert().toString());
        manager.cancelAll();
        pass(service, 1000 + 2600000);
        assertNull(alert());
        assertEquals(2600000, mobileCatch(service));

        // With serviceReady false, run() is expected to leave notification 0 showing the app name.
        service.serviceReady = false;
        new MonitorThread(service).run();
        assertEquals("Flow Manager", alert().toString());
    }

    @Test
    public void aSecondStartCommandStartsNoSecondMonitor() throws Exception {
        BackService service = service();
        service.onStartCommand(null, 0, 1);
        // A second start command must reuse the monitor thread that is already running.
        service.onStartCommand(null, 0, 2);
        List<Thread> monitors = new ArrayList<Thread>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only threads whose host is this service instance are counted.
            if (thread instanceof MonitorThread && ((MonitorThread) thread).host == service) {
                monitors.add(thread);
            }
        }
        // Clearing serviceReady ends the monitor loop, so join returns.
        service.serviceReady = false;
        for (Thread thread : monitors) {
            thread.join();
        }
        assertEquals(1, monitors.size());
    }

    @Test
    public void wifiAfterMobileCountsOnlyWhatWasUsedOnWifi() {
        BackService service = service();
        // Wi-Fi counts 1000 to 3000, giving 2000 bytes.
        wifiPass(service, 1000);
        wifiPass(service, 3000);
        network(ConnectivityManager.TYPE_MOBILE);
        // The mobile pass at 500 only sets the mobile baseline.
        pass(service, 500);
        // 5000 bytes of device-wide traffic during the mobile period must not be counted as Wi-Fi.
        ShadowTrafficStats.setTotalRxBytes(8000);
        // 5500 minus 500 gives 5000 bytes on mobile.
        pass(service, 5500);
        // Back on Wi-Fi, 8000 becomes the new baseline, so only the next 400 bytes are added,
        // giving a Wi-Fi total of 2000 + 400 = 2400.
        wifiPass(service, 8000);
        wifiPass(service, 8400);
        assertEquals(5000, mobileCatch(service));
        assertEquals(2400, value(service.getCatchDatabase(), "select traffic_flow from catch_flow_table where traffic_type = 1"));
    }

    @Test
    public void counterThatGoesDownRecordsNothingAndBecomesTheBaseline() {
        BackService service = service();
        pass(service, 10000);
        // A drop from 10000 to 4000 records nothing and makes 4000 the baseline, so the rise to
        // 5000 adds 1000.
        pass(service, 4000);
        assertEquals(0, mobileCatch(service));
        pass(service, 5000);
        assertEquals(1000, mobileCatch(service));
    }

    @Test
    public void cycleResetsOnlyOnceItsDateIsReached() {
        BackService service = service();
        // Seeds both traffic types with 777 bytes so that a reset can be seen.
        service.getCatchDatabase().execSQL("update catch_flow_table set traffic_flow = ?", new Object[] {777});
        HashMap settings = new Settings(app).getSettings();
        int year = Calendar.getInstance().get(Calendar.YEAR);

        // A cycle date in the following year has not been reached, so the totals are kept.
        settings.put(SettingKey.DATE_YEAR, year + 1);
        service.updateSettings(settings);
        service.checkAndResetCycle();
        assertEquals(777, mobileCatch(service));

        // A cycle date in the past resets both types to 0 and posts notification 0 showing the app
        // name.
        settings.put(SettingKey.DATE_YEAR, year - 1);
        service.updateSettings(settings);
        service.checkAndResetCycle();
        assertEquals(0, mobileCatch(service));
        assertEquals(0, value(service.getCatchDatabase(), "select traffic_flow from catch_flow_table where traffic_type = 1"));
        assertEquals("Flow Manager", alert().toString());
    }

    @Test
    public void remoteNotificationShowsOnFirstTickThenEveryRatePlusOneAndGoesWithTheNetwork() {
        BackService service = service();
        HashMap settings = new Settings(app).getSettings();
        settings.put(SettingKey.REMOTE_MODE, true);
        settings.put(SettingKey.REMOTE_RATE, 2);
        service.updateSettings(settings);
        service.updateNetworkType();

        StringBuilder shown = new StringBuilder();
        for (int tick = 1; tick <= 4; tick++) {
            // Each tick starts with no notifications, so only that tick's posting counts.
            manager.cancelAll();
            service.onRemoteTick();
            shown.append(notifications.getNotification(79978) != null ? 'Y' : 'n');
        }
        // With a rate of 2, the notification shows on tick 1 and then every rate + 1 = 3 ticks,
        // which gives tick 4.
        assertEquals("YnnY", shown.toString());
        assertNotNull(notifications.getNotification(79978));

        // Losing the active network removes notification 79978 on the next network update.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        service.updateNetworkType();
        assertNull(notifications.getNotification(79978));
    }
}
