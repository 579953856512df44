/*
 * Settings screen that loads the stored settings off the UI thread, fills its checkboxes and
 * number fields, and writes them back through Settings after a confirmed Back. FlowLoader's thread
 * calls loadData and stores loadedData, while the fillControls runnable polls for that field on
 * the UI handler. The activity also binds BackService so that prepareExit can hand it the freshly
 * saved settings. The relx memo filter string goes to RelxMemoFilter and comes back through the
 * RELX_FILTER extra.
 */
package com.minefen.flow_manager.Activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockActivity;
import com.minefen.flow_manager.Activity.settings.SettingKey;
import com.minefen.flow_manager.Activity.settings.Settings;
import com.minefen.flow_manager.R;
import com.minefen.flow_manager.Service.BackService;
import com.minefen.flow_manager.Service.LocalBinder;

import java.util.HashMap;

/**
 * Settings screen. The settings are loaded by FlowLoader and shown once loadedData is there; on
 * leaving they are saved, handed to the running BackService and Main is started again.
 */
public class Set extends SherlockActivity implements ServiceConnection {

    /**
     * Written on FlowLoader's thread and read by fillControls on the UI thread; volatile makes the
     * write visible to the polling reads.
     */
    volatile HashMap loadedData;
    /**
     * Not shown in any control: it is taken from the loaded settings, replaced by RelxMemoFilter's
     * result and saved as it stands.
     */
    private String relxMemoFilter;
    /**
     * Null until onServiceConnected runs and again after a disconnect, which is why prepareExit
     * checks it.
     */
    private BackService backService;
    /**
     * Created while the activity is constructed on the UI thread, so everything posted to it runs
     * on the main looper.
     */
    private Handler handler = new Handler();

    /** Runs on FlowLoader's thread. */
    HashMap loadData() {
        return new Settings(this).getSettings();
    }

    /** Fills the controls on the UI thread once FlowLoader has stored loadedData. */
    private final Runnable fillControls = new Runnable() {
        public void run() {
            // Until the loader has stored its map, the runnable re-posts itself every 100 ms;
            // onDestroy removes it so the polling cannot outlive the screen.
            if (loadedData == null) {
                handler.postDelayed(this, 100);
                return;
            }
            // Each flag is unboxed from the map, so a loaded map without one of these keys throws
            // NullPointerException here.
            check(R.id.set_remote_mode).setChecked((Boolean) loadedData.get(SettingKey.REMOTE_MODE));
            check(R.id.set_detect_flow).setChecked((Boolean) loadedData.get(SettingKey.DETECT_FLOW));
            check(R.id.set_sound).setChecked((Boolean) loadedData.get(SettingKey.SOUND));
            check(R.id.set_vibrator).setChecked((Boolean) loadedData.get(SettingKey.VIBRATOR));
            check(R.id.set_relx_memo_switch).setChecked((Boolean) loadedData.get(SettingKey.RELX_MEMO_SWITCH));
            check(R.id.set_relx_memo_noti).setChecked((Boolean) loadedData.get(SettingKey.RELX_MEMO_NOTI));
            number(R.id.set_remote_rate).setText(String.valueOf(loadedValue(SettingKey.REMOTE_RATE)));
            number(R.id.set_bf_flow).setText(String.valueOf(loadedValue(SettingKey.BF_FLOW)));
            number(R.id.set_ov_flow).setText(String.valueOf(loadedValue(SettingKey.OV_FLOW)));
            number(R.id.set_date_date).setText(String.valueOf(loadedValue(SettingKey.DATE_DATE)));
            number(R.id.set_relx_memo_time).setText(String.valueOf(loadedValue(SettingKey.RELX_MEMO_TIME)));
            relxMemoFilter = (String) loadedData.get(SettingKey.RELX_MEMO_FILTER);
        }
    };

    private CheckBox check(int id) {
        return (CheckBox) findViewById(id);
    }

    private EditText number(int id) {
        return (EditText) findViewById(id);
    }

    /** The loaded value as saveSettings takes it: the limits come in bytes and go back in MB. */
    private int loadedValue(SettingKey key) {
        Object value = loadedData.get(key);
        if (value instanceof Long) {
            // Integer division by 1048576 turns bytes into whole MB, e.g. 524288000 bytes gives
            // 500, and any remainder below one MB is dropped.
            return (int) ((Long) value / 1048576L);
        }
        // Values stored as Integer, such as the day of month or the remote rate, are passed
        // through unchanged.
        return (Integer) value;
    }

    /** An empty field keeps the loaded value. */
    private Integer numberValue(int id, SettingKey key) {
        String text = number(id).getText().toString().trim();
        // After trimming, an empty field falls back to the loaded value; for example, a cleared
        // before-limit field saves the loaded 450 MB again. Text that is not an int makes
        // Integer.valueOf throw NumberFormatException.
        return text.length() == 0 ? loadedValue(key) : Integer.valueOf(text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.active_set);

        // The loader is started before the first fill is posted, but fillControls does not depend
        // on that order because it keeps polling until loadedData appears.
        new FlowLoader(this).start();
        handler.post(fillControls);

        // BIND_AUTO_CREATE creates BackService if it is not running; this activity is the
        // connection and receives the binder.
        bindService(new Intent(this, BackService.class), this, Context.BIND_AUTO_CREATE);
    }

    /** Called by the filter button (android:onClick in active_set). */
    public void openFilter(View button) {
        Intent intent = new Intent(this, RelxMemoFilter.class);
        // If the button is pressed before the settings have loaded, relxMemoFilter is still null
        // and is passed on as null.
        intent.putExtra("RELX_FILTER", relxMemoFilter);
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result or a result without data keeps the previous filter string.
        if (resultCode == RESULT_OK && data != null) {
            relxMemoFilter = data.getStringExtra("RELX_FILTER");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back asks whether to save; its confirm button saves and returns to Main.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.set_save_ask);
            builder.setPositiveButton(R.string.universal_ok, new ExitListener(this));
            // With a null listener, Cancel only dismisses the dialog and the screen stays open.
            builder.setNegativeButton(R.string.universal_cancel, null);
            builder.show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Saves the controls' values, hands the saved settings to the running BackService and starts
     * Main again.
     */
    void prepareExit() {
        // The capacity is 14, and twelve entries follow, one per control plus the filter string.
        HashMap values = new HashMap(14);
        values.put(SettingKey.REMOTE_MODE, check(R.id.set_remote_mode).isChecked());
        values.put(SettingKey.REMOTE_RATE, numberValue(R.id.set_remote_rate, SettingKey.REMOTE_RATE));
        values.put(SettingKey.DETECT_FLOW, check(R.id.set_detect_flow).isChecked());
        values.put(SettingKey.BF_FLOW, numberValue(R.id.set_bf_flow, SettingKey.BF_FLOW));
        values.put(SettingKey.OV_FLOW, numberValue(R.id.set_ov_flow, SettingKey.OV_FLOW));
        values.put(SettingKey.DATE_DATE, numberValue(R.id.set_date_date, SettingKey.DATE_DATE));
        values.put(SettingKey.SOUND, check(R.id.set_sound).isChecked());
        values.put(SettingKey.VIBRATOR, check(R.id.set_vibrator).isChecked());
        values.put(SettingKey.RELX_MEMO_SWITCH, check(R.id.set_relx_memo_switch).isChecked());
        values.put(SettingKey.RELX_MEMO_TIME, numberValue(R.id.set_relx_memo_time, SettingKey.RELX_MEMO_TIME));
        values.put(SettingKey.RELX_MEMO_FILTER, relxMemoFilter);
        values.put(SettingKey.RELX_MEMO_NOTI, check(R.id.set_relx_memo_noti).isChecked());

        Settings settings = new Settings(this);
        // Settings are re-read after the save, so the service gets the values in their stored form
        // rather than the MB figures from the fields.
        settings.saveSettings(values);
        // The update is skipped when the service is not bound; only the saved preferences carry
        // the change then.
        if (backService != null) {
            backService.updateSettings(settings.getSettings());
        }

        Intent intent = new Intent(this, Main.class);
        // FLAG_ACTIVITY_CLEAR_TOP reuses a Main already in the task and finishes the activities
        // above it, this screen included.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the fill polling in case loadedData never arrived.
        handler.removeCallbacks(fillControls);
        // Pairs with the bindService call in onCreate.
        unbindService(this);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a LocalBinder; other binder types throw ClassCastException.
        backService = ((LocalBinder) service).getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        backService = null;
    }
}
