/*
 * Robolectric tests for the settings screen, the relx memo filter picker and the two text screens.
 * The settings test follows a full edit: fields, checkboxes and the filter round trip, then a
 * confirmed Back that saves the values, notifies the bound service and returns to Main. The filter
 * test installs packages that share one uid with a running service and checks how the rows start
 * and how their toggles map to the returned filter string. The text screens are compared against
 * their asset files.
 */
package com.minefen.flow_manager.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minefen.flow_manager.Activity.settings.SettingKey;
import com.minefen.flow_manager.Activity.settings.Settings;
import com.minefen.flow_manager.AppHost;
import com.minefen.flow_manager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void back(Activity activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private String asset(String name) throws Exception {
        InputStream in = app.getAssets().open(name);
        // Reads the whole asset as UTF-8, so the comparison covers the complete text.
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void settingsAreSavedHandedToTheServiceAndAnEmptyNumberKeepsItsValue() {
        AppHost.bindBackService();
        // BackService is bound before the activity is built, so the screen's bindService connects
        // and prepareExit can reach the service.
        Set set = Robolectric.buildActivity(Set.class).setup().get();
        // Lets FlowLoader finish and fillControls run before the fields are read.
        AppHost.settle();
        EditText overLimit = (EditText) set.findViewById(R.id.set_ov_flow);
        // The over-limit default is stored in bytes and shown in MB, here 500.
        assertEquals("500", overLimit.getText().toString());

        overLimit.setText("800");
        ((EditText) set.findViewById(R.id.set_bf_flow)).setText("");
        ((CheckBox) set.findViewById(R.id.set_sound)).setChecked(false);
        ((CheckBox) set.findViewById(R.id.set_remote_mode)).setChecked(true);
        set.findViewById(R.id.set_relx_memo_filter).performClick();
        Intent filter = shadowOf(set).getNextStartedActivity();
        // With no stored filter, the default filter string is the app's own package followed by a
        // space.
        assertEquals("com.minefen.flow_manager ", filter.getStringExtra("RELX_FILTER"));
        // Feeds the picker's result back to Set as if RelxMemoFilter had returned it.
        shadowOf(set).receiveResult(filter, Activity.RESULT_OK, new Intent().putExtra("RELX_FILTER", "com.example.a "));

        back(set);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the dialog click before the saved state is checked.
        shadowOf(Looper.getMainLooper()).idle();

        HashMap saved = new Settings(app).getSettings();
        // Values entered in MB are stored in bytes: 800 becomes 800 * 1048576 = 838860800.
        assertEquals(800 * 1048576L, saved.get(SettingKey.OV_FLOW));
        assertEquals(450 * 1048576L, saved.get(SettingKey.BF_FLOW));
        assertEquals(false, saved.get(SettingKey.SOUND));
        assertEquals("com.example.a ", saved.get(SettingKey.RELX_MEMO_FILTER));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(manager).getNotification(79978));
        // Saving ends by starting Main and finishing this screen.
        assertEquals(Main.class.getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());
        assertTrue(set.isFinishing());
    }

    /**
     * Finds the row whose package label equals pkName exactly, and fails the test if no row has
     * it.
     */
    private View row(LinearLayout list, String pkName) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.app_pk_name)).getText().toString().equals(pkName)) {
                return row;
            }
        }
        throw new AssertionError(pkName);
    }

    /** A running service's app has a styled label; com.example and com.example.k begin a filtered name. */
    @Test
    public void filterRowsToggleAndBackReturnsTheChosenPackagesWithTheAppsOwn() {
        // All three packages share uid 10070, the uid of the running service set below, and each
        // gets a styled label.
        for (String name : new String[] {"com.example.keep", "com.example", "com.example.k"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.uid = 10070;
            info.applicationInfo.nonLocalizedLabel = new SpannableString("Keep");
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
        service.uid = 10070;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(service));
        Intent intent = new Intent(app, RelxMemoFilter.class).putExtra("RELX_FILTER", "com.example.keep ");
        // The incoming filter names only com.example.keep, so only that row should start
        // unchecked.
        RelxMemoFilter filter = Robolectric.buildActivity(RelxMemoFilter.class, intent).setup().get();
        LinearLayout all = (LinearLayout) filter.findViewById(R.id.allPacksView);
        View keep = row(all, "com.example.keep");
        View other = row(all, "com.example");
        assertFalse(((CheckBox) keep.findViewById(R.id.app_check)).isChecked());
        // com.example is a prefix of the filtered name but starts checked, so the match is on the
        // whole name.
        assertTrue(((CheckBox) other.findViewById(R.id.app_check)).isChecked());

        keep.performClick();
        // Clicking a row flips it: keep becomes checked and leaves the filter, while com.example
        // becomes unchecked and joins it.
        other.performClick();
        assertTrue(((CheckBox) keep.findViewById(R.id.app_check)).isChecked());
        back(filter);

        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        // The result joins the unchecked packages, each followed by a space, and always includes
        // the app's own package even though it has no row here.
        assertEquals("com.example com.minefen.flow_manager ",
                shadowOf(filter).getResultIntent().getStringExtra("RELX_FILTER"));
    }

    @Test
    public void aboutShowsItsAssetInFullAndMailsWithTheAppName() throws Exception {
        AboutInfo about = Robolectric.buildActivity(AboutInfo.class).setup().get();
        assertEquals(asset("about_info.txt"), ((TextView) about.findViewById(R.id.about_info)).getText().toString());

        // The action bar's custom view is what starts the mail composer.
        about.getSupportActionBar().getCustomView().performClick();
        Intent mail = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("Flow Manager", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void newVersionNotesShowTheirAssetInFull() throws Exception {
        NewVerInfo notes = Robolectric.buildActivity(NewVerInfo.class).setup().get();
        assertEquals(asset("update_info.txt"), ((TextView) notes.findViewById(R.id.new_ver_info)).getText().toString());
    }
}
