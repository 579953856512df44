/*
 * Appends each posted message's View to NetPropFragment's list container on the handler's thread,
 * whatever the message's what value.
 */
package com.minefen.flow_manager.fragment;

import android.os.Handler;
import android.os.Message;
import android.view.View;

class NetPropHandler extends Handler {
    final NetPropFragment owner;

    NetPropHandler(NetPropFragment owner) {
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        View v = (View) msg.obj;
        owner.listContainer.addView(v);
    }
}
