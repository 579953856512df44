/*
 * Runs NetPropFragment.loadProperties on its own thread, printing any exception so a failed load
 * ends only this thread.
 */
package com.minefen.flow_manager.fragment;

class NetPropLoadThread extends Thread {
    final NetPropFragment netPropFragment;

    NetPropLoadThread(NetPropFragment owner) {
        this.netPropFragment = owner;
    }

    @Override
    public void run() {
        try {
            netPropFragment.loadProperties();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
