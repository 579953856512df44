/*
 * Owns the monthly and daily traffic arrays that a ReportLoader thread fills after the constructor
 * starts it; callers check isReady before reading either array.
 */
package com.minefen.flow_manager.data;

import com.minefen.flow_manager.Activity.Main;
import com.minefen.flow_manager.R;

public class TrafficReport {
    Main activity;
    volatile boolean loaded;
    /**
     * 用于转换Calendar月份索引 - 数字
     */
    final int[] monthNumbers = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };
    /**
     * 每月流量统计
     */
    long[] monthlyFlow;

    /**
     * 日流量统计
     */
    long[] dailyFlow;

    /**
     * 加载流量统计数据
     */
    public TrafficReport(Main activity) {
        this.activity = activity;
        // The length is the resource count plus one, because index 0 stays unused and values run
        // from index 1 in type-0, type-1 pairs.
        monthlyFlow = new long[Integer.parseInt(activity
                .getString(R.string.month_report_len)) + 1];
        dailyFlow = new long[Integer.parseInt(activity
                .getString(R.string.date_report_len)) + 1];

        // 开启线程加载数据
        ReportLoader loader = new ReportLoader(this);
        loader.start();
    }

    public boolean isReady() {
        return loaded;
    }

    public long[] getMonthlyFlow() {
        return monthlyFlow;
    }

    public long[] getDailyFlow() {
        return dailyFlow;
    }

}
