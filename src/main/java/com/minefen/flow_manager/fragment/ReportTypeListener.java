/*
 * Shows the chart matching the newly checked report button and hides the other, the same choice
 * ReportFragment.updateVisibility makes on resume.
 */
package com.minefen.flow_manager.fragment;

import android.view.View;
import android.widget.RadioGroup;

import com.minefen.flow_manager.R;

class ReportTypeListener implements RadioGroup.OnCheckedChangeListener {
    final  ReportFragment reportFragment;

    ReportTypeListener(ReportFragment reportFragment) {
        this.reportFragment = reportFragment;
    }
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        // An id other than the two report buttons leaves both views unchanged.
        if (checkedId == R.id.report_type_month) {
            reportFragment.dayView.setVisibility(View.INVISIBLE);
            reportFragment.monthView.setVisibility(View.VISIBLE);
        }

        if (checkedId == R.id.report_type_day) {
            reportFragment.monthView.setVisibility(View.INVISIBLE);
            reportFragment.dayView.setVisibility(View.VISIBLE);
        }
    }
}
