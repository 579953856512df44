/*
 * Applies the totals map from FlowLoadThread to HomeFragment's views on the handler's thread. A
 * what-0 message fills the six month and today texts, then the warning bar from the settings map,
 * then the month pie, then the bottom network images from currentNetworkType. A what-1 message
 * shows a database-error toast. Any exception thrown along the way is printed and ends handling of
 * that message, so views after that point keep their previous state.
 */
package com.minefen.flow_manager.fragment;

import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.minefen.flow_manager.Activity.settings.SettingKey;
import com.minefen.flow_manager.R;
import com.minefen.flow_manager.View.PieAnalysis;
import com.minefen.flow_manager.View.WaringSeekBar;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

class HomeHandler extends Handler {
    final HomeFragment home;

    HomeHandler(HomeFragment home) {
        this.home = home;
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:

                    // Map values are Longs stored under the fragment's key fields;
                    // formatFlowMultiline gets them as doubles by unboxing and widening.
                    HashMap value = (HashMap) msg.obj;
                    home.totalStateText.setText(home.formatFlowMultiline((Long) value.get(home.monthTotalKey)));
                    home.mobileStateText.setText(home.formatFlowMultiline((Long) value.get(home.month3gKey)));
                    home.wifiStateText.setText(home.formatFlowMultiline((Long) value.get(home.monthWifiKey)));

                    home.todayTotalText.setText(home.formatFlowMultiline((Long) value.get(home.todayTotalKey)));
                    home.todayMobileText.setText(home.formatFlowMultiline((Long) value.get(home.today3gKey)));
                    home.todayWifiText.setText(home.formatFlowMultiline((Long) value.get(home.todayWifiKey)));

                    HashMap settingsMap = home.activity.getSettings().getSettings();

                    // The warning bar is filled and shown only when DETECT_FLOW is set, and hidden
                    // otherwise. It compares this month's mobile use against OV_FLOW.
                    if ((Boolean) settingsMap.get(SettingKey.DETECT_FLOW)) {
                        // OV_FLOW becomes the bar's total and this month's mobile value its used
                        // part, and both also appear in the detail text.
                        long setFlow = (Long) settingsMap.get(SettingKey.OV_FLOW);
                        long usedFlow = (Long) value.get(home.month3gKey);
                        LinearLayout seekbarLay = (LinearLayout) home.rootView.findViewById(R.id.home_waring_seekbar_lay);
                        WaringSeekBar seekBar = (WaringSeekBar) seekbarLay.findViewById(R.id.home_waring_seekbar);
                        seekBar.setTotalFlow(setFlow);
                        seekBar.setUsedFlow(usedFlow);

                        TextView seekbarDetailText = (TextView) seekbarLay.findViewById(R.id.home_waring_seekbar_detail);

                        Calendar cal = Calendar.getInstance(Locale.getDefault());
                        // The settings hold a month counted from 1, so one is taken off for
                        // Calendar; hour, minute and second are set to zero, but milliseconds keep
                        // the current value.
                        cal.set((Integer) settingsMap.get(SettingKey.DATE_YEAR), (Integer) settingsMap.get(SettingKey.DATE_MONTH) - 1, (Integer) settingsMap.get(SettingKey.DATE_DATE), 0, 0, 0);
                        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
                        // The detail text gets the limit in whole units, the used amount with two
                        // decimals and the settings date in medium date-time format.
                        String str = home.activity.getString(R.string.home_seekbar_detail_format,
                                home.formatFlowWhole(setFlow),
                                home.formatFlowTwoDecimals(usedFlow),
                                df.format(cal.getTime()));

                        seekbarDetailText.setText(str);

                        seekbarLay.setVisibility(View.VISIBLE);
                    } else {
                        home.rootView.findViewById(R.id.home_waring_seekbar_lay).setVisibility(View.GONE);
                    }

                    LinearLayout pieLayout = (LinearLayout) home.rootView.findViewById(R.id.home_pie_analysis_lay);
                    PieAnalysis pie = (PieAnalysis) pieLayout.findViewById(R.id.home_pie_analysis);
                    Long totalFlow = (Long) value.get(home.monthTotalKey);
                    Long wifiFlow = (Long) value.get(home.monthWifiKey);
                    Long mobileFlow = (Long) value.get(home.month3gKey);

                    // The pie takes the month total, wifi and mobile in that order, the same order
                    // NetPropFragment uses for its monthly rows.
                    pie.updateUsage(totalFlow, wifiFlow, mobileFlow);

                    // currentNetworkType maps every mobile subtype to 0, so the TYPE_MOBILE case
                    // covers them all; -1 and any other type fall to the neutral images.
                    switch (home.currentNetworkType()) {
                        case ConnectivityManager.TYPE_WIFI:
                            home.seekbarImage.setImageResource(R.drawable.home_bottom_seekbar_wifi);
                            home.image3g.setImageResource(R.drawable.home_bottom_3g_unselect);
                            home.imageWifi.setImageResource(R.drawable.home_bottom_wifi_select);
                            break;
                        case ConnectivityManager.TYPE_MOBILE:
                            home.seekbarImage.setImageResource(R.drawable.home_bottom_seekbar_3g);
                            home.image3g.setImageResource(R.drawable.home_bottom_3g_select);
                            home.imageWifi.setImageResource(R.drawable.home_bottom_wifi_unselect);
                            break;
                        default:
                            home.seekbarImage.setImageResource(R.drawable.home_bottom_seekbar_normal);
                            home.image3g.setImageResource(R.drawable.home_bottom_3g_unselect);
                            home.imageWifi.setImageResource(R.drawable.home_bottom_wifi_unselect);
                            break;
                    }
                    break;
                case 1:
                    Toast.makeText(home.activity,
                            "open database error!!", Toast.LENGTH_LONG)
                            .show();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
