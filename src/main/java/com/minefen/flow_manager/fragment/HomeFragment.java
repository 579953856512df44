/*
 * Shows this month's and today's mobile and wifi traffic, a warning bar for mobile use and a usage
 * pie. Each resume starts a FlowLoadThread, which calls collectFlowTotals off the UI thread to
 * read the catch and report databases into a map keyed by the KEY_ strings. uiHandler, a
 * HomeHandler, receives that map and fills the views through the format helpers and
 * currentNetworkType. The views and activity are set in onCreateView and cleared in onDetach,
 * together with the map keys.
 */
package com.minefen.flow_manager.fragment;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minefen.flow_manager.Activity.Main;
import com.minefen.flow_manager.R;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.HashMap;

public class HomeFragment extends Fragment {
    Main activity;
    RelativeLayout rootView;

    ImageView seekbarImage;
    ImageView image3g;
    ImageView imageWifi;

    TextView totalStateText;
    TextView mobileStateText;
    TextView wifiStateText;
    TextView todayTotalText;
    TextView todayMobileText;
    TextView todayWifiText;

    /**
     * Month keys of the map that collectFlowTotals fills and HomeHandler reads back through these
     * same fields.
     */
    String monthTotalKey = "KEY_MONTH_TOTAL";
    String monthWifiKey = "KEY_MONTH_WIFI";
    String month3gKey = "KEY_MONTH_3G";

    /**
     * Keys for today's values in the same map.
     */
    String todayTotalKey = "KEY_TODAY_TOTAL";
    String todayWifiKey = "KEY_TODAY_WIFI";
    String today3gKey = "KEY_TODAY_3G";

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this fragment, so
     * messages from FlowLoadThread are handled on that thread.
     */
    Handler uiHandler = new HomeHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super always gets a Bundle, a new empty one when no state was saved.
        super.onCreate(savedInstanceState != null ? savedInstanceState : new Bundle());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = (RelativeLayout) inflater.inflate(R.layout.frag_home_main, container, false);

        seekbarImage = (ImageView) rootView.findViewById(R.id.home_bottom_img_seekbar);
        image3g = (ImageView) rootView.findViewById(R.id.home_bottom_img_3g);
        imageWifi = (ImageView) rootView.findViewById(R.id.home_bottom_img_wifi);
        totalStateText = (TextView) rootView.findViewById(R.id.home_flow_total_state);
        mobileStateText = (TextView) rootView.findViewById(R.id.home_flow_3g_state);
        wifiStateText = (TextView) rootView.findViewById(R.id.home_flow_wifi_state);
        todayTotalText = (TextView) rootView.findViewById(R.id.home_flow_today_total_state);
        todayMobileText = (TextView) rootView.findViewById(R.id.home_flow_today_3g_state);
        todayWifiText = (TextView) rootView.findViewById(R.id.home_flow_today_wifi_state);

        // The hosting context must be a Main, or the cast throws; collectFlowTotals,
        // currentNetworkType and HomeHandler reach the databases, system services and settings
        // through it.
        activity = (Main) rootView.getContext();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        monthTotalKey = null;
        monthWifiKey = null;
        month3gKey = null;
        todayTotalKey = null;
        todayWifiKey = null;
        today3gKey = null;
        activity = null;
        rootView = null;
        seekbarImage = null;
        image3g = null;
        imageWifi = null;
        totalStateText = null;
        mobileStateText = null;
        wifiStateText = null;
        todayTotalText = null;
        todayMobileText = null;
        todayWifiText = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Totals are read again on every resume, so returning to the page shows current numbers.
        loadFlow();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void loadFlow() {
        // Each call starts a new thread, and its result reaches the views only through uiHandler.
        new FlowLoadThread(this).start();
    }

    /**
     * Returns the traffic_flow of the first report row whose rec_day equals dateStr and whose
     * traffic_type equals type, read through the alias flow. It returns 0 when no row matches or
     * when the query throws SQLiteException.
     */
    private long queryDayFlow(Main activity, SQLiteDatabase db, String dateStr, int type) {
        Cursor cursor = null;
        long result = 0;
        String[] columns = {"traffic_flow as flow",
                "traffic_type"};
        try {
            cursor = db.query(activity.getString(R.string.db_report), columns,
                    "rec_day == '" + dateStr + "' and traffic_type == " + type, null, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getLong(cursor.getColumnIndex("flow"));
                cursor.close();
            } else {
                result = 0;
            }
            cursor.close();
        } catch (SQLiteException se) {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * All the ConnectivityManager mobile types are treated as mobile traffic.
     */
    private boolean isMobileType(int type) {
        boolean isMobileType = false;
        switch (type) {
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
                isMobileType = true;
                break;
            default:
                break;
        }
        return isMobileType;
    }

    /**
     * Runs on FlowLoadThread. The month values come from the catch database and today's values
     * from the report database, for type 0 (mobile) and type 1 (wifi). A type whose query throws
     * SQLiteException is missing from the map and adds nothing to the totals; a type with no catch
     * row counts 0 this month. Both total keys are present unless the page was already detached.
     */
    final HashMap collectFlowTotals() {
        // onDetach clears activity on the UI thread while this may still run, so it is read once.
        Main activity = this.activity;
        HashMap result = new HashMap();
        if (activity == null) {
            return result;
        }
        Calendar time = Calendar.getInstance();

        int year = time.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so one is added to get the calendar month.
        int month = time.get(Calendar.MONTH) + 1;
        int date = time.get(Calendar.DATE);

        // Month and day are zero-padded to two digits, so month 3 becomes 03, giving the rec_day
        // text that queryDayFlow compares against.
        String dateStr = year + "-" + String.format("%02d", month) + "-" + String.format("%02d", date);

        long monthTotalFlow = 0;
        long todayTotalFlow = 0;

        SQLiteDatabase reportDb = activity.getBackService().getReportDatabase();
        SQLiteDatabase catchDb = activity.getBackService().getCatchDatabase();
        // traffic type 0 is mobile, 1 is wifi
        for (int i = 0; i < 2; i++) {
            Cursor cursor = null;
            try {
                cursor = catchDb.query(activity.getString(R.string.db_catch), null, "traffic_type ==" + i, null, null, null, null);
                // Only the first catch row of each type is read; moveToFirst is false on an empty
                // result, so the column is never read then.
                boolean hasCatchRow = cursor.moveToFirst();
                int catchFlowIndex = cursor.getColumnIndex("traffic_flow");
                long catchFlow = hasCatchRow ? cursor.getLong(catchFlowIndex) : 0;

                // queryDayFlow handles its own SQLiteException and returns 0, so a failed report
                // query still stores the type with a today value of 0; only a failed catch query
                // drops the type from the map.
                long reportFlow = queryDayFlow(activity, reportDb, dateStr, i);

                cursor.close();
                switch (i) {
                    case 0:
                        result.put(month3gKey, catchFlow);
                        result.put(today3gKey, reportFlow);

                        break;
                    case 1:
                        result.put(monthWifiKey, catchFlow);
                        result.put(todayWifiKey, reportFlow);

                        break;
                    default:
                        break;
                }
                // The totals grow only after both keys of this type are stored, so they always
                // equal the sum of the per-type entries present in the map.
                monthTotalFlow += catchFlow;
                todayTotalFlow += reportFlow;
            } catch (SQLiteException se) {
                se.printStackTrace();
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        result.put(monthTotalKey, monthTotalFlow);
        result.put(todayTotalKey, todayTotalFlow);
        return result;
    }

    /**
     * Above 1048576 bytes it divides into MB, above 1024 into KB, with one decimal and the unit on
     * a second line. So 1572864 gives "1.5\nMB". Exactly 1024 stays in bytes as "1024.0\nBYTE",
     * because String.valueOf on a double keeps the ".0".
     */
    String formatFlowMultiline(double bytes) {
        String result;
        DecimalFormat df = new DecimalFormat("0.0");
        if (bytes > 1024 * 1024)
            result = df.format(bytes / 1024 / 1024) + "\nMB";
        else if (bytes > 1024)
            result = df.format(bytes / 1024) + "\nKB";
        else
            result = String.valueOf(bytes) + "\nBYTE";
        return result;
    }

    /**
     * Uses the same thresholds with no decimals and the unit on the same line. DecimalFormat
     * rounds half-even here, so 1572864 (1.5 MB) gives "2MB" and 2621440 (2.5 MB) also gives
     * "2MB".
     */
    final String formatFlowWhole(double bytes) {
        String result;
        DecimalFormat df = new DecimalFormat("0");
        if (bytes > 1024 * 1024)
            result = df.format(bytes / 1024 / 1024) + "MB";
        else if (bytes > 1024)
            result = df.format(bytes / 1024) + "KB";
        else
            result = String.valueOf(bytes) + "BYTE";
        return result;
    }

    /**
     * Uses the same thresholds with two decimals, so 1536 gives "1.50KB" and 500 gives
     * "500.0BYTE".
     */
    final String formatFlowTwoDecimals(double bytes) {
        String result;
        DecimalFormat df = new DecimalFormat("0.00");
        if (bytes > 1024 * 1024)
            result = df.format(bytes / 1024 / 1024) + "MB";
        else if (bytes > 1024)
            result = df.format(bytes / 1024) + "KB";
        else
            result = String.valueOf(bytes) + "BYTE";
        return result;
    }

    /**
     * Returns -1 when there is no active network: getActiveNetworkInfo gives null and getType
     * throws NullPointerException. It returns 0, equal to ConnectivityManager.TYPE_MOBILE, for
     * every type isMobileType accepts, and the raw type otherwise, such as TYPE_WIFI.
     */
    final int currentNetworkType() {
        NetworkInfo networkInfo = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        int type = -1;
        try {
            type = networkInfo.getType();
        } catch (NullPointerException npe) {
            return type;
        }
        if (isMobileType(type))
            type = 0;
        return type;
    }
}
