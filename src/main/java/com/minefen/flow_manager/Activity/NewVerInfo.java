/*
 * Shows the update-notes text asset named by the update_info_path string resource, without a title
 * bar: onCreate reads the file line by line, ending each line with the system separator, and sets
 * the joined text on the new_ver_info TextView.
 */
package com.minefen.flow_manager.Activity;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.minefen.flow_manager.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class NewVerInfo extends SherlockFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Window features must be requested before setContentView on the following line.
        this.requestWindowFeature((long) Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.active_new_ver_info);
        
        InputStream instr = null;

        try {
            // ACCESS_BUFFER asks the asset manager to load the file into memory for fast reads.
            instr = getAssets().open(getString(R.string.update_info_path), AssetManager.ACCESS_BUFFER);
        } catch (IOException e) {
            e.printStackTrace();
        }

        StringBuffer stringBuffer = new StringBuffer();
        InputStreamReader inputStreamReader = new InputStreamReader(instr);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

        try {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuffer.append(line).append(System.getProperty("line.separator"));
            }
            bufferedReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        ((TextView)findViewById(R.id.new_ver_info)).setText(stringBuffer.toString());
    }

}
