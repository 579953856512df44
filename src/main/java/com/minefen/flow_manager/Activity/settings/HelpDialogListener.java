/*
 * Button handler for the first-use help dialog: opens Set from the Settings context, then clears
 * firstUse and saves it under firstUseKey so Settings stops showing the dialog.
 */
package com.minefen.flow_manager.Activity.settings;

import android.content.DialogInterface;
import android.content.Intent;

import com.minefen.flow_manager.Activity.Set;

class HelpDialogListener implements DialogInterface.OnClickListener {

    final Settings settings;

    HelpDialogListener(Settings settings) {
        this.settings = settings;
    }

    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(settings.context, Set.class);
        settings.context.startActivity(intent);
        settings.firstUse = false;
        settings.saveBoolean(settings.firstUseKey, settings.firstUse);
    }
}
