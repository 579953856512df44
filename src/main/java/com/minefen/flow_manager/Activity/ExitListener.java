/*
 * Handles a dialog click the same way for every button: calls prepareExit on the held Set object,
 * then finish, in that order.
 */
package com.minefen.flow_manager.Activity;

import android.content.DialogInterface;

class ExitListener implements DialogInterface.OnClickListener {

    final Set setActivity;

    ExitListener(Set activity) {
        setActivity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int button) {
        setActivity.prepareExit();
        setActivity.finish();
    }
}
