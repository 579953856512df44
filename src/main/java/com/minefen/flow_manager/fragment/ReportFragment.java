/*
 * Switches the report page between a day chart and a month chart, both built on one TrafficReport.
 * onCreateView puts both views where a placeholder sits, copying its layout params, and hides the
 * placeholder. The radio group, through ReportTypeListener, and onResume, through
 * updateVisibility, keep exactly one of the two views visible. refreshData reloads only the view
 * that the month button selects.
 */
package com.minefen.flow_manager.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.minefen.flow_manager.Activity.Main;
import com.minefen.flow_manager.R;
import com.minefen.flow_manager.View.DayReportView;
import com.minefen.flow_manager.View.MonthReportView;
import com.minefen.flow_manager.data.TrafficReport;

public class ReportFragment extends Fragment {

    private Main activity;
    private RelativeLayout rootView;
    private TrafficReport dataSource;

    private RadioGroup.OnCheckedChangeListener typeListener = new ReportTypeListener(this);
    DayReportView dayView;
    MonthReportView monthView;

    @Override
    public void onResume() {
        super.onResume();
        updateVisibility();
    }

    /**
     * Any state other than month checked, including no button checked, shows the day view.
     */
    private void updateVisibility() {
        if (((RadioButton) rootView.findViewById(R.id.report_type_month)).isChecked()) {
            dayView.setVisibility(View.INVISIBLE);
            monthView.setVisibility(View.VISIBLE);
        } else {
            monthView.setVisibility(View.INVISIBLE);
            dayView.setVisibility(View.VISIBLE);
        }
    }

    public void refreshData() {
        if (((RadioButton) rootView.findViewById(R.id.report_type_month)).isChecked()) {
            monthView.reload();
        } else {
            dayView.reload();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = (RelativeLayout) inflater.inflate(R.layout.frag_report_main, container, false);
        activity = (Main) rootView.getContext();

        ((RadioButton) rootView.findViewById(R.id.report_type_month)).setChecked(true);
        ((RadioGroup) rootView.findViewById(R.id.report_typeRadioGroup))
                .setOnCheckedChangeListener(typeListener);

        dataSource = new TrafficReport(activity);
        View replace = rootView.findViewById(R.id.report_context_surface);

        dayView = new DayReportView(activity, dataSource);
        // Both views take the placeholder's layout params so they occupy its place in the
        // RelativeLayout.
        dayView.setLayoutParams(replace.getLayoutParams());
        monthView = new MonthReportView(activity, dataSource);
        monthView.setLayoutParams(replace.getLayoutParams());

        // Added after the other children, so both are drawn on top of them, with the month view
        // last.
        rootView.addView(dayView);
        rootView.addView(monthView);

        replace.setVisibility(View.GONE);

        return rootView;
    }
}
