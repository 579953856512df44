/*
 * Shows a text asset as the about screen: onCreate opens the file named by the about_info_path
 * string resource, reads it line by line into one string and sets it on the about_info TextView.
 * It then replaces the action bar's title and home icon with an inflated custom button whose
 * clicks go to an AboutMailListener.
 */
package com.minefen.flow_manager.Activity;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.minefen.flow_manager.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AboutInfo extends SherlockFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.active_about_info);

        InputStream instr = null;

        try {
            instr = getAssets().open(getString(R.string.about_info_path), AssetManager.ACCESS_BUFFER);
        } catch (IOException e) {
            e.printStackTrace();
        }

        StringBuffer stringBuffer = new StringBuffer();
        InputStreamReader inputStreamReader = new InputStreamReader(instr);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

        try {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // readLine strips line terminators, so each line gets the system separator back;
                // the last line also ends with one.
                stringBuffer.append(line).append(System.getProperty("line.separator"));
            }
            bufferedReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        ((TextView)findViewById(R.id.about_info)).setText(stringBuffer.toString());

        // Inflated with no parent, so the layout params are set by hand on the next line.
        View customButton = getLayoutInflater().inflate(R.layout.custom_button, null);
        customButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        customButton.setOnClickListener(new AboutMailListener(AboutInfo.this));

        // Title and home icon are hidden so only the custom view shows in the action bar.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(customButton);

    }

}
