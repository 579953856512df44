/*
 * Wraps one private SharedPreferences file holding the app's preferences, the last seen version
 * code and a first-use flag. Construction reads the stored version and flag and, only when the
 * context is Main, opens NewVerInfo for a changed version code and shows a help dialog on first
 * use. getSettings returns all values as a map keyed by SettingKey with defaults filled in, and
 * saveSettings writes such a map back through typed helpers. Saving the cycle day also derives and
 * stores the year and month that cycle starts in.
 */
package com.minefen.flow_manager.Activity.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;

import com.minefen.flow_manager.Activity.Main;
import com.minefen.flow_manager.Activity.NewVerInfo;
import com.minefen.flow_manager.R;

import java.util.Calendar;
import java.util.HashMap;

public class Settings {

    /**
     * Also read by HelpDialogListener to start Set; the instanceof Main checks on it decide
     * whether the version notice and help dialog appear.
     */
    Context context;
    private String versionKey = "flowManagerVersion";
    String firstUseKey = "FIRST_USE";
    private String prefsName = "com.minefen.flow_manager";
    private int currentVersion;
    /**
     * Boxed flag read from preferences in loadSettings and cleared by HelpDialogListener once the
     * help dialog's button is pressed.
     */
    Boolean firstUse;
    private String remoteModeKey = "SET_REMOTE_MODE";
    private String remoteRateKey = "SET_REMOTE_REFRESH_RATE";
    private String detectFlowKey = "SET_DETECT_FLOW";
    private String bfFlowKey = "SET_BF_Flow_Key";
    private String ovFlowKey = "SET_OV_FLOW_Key";
    private String dateYearKey = "SET_DATE_YEAR";
    private String dateMonthKey = "SET_DATE_MONTH";
    private String dateDateKey = "SET_DATE_DATE";
    private String soundKey = "SET_SOUND_KEY";
    private String vibratorKey = "SET_VIBRATOR_KEY";
    private String relxMemoSwitchKey = "SET_RELX_MEMO_SWITCH";
    private String relxMemoTimeKey = "SET_RELX_MEMO_TIME";
    private String relxMemoFilterKey = "SET_RELX_MEMO_FILTER";
    private String relxMemoNotiKey = "SET_RELX_MEMO_NOTI";

    /**
     * Maps Calendar.MONTH, which counts from 0, to months 1 to 12: index 0 gives 1 and index 11
     * gives 12.
     */
    private final int[] monthNumbers = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};

    public Settings(Context context) {
        this.context = context;
        // 读取文件
        SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        loadSettings(settings);

    }

    private void loadSettings(SharedPreferences settings) {
        currentVersion = getVersionCode();
        // 初次使用
        firstUse = settings.getBoolean(firstUseKey, true);

        // **************************新版提示************************************

        int savedVersion = settings.getInt(versionKey, 0);
        // A fresh install reads savedVersion as 0, so the notice opens then too unless the version
        // lookup also returned 0; other contexts leave the stored version unchanged so Main can
        // still show it.
        if (savedVersion != currentVersion && context instanceof Main) {
            Intent intent = new Intent(context, NewVerInfo.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
            saveInt(versionKey, currentVersion); // after showing first time
        }

        // *********************** 档第一次使用显示 Help 信息*********************************
        if (firstUse && context instanceof Main) {
            // Shown on each construction from Main until HelpDialogListener saves firstUse as
            // false.
            showHelpDialog();
        }
    }

    /**
     * Writes one int with a synchronous commit; for the cycle-day key it also stores the derived
     * year and month, and may lower or raise the day to fit that month.
     */
    private void saveInt(String key, int value) {
        SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        int newDate = value;
        int newMonth;
        int newYear;
        if (key.equals(dateDateKey)) {
            Calendar calendar = Calendar.getInstance();
            newYear = calendar.get(Calendar.YEAR);
            newMonth = monthNumbers[calendar.get(Calendar.MONTH)];
            // 以下为修正流量生效日期使用
            if (newDate <= calendar.get(Calendar.DATE)) { // 流量生效为下月
                newMonth++;
                // Month 13 wraps to January of the following year, so a cycle computed in December
                // moves the stored year forward by one.
                if (newMonth > 12) {
                    newMonth = 1;
                    newYear++;
                }
            }
            // 设置为一个小月
            if (newMonth == 2 && newDate > 28) { // 2月
                newDate = 28;
            }
            if ((newMonth == 4 && newDate > 30) || (newMonth == 6 && newDate > 30)
                    || (newMonth == 9 && newDate > 30) || (newMonth == 11 && newDate > 30)) {
                newDate = 30; // 小月限制
            }
            // 设置为一个大月时修正多设置的一天
            int currentMonth = monthNumbers[calendar.get(Calendar.MONTH)];
            // When the cycle month is not the current month and the stored day is passed in again,
            // as at a cycle reset, a stored 28 in February or a stored 30 in a 30-day month is read
            // as a clamped 31 and saved as 31. A day the user chose is kept. A missing key reads
            // as 1.
            if (currentMonth != newMonth && value == settings.getInt(key, 1)) {
                // Example: on February 28 with 28 stored and passed again, the cycle moves to
                // month 3 and 31 is written instead of 28.
                int savedDate = settings.getInt(key, 1);
                if (currentMonth == 2 && savedDate == 28) {
                    newDate = 31;
                }
                if ((currentMonth == 4 && savedDate == 30) || (currentMonth == 6 && savedDate == 30) || (currentMonth == 9 && savedDate == 30)
                        || (currentMonth == 11 && savedDate == 30)) {
                    newDate = 31;
                }
            }

            // 给月份和年份赋值
            editor.putInt(dateYearKey, newYear);
            // Year and month are written only alongside the cycle day; saving any other key leaves
            // them as they were.
            editor.putInt(dateMonthKey, newMonth);
        }
        editor.putInt(key, newDate);
        // commit writes to disk before returning, unlike apply.
        editor.commit();
    }

    private void saveString(String key, String value) {
        SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.commit();
    }

    void saveBoolean(String key, boolean value) {
        SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Returns the installed package's versionCode, or 0 when the package lookup throws
     * NameNotFoundException.
     */
    private int getVersionCode() {
        int version = 0;
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * 帮助信息
     */
    private void showHelpDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Not cancelable, so the dialog closes only through its button, which runs
        // HelpDialogListener and records that help was seen.
        builder.setCancelable(false);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.main_help, null);
        builder.setView(layout);
        HelpDialogListener listener = new HelpDialogListener(this);
        builder.setNegativeButton(context.getString(R.string.universal_ok), listener);
        builder.show();
    }

    /**
     * Builds a new map on each call from current preferences; missing keys get defaults, and
     * missing date keys default to today's year, month and day.
     */
    public HashMap getSettings() {
        SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        HashMap result = new HashMap(14);
        Calendar calendar = Calendar.getInstance();

        result.put(SettingKey.REMOTE_MODE, settings.getBoolean(remoteModeKey, false));
        result.put(SettingKey.REMOTE_RATE, settings.getInt(remoteRateKey, 6));
        result.put(SettingKey.DETECT_FLOW, settings.getBoolean(detectFlowKey, true));
        // Limits are stored as megabyte counts and returned as Long byte counts: the default 450
        // becomes 450 * 1048576 = 471859200 bytes, while saveSettings expects Integer megabytes
        // back.
        result.put(SettingKey.BF_FLOW, settings.getInt(bfFlowKey, 450) * 1048576L);
        result.put(SettingKey.OV_FLOW, settings.getInt(ovFlowKey, 500) * 1048576L);
        result.put(SettingKey.DATE_YEAR, settings.getInt(dateYearKey, calendar.get(Calendar.YEAR)));
        result.put(SettingKey.DATE_MONTH, settings.getInt(dateMonthKey, monthNumbers[calendar.get(Calendar.MONTH)]));
        result.put(SettingKey.DATE_DATE, settings.getInt(dateDateKey, calendar.get(Calendar.DATE)));
        result.put(SettingKey.SOUND, settings.getBoolean(soundKey, true));
        result.put(SettingKey.VIBRATOR, settings.getBoolean(vibratorKey, true));
        result.put(SettingKey.RELX_MEMO_SWITCH, settings.getBoolean(relxMemoSwitchKey, false));
        result.put(SettingKey.RELX_MEMO_TIME, settings.getInt(relxMemoTimeKey, 10));
        result.put(SettingKey.RELX_MEMO_FILTER, settings.getString(relxMemoFilterKey, "com.minefen.flow_manager "));
        result.put(SettingKey.RELX_MEMO_NOTI, settings.getBoolean(relxMemoNotiKey, false));

        return result;
    }

    /**
     * Saves only the cycle day, through the same year and month derivation that saveSettings uses.
     */
    public void setDateDate(int date) {
        saveInt(dateDateKey, date);
    }

    /**
     * Expects every SettingKey except DATE_YEAR and DATE_MONTH, each with the Boolean, Integer or
     * String type its line casts to; a missing Boolean or Integer entry throws
     * NullPointerException and a wrong type throws ClassCastException.
     */
    public void saveSettings(HashMap settings) {
        saveBoolean(remoteModeKey, ((Boolean) settings.get(SettingKey.REMOTE_MODE)).booleanValue());
        saveInt(remoteRateKey, ((Integer) settings.get(SettingKey.REMOTE_RATE)).intValue());
        saveBoolean(detectFlowKey, ((Boolean) settings.get(SettingKey.DETECT_FLOW)).booleanValue());
        saveInt(bfFlowKey, ((Integer) settings.get(SettingKey.BF_FLOW)).intValue());
        saveInt(ovFlowKey, ((Integer) settings.get(SettingKey.OV_FLOW)).intValue());
        // 存在年和月份需要计算,上面已经处理
        saveInt(dateDateKey, ((Integer) settings.get(SettingKey.DATE_DATE)).intValue());
        saveBoolean(soundKey, ((Boolean) settings.get(SettingKey.SOUND)).booleanValue());
        saveBoolean(vibratorKey, ((Boolean) settings.get(SettingKey.VIBRATOR)).booleanValue());
        saveBoolean(relxMemoSwitchKey, ((Boolean) settings.get(SettingKey.RELX_MEMO_SWITCH)).booleanValue());
        saveInt(relxMemoTimeKey, ((Integer) settings.get(SettingKey.RELX_MEMO_TIME)).intValue());
        saveString(relxMemoFilterKey, (String) settings.get(SettingKey.RELX_MEMO_FILTER));
        saveBoolean(relxMemoNotiKey, ((Boolean) settings.get(SettingKey.RELX_MEMO_NOTI)).booleanValue());
    }
}
