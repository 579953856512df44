/*
 * Fills TrafficReport's monthlyFlow and dailyFlow arrays on a worker thread, then sets loaded.
 * Both arrays leave index 0 unused and hold pairs from index 1, with odd slots for traffic type 0
 * and even slots for type 1 of the same period. The first pair is the current month or today, and
 * each later pair is one step earlier. One Calendar, reset by setToNextMonth or setToTomorrow, is
 * stepped back only on odd indexes.
 */
package com.minefen.flow_manager.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.minefen.flow_manager.R;

import java.util.Calendar;

/**
 * 在线程内完成数据库查询,
 */
public class ReportLoader extends Thread {
    private SQLiteDatabase database;
    /**
     * 数据库报表
     */
    final TrafficReport owner;
    /**
     * 报表起始月，年份
     */
    private int month, year, day;

    private Calendar calendar;

    public ReportLoader(TrafficReport owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        database = owner.activity.getBackService().getReportDatabase();
        setToNextMonth();

        // Trace: i=1 steps from next month to this month and stores type 0, i=2 reuses that month
        // for type 1, and i=3 steps to last month.
        for (int i = 1; i < owner.monthlyFlow.length; i++) {
            if (i % 2 != 0) {
                calendar.add(Calendar.MONTH, -1);
                year = calendar.get(Calendar.YEAR);
                month = owner.monthNumbers[calendar.get(Calendar.MONTH)];
            }
            String s = year + "-";
            s += String.format("%02d", month);

            if (i % 2 == 0) {
                owner.monthlyFlow[i] = (long) queryMonthFlow(s, 1);
            } else {
                owner.monthlyFlow[i] = (long) queryMonthFlow(s, 0);
            }
        }

        setToTomorrow();
        // The same pairing by day: i=1 steps from tomorrow back to today, giving a key such as
        // year-MM-dd.
        for (int i = 1; i < owner.dailyFlow.length; i++) {
            if (i % 2 != 0) {
                calendar.add(Calendar.DATE, -1);
                year = calendar.get(Calendar.YEAR);
                month = owner.monthNumbers[calendar.get(Calendar.MONTH)];
                day = calendar.get(Calendar.DAY_OF_MONTH);
            }
            String s = year + "-";
            s += String.format("%02d", month) + "-";
            s += String.format("%02d", day);

            if (i % 2 == 0) {
                // 查询wifi流量
                owner.dailyFlow[i] = (long) queryDayFlow(s, 1);
            } else {
                // 查询GSM流量
                owner.dailyFlow[i] = (long) queryDayFlow(s, 0);
            }
        }
        // Set after both arrays are written and volatile, so a thread that reads it true sees the
        // filled arrays.
        owner.loaded = true;
    }

    /**
     * 计算指定年月的月流量统计
     */
    private double queryMonthFlow(String monthDate, int trafficType) {

        Cursor cursor = null;
        double f = 0;
        try {

            cursor = database.query(
                    owner.activity.getString(R.string.db_report), new String[] {
                            " strftime('%Y-%m',rec_day) as MonthGroup",
                            "sum(traffic_flow) as flow", "traffic_type" },

                    "rec_day between date('" + monthDate
                            + "-01') and date('" + monthDate + "-31') and "
                            + "traffic_type == " + trafficType, null,
                    "traffic_type,strftime('%Y-%m',rec_day)", null, null);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                f = cursor.getLong(cursor.getColumnIndex("flow"));
                cursor.close();
            } else
                f = 0;
            cursor.close();
        } catch (SQLiteException e) {
            // A failed query is logged and reads as 0; it starts no other loader.
            e.printStackTrace();
            if (cursor != null)
                cursor.close();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return f;
    }

    /**
     * Reads traffic_flow from the first row stored for that exact day and type, without summing.
     * No row or a query error gives 0, and errors are not logged.
     */
    private double queryDayFlow(String date, int trafficType) {

        Cursor cursor = null;
        double f = 0;
        try {

            cursor = database.query(
                    owner.activity.getString(R.string.db_report), new String[] {
                            "traffic_flow as flow", "traffic_type" },
                    "rec_day == '" + date + "' and " + "traffic_type == "
                            + trafficType, null, null, null, null);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                f = cursor.getLong(cursor.getColumnIndex("flow"));
                cursor.close();
            } else
                f = 0;
            cursor.close();
        } catch (SQLiteException e) {
            if (cursor != null)
                cursor.close();
        }
        return f;
    }

    /**
     * 设定Calendar然后累加一个月
     * */
    private void setToNextMonth() {
        calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, 1); // 循环会累减一次月份,所以这次提前累加一次
        year = calendar.get(Calendar.YEAR);
        month = owner.monthNumbers[calendar.get(Calendar.MONTH)];
    }

    public void setToTomorrow() {
        calendar = Calendar.getInstance();
        // Sets no year, month or day; the day loop's first odd pass steps back to today and sets
        // them.
        calendar.add(Calendar.DATE, 1);
    }

}
