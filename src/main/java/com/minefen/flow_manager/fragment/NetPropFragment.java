/*
 * Lists one row per monthly report, each with a date and a usage pie. onResume empties the list
 * and starts a NetPropLoadThread, which calls loadProperties. loadProperties builds a
 * MonthlyReport, waits for it, inflates each row and posts it to uiHandler. That NetPropHandler
 * appends the rows to listContainer in row order.
 */
package com.minefen.flow_manager.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minefen.flow_manager.Activity.Main;
import com.minefen.flow_manager.R;
import com.minefen.flow_manager.View.PieAnalysis;
import com.minefen.flow_manager.data.MonthlyReport;

import java.util.ArrayList;
import java.util.HashMap;

public class NetPropFragment extends Fragment {

    private Main activity;
    private MonthlyReport dataSource;
    private Handler uiHandler = new NetPropHandler(this);
    LinearLayout listContainer;

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts a new load, whose rows replace the earlier ones in listContainer.
        listContainer.removeAllViews();
        new NetPropLoadThread(this).start();
    }

    final void loadProperties() {

        // Each load creates a new MonthlyReport and polls isDone every 100 ms until it reports
        // completion; an interruption is only printed and polling goes on.
        dataSource = new MonthlyReport(activity);
        while (!dataSource.isDone()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        ArrayList list = dataSource.getRows();

        for (int i = 0; i < list.size(); i++) {
            // Each row map carries DATE as a String and TOTAL, WIFI and MOBILE as Longs, passed to
            // the pie in total, wifi, mobile order.
            HashMap map = (HashMap) list.get(i);
            View prop = activity.getLayoutInflater().inflate(R.layout.frag_net_prop_adapter, null);

            TextView dateText = (TextView) prop.findViewById(R.id.prop_date);
            dateText.setText((String) map.get("DATE"));

            PieAnalysis pie = (PieAnalysis) prop.findViewById(R.id.prop_pie);
            pie.updateUsage((Long) map.get("TOTAL"), (Long) map.get("WIFI"), (Long) map.get("MOBILE"));

            // One message per row keeps the list order and lets rows appear as they are built.
            Message msg = new Message();
            msg.obj = prop;
            msg.what = 0;
            uiHandler.sendMessage(msg);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.frag_net_prop_main, container, false);
        activity = (Main) rootView.getContext();

        listContainer = (LinearLayout) rootView.findViewById(R.id.frag_prop_list);

        return rootView;
    }
}
