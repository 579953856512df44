/*
 * Drives Main's four pages against BackService's databases. Each test writes rows into the report,
 * catch or app tables, starts Main through AppHost, selects a tab and checks the text, lists or
 * adapters the page builds from those rows. today is fixed when the test object is made, so every
 * helper writes and compares the same date.
 */
package com.minefen.flow_manager.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.minefen.flow_manager.Activity.Main;
import com.minefen.flow_manager.AppHost;
import com.minefen.flow_manager.R;
import com.minefen.flow_manager.Service.BackService;
import com.minefen.flow_manager.data.MonthlyReport;
import com.minefen.flow_manager.data.TrafficReport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    private BackService service;
    private final Calendar today = Calendar.getInstance();

    private static String day(Calendar c) {
        // Calendar months start at 0, hence the plus one; the result has the form yyyy-MM-dd.
        return String.format("%04d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE));
    }

    /** The first day of the month that lies monthsBack before this one. */
    private Calendar monthStart(int monthsBack) {
        // Works on a clone so today stays fixed, and moves to day 1 before subtracting so a long
        // month's end cannot clamp: from 31 March it gives 1 March, then 1 February for monthsBack
        // 1.
        Calendar c = (Calendar) today.clone();
        c.set(Calendar.DATE, 1);
        c.add(Calendar.MONTH, -monthsBack);
        return c;
    }

    private void today(int type, long flow) {
        // Updates the existing row of that type, so it changes nothing if the table holds no such
        // row.
        service.getReportDatabase().execSQL("update report_flow_table set traffic_flow = ?, rec_day = ? where traffic_type = ?",
                new Object[] {flow, day(today), type});
    }

    private void report(Calendar c, int type, long flow) {
        service.getReportDatabase().execSQL("insert into report_flow_table(traffic_type,traffic_flow,per_flow,rec_day) values(?,?,0,?)",
                new Object[] {type, flow, day(c)});
    }

    private Fragment page(Main main, int position) {
        ActionBar actionBar = main.getSupportActionBar();
        actionBar.selectTab(actionBar.getTabAt(position));
        AppHost.settle();
        // This is the tag a FragmentPagerAdapter gives the page at a position of the pager with
        // that id.
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.mainViewPager + ":" + position);
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Before
    public void bind() {
        service = AppHost.bindBackService();
    }

    @Test
    public void homeShowsMonthAndTodayTrafficAndTheLimitBar() {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.minefen.flow_manager", 0).edit()
                .putInt("SET_OV_FLOW_Key", 100).commit();
        SQLiteDatabase catchDb = service.getCatchDatabase();
        // 2097152 bytes is 2 MiB, shown as 2.0 MB for the month's type 0; with the type 1 row
        // deleted, that figure reads 0.0 BYTE.
        catchDb.execSQL("update catch_flow_table set traffic_flow = ? where traffic_type = 0", new Object[] {2097152});
        catchDb.execSQL("delete from catch_flow_table where traffic_type = 1");
        // 3221225472 bytes is 3 GiB, still shown in MB as 3072.0; adding the 2 KiB of type 1
        // leaves the today total at 3072.0.
        today(0, 3221225472L);
        today(1, 2048);

        Main main = AppHost.startMain();
        assertEquals("2.0\nMB", text(main, R.id.home_flow_total_state));
        assertEquals("2.0\nMB", text(main, R.id.home_flow_3g_state));
        assertEquals("0.0\nBYTE", text(main, R.id.home_flow_wifi_state));
        assertEquals("3072.0\nMB", text(main, R.id.home_flow_today_total_state));
        assertEquals("3072.0\nMB", text(main, R.id.home_flow_today_3g_state));
        assertEquals("2.0\nKB", text(main, R.id.home_flow_today_wifi_state));
        assertEquals(View.VISIBLE, main.findViewById(R.id.home_waring_seekbar_lay).getVisibility());
        assertTrue(text(main, R.id.home_waring_seekbar_detail).startsWith("Limit 100MB, used 2.00MB"));

        // A load that finishes after the page is gone loads nothing.
        HomeFragment home = (HomeFragment) page(main, 0);
        main.getSupportFragmentManager().beginTransaction().remove(home).commit();
        main.getSupportFragmentManager().executePendingTransactions();
        // Runs synchronously on the test thread with no assertion, so passing means it returns
        // without throwing once its fragment is removed.
        new FlowLoadThread(home).run();
    }

    private String text(Main main, int id) {
        return text(main.getWindow().getDecorView(), id);
    }

    @Test
    public void reportFillsDayAndMonthSlotsAndRadioButtonsSwitchTheChart() {
        today(0, 3000000000L);
        today(1, 2000);
        report(monthStart(1), 0, 7000);
        Main main = AppHost.startMain();

        TrafficReport report = new TrafficReport(main);
        AppHost.settle();
        assertTrue(report.isReady());
        // As the asserts read, slot 1 holds type 0 and slot 2 type 1 for today and this month;
        // 3000000000 exceeds int, so the sums must be long.
        assertEquals(3000000000L, report.getDailyFlow()[1]);
        assertEquals(2000, report.getDailyFlow()[2]);
        assertEquals(3000000000L, report.getMonthlyFlow()[1]);
        assertEquals(2000, report.getMonthlyFlow()[2]);
        // Slots 3 and 4 hold last month's type 0 and type 1; there is no type 1 row, so it reads
        // 0.
        assertEquals(7000, report.getMonthlyFlow()[3]);
        assertEquals(0, report.getMonthlyFlow()[4]);

        ReportFragment page = (ReportFragment) page(main, 1);
        main.findViewById(R.id.report_type_day).performClick();
        assertEquals(View.VISIBLE, page.dayView.getVisibility());
        // The chart not chosen is INVISIBLE, not GONE, so it keeps its place in the layout.
        assertEquals(View.INVISIBLE, page.monthView.getVisibility());
        main.findViewById(R.id.report_type_month).performClick();
        assertEquals(View.INVISIBLE, page.dayView.getVisibility());
        assertEquals(View.VISIBLE, page.monthView.getVisibility());
    }

    @Test
    public void propertiesShowAPiePerMonthWithTrafficOnceAfterEachResume() {
        today(1, 5000000000L);
        report(monthStart(2), 0, 9000);
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        AppHost.settle();
        Main main = controller.get();

        LinearLayout list = ((NetPropFragment) page(main, 2)).listContainer;
        // A full pause-to-resume cycle must not add the month entries a second time; two rows, not
        // four, are expected.
        controller.pause().stop().restart().start().resume();
        AppHost.settle();
        // Only months with traffic get a pie: this month and two months back, not the month
        // between.
        assertEquals(2, list.getChildCount());
        assertEquals(day(today).substring(0, 7), text(list.getChildAt(0), R.id.prop_date));
        assertEquals(day(monthStart(2)).substring(0, 7), text(list.getChildAt(1), R.id.prop_date));

        MonthlyReport report = new MonthlyReport(main);
        AppHost.settle();
        // assertEquals here compares objects, so the stored value must be a Long 5000000000, not
        // an Integer or another type.
        assertEquals(5000000000L, ((HashMap) report.getRows().get(0)).get("WIFI"));
    }

    @Test
    public void appsAreListedByKindAndARemovedAppsRecordCanBeRemoved() {
        String insert = "insert into app_flow_table(app_pk_name,app_name,app_uid,app_flow,app_per_flow) values(?,?,?,?,0)";
        SQLiteDatabase appDb = service.getAppDatabase();
        appDb.execSQL(insert, new Object[] {"com.example.gone", "Gone", 10050, 1073741824L});
        appDb.execSQL(insert, new Object[] {"com.google.maps", "Maps", 10060, 3221225472L});
        appDb.execSQL(insert, new Object[] {"com.android.phone", "Phone", 1001, 2000});
        appDb.execSQL(insert, new Object[] {"System Flow", "System Flow", 9999, 1000});
        Main main = AppHost.startMain();

        AppListFragment page = (AppListFragment) page(main, 3);
        assertEquals(1, page.adapters[0].getCount());
        assertEquals(1, page.adapters[1].getCount());
        assertEquals(2, page.adapters[2].getCount());
        ListView list = (ListView) main.findViewById(R.id.frag_app_list);
        assertEquals(page.adapters[0], list.getAdapter());
        // 1 GiB is a quarter of the 4 GiB the two large rows hold, shown as 25.00%; the next page
        // shows Maps' 3 GiB as 3072.00M.
        assertEquals("25.00%  ", text(page.adapters[0].getView(0, null, list), R.id.app_use_flow_precent));
        assertEquals("3072.00M  ", text(page.adapters[1].getView(0, null, list), R.id.app_use_flow));

        main.findViewById(R.id.app_radio_sys).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Switching lists waits for the main looper, so it is idled before the adapter is read.
        assertEquals(page.adapters[2], list.getAdapter());

        page.adapters[0].getView(0, null, list).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove record", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppHost.settle();
        assertEquals(0, page.adapters[0].getCount());
        // Removal deletes the row from app_flow_table too, leaving three of the four.
        assertEquals(3, android.database.DatabaseUtils.queryNumEntries(appDb, "app_flow_table"));
    }
}
