/*
 * Robolectric tests for Main covering tab and pager syncing, stepping back through tabs, the two
 * menu actions and the first-start notes and help. Each test binds a real BackService before Main
 * starts, because Main waits for that binding. AppHost.startMain settles the loader threads, so
 * each assertion sees a fully loaded screen.
 */
package com.minefen.flow_manager.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;

import com.actionbarsherlock.app.ActionBar;
import com.minefen.flow_manager.AppHost;
import com.minefen.flow_manager.R;
import com.minefen.flow_manager.Service.ReleaseMemo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void bind() {
        // Runs before every test so that bindService in Main gets the service's binder.
        AppHost.bindBackService();
    }

    private Intent nextActivity() {
        // Pops one entry from the application's queue of started activities; null means none are
        // left.
        return shadowOf(app).getNextStartedActivity();
    }

    private void back(Main main) {
        // Calls onKeyDown directly with a fresh key event, whose repeat count is 0.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void tabsAndPagerFollowEachOtherAndBackStepsLeft() {
        Main main = AppHost.startMain();
        ActionBar actionBar = main.getSupportActionBar();
        ViewPager pager = (ViewPager) main.findViewById(R.id.mainViewPager);
        assertEquals(4, actionBar.getTabCount());

        // A tab selection moves the pager, and a pager change moves the tab, in both directions.
        actionBar.selectTab(actionBar.getTabAt(2));
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(3);
        assertEquals(3, actionBar.getSelectedNavigationIndex());

        // Starting from tab 3, each Back moves one tab to the left, so two presses reach tab 1 and
        // two more reach tab 0 without finishing Main.
        back(main);
        back(main);
        assertEquals(1, actionBar.getSelectedNavigationIndex());
        assertEquals(1, pager.getCurrentItem());
        back(main);
        back(main);
        assertEquals(0, actionBar.getSelectedNavigationIndex());
        assertFalse(main.isFinishing());
    }

    @Test
    public void menuFreesMemoryWithTheSavedFilterAndOpensSettings() {
        // The filter saved in preferences is what the memory release service receives, trailing
        // space included.
        app.getSharedPreferences("com.minefen.flow_manager", 0).edit()
                .putString("SET_RELX_MEMO_FILTER", "com.example.keep ").commit();
        Main main = AppHost.startMain();

        shadowOf(main).clickMenuItem(R.id.menu_memo_relx);
        List<Intent> services = shadowOf(app).getAllStartedServices();
        // The last started service is the one the menu item just started.
        Intent memo = services.get(services.size() - 1);
        assertEquals(ReleaseMemo.class.getName(), memo.getComponent().getClassName());
        assertEquals("com.example.keep ", memo.getStringExtra("FILTER_KEY"));
        // The notification flag defaults to true, because no setting for it was stored.
        assertTrue(memo.getBooleanExtra("NOTI_KEY", false));

        // Drains the activities queued by the first start, so the next entry is the one the
        // settings menu item starts.
        while (nextActivity() != null) {
        }
        shadowOf(main).clickMenuItem(R.id.menu_setting);
        assertEquals(Set.class.getName(), nextActivity().getComponent().getClassName());
        // Opening settings also finishes Main.
        assertTrue(main.isFinishing());
    }

    @Test
    public void firstStartShowsNewVersionNotesAndHelpOnceAndHelpOpensSettings() {
        AppHost.startMain();
        // On a first start, Main opens the new version notes and shows the help dialog.
        assertEquals(NewVerInfo.class.getName(), nextActivity().getComponent().getClassName());
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(help.isShowing());

        help.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs the work posted by the button's click before the started
        // activity is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Set.class.getName(), nextActivity().getComponent().getClassName());

        // Cleared so that a dialog from the second start would be the only one seen.
        ShadowAlertDialog.reset();
        AppHost.startMain();
        // The second start, which shares the same application state, opens no notes and shows no
        // help.
        assertNull(nextActivity());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
