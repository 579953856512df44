/*
 * Service connection for Main that writes the bound BackService into Main's backService field on
 * connect and clears it on disconnect, so Main reads null whenever the service is not bound.
 */
package com.minefen.flow_manager.Activity;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.minefen.flow_manager.Service.LocalBinder;

/**
 * Hands Main the bound BackService, which getBackService waits for.
 */
class MainConnection implements ServiceConnection {

    final Main main;

    MainConnection(Main main) {
        this.main = main;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a LocalBinder; a binder of any other type throws ClassCastException
        // here.
        main.backService = ((LocalBinder) service).getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        main.backService = null;
    }
}
