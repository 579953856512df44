/*
 * Gathers HomeFragment's traffic totals off the UI thread and posts the map to its uiHandler as a
 * what-0 message.
 */
package com.minefen.flow_manager.fragment;

import android.os.Message;

class FlowLoadThread extends Thread {
    final HomeFragment home;

    FlowLoadThread(HomeFragment home) {
        this.home = home;
    }

    @Override
    public void run() {

        Message msg = new Message();
        msg.what = 0;
        msg.obj = home.collectFlowTotals();
        home.uiHandler.sendMessage(msg);
    }
}
