/*
 * Collects per-month traffic rows for the last twelve months: the constructor starts a
 * MonthlyReportLoader thread that fills rows, and callers poll isDone before reading getRows.
 */
package com.minefen.flow_manager.data;

import com.minefen.flow_manager.Activity.Main;

import java.util.ArrayList;

public class MonthlyReport {
    Main activity;
    /**
     * Written last by the loader thread; volatile so a polling thread sees it.
     */
    volatile boolean done;
    /**
     * 用于转换Calendar月份索引 - 数字
     */
    final int[] monthNumbers = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };
    ArrayList rows;

    /**
     * 加载流量统计数据
     */
    public MonthlyReport(Main activity) {
        this.activity = activity;
        // 开启线程加载数据
        rows = new ArrayList(12);
        MonthlyReportLoader loader = new MonthlyReportLoader(this);
        loader.start();
    }

    public boolean isDone() {
        return done;
    }

    public ArrayList getRows() {
        return rows;
    }
}
