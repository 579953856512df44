/*
 * Click handler that starts a mail composer whose subject is the app's name, read through the
 * owning AboutInfo activity's resources.
 */
package com.minefen.flow_manager.Activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.minefen.flow_manager.R;

/**
 * Opens the mail composer with the app name as subject.
 */
class AboutMailListener implements View.OnClickListener {

    final AboutInfo aboutInfo;

    AboutMailListener(AboutInfo activity) {
        aboutInfo = activity;
    }

    @Override
    public void onClick(View v) {
        // ACTION_SENDTO with a bare mailto URI is answered only by mail apps, and no recipient is
        // filled in.
        Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, aboutInfo.getString(R.string.app_name));
        aboutInfo.startActivity(mailIntent);
    }
}
