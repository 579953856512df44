/*
 * Builds MonthlyReport's rows on its own thread by walking back twelve months from the current one
 * and summing each month's traffic from the report table. Each month becomes a map of DATE, WIFI,
 * MOBILE and TOTAL. The shared state is the owner's rows list and done flag, and done is set only
 * after the loop.
 */
package com.minefen.flow_manager.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.minefen.flow_manager.R;

import java.util.Calendar;
import java.util.HashMap;

/**
 * 在线程内完成数据库查询,
 */
public class MonthlyReportLoader extends Thread {
    private SQLiteDatabase database;
    /**
     * 数据库报表
     */
    final MonthlyReport owner;

    public MonthlyReportLoader(MonthlyReport owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        database = owner.activity.getBackService().getReportDatabase();
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, 1); // 循环会累减一次月份,所以这次提前累加一次
        int year = calendar.get(Calendar.YEAR);
        int month = owner.monthNumbers[calendar.get(Calendar.MONTH)];
        
        // The first pass lands on the current month, so if that is March the passes run March,
        // February and so on back to April of the previous year.
        for (int i = 0; i < 12; i++) {
            calendar.add(Calendar.MONTH, -1);
            year = calendar.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, so monthNumbers turns index 2 into 3, giving a key
            // such as year-03.
            month = owner.monthNumbers[calendar.get(Calendar.MONTH)];
            String s = year + "-";
            s += String.format("%02d", month);
            long wifi = (long) queryFlow(s, 1);
            long mobile = (long) queryFlow(s, 0);
            long total = wifi + mobile;
            HashMap m = new HashMap(4);
            m.put("DATE", s);
            m.put("WIFI", wifi);
            m.put("MOBILE", mobile);
            m.put("TOTAL", total);
            // Months with no traffic are dropped, so rows may hold fewer than twelve maps, newest
            // first.
            if (total > 0)
                owner.rows.add(m);
        }
        owner.done = true;
    }

    /**
     * 计算指定年月的月流量统计
     */
    private double queryFlow(String monthDate, int trafficType) {
        Cursor c = null;
        double f = 0;
        try {

            c = database.query(owner.activity.getString(R.string.db_report),
                    new String[] {
                            " strftime('%Y-%m',rec_day) as MonthGroup",
                            "sum(traffic_flow) as flow", "traffic_type" },

                    "rec_day between date('" + monthDate
                            + "-01') and date('" + monthDate + "-31') and "
                            + "traffic_type == " + trafficType, null,
                    "traffic_type,strftime('%Y-%m',rec_day)", null, null);

            if (c.getCount() > 0) {
                c.moveToFirst();
                f = c.getLong(c.getColumnIndex("flow"));
                c.close();
            } else
                f = 0;
            c.close();
        } catch (SQLiteException e) {
            // A failed query is logged and reads as 0; it starts no other loader, which would
            // append its own rows to the same list.
            e.printStackTrace();
            if (c != null)
                c.close();
        }
        return f;
    }

}
