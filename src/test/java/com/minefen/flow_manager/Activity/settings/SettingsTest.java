/*
 * Robolectric test of how Settings.setDateDate turns a chosen day of month into the next billing
 * cycle date, stored as separate year, month and day settings. The expected date is computed from
 * today's calendar, because the clock cannot be set in this test.
 */
package com.minefen.flow_manager.Activity.settings;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A day not yet reached this month stays this month, a reached one moves to next month
     * (December to January of the next year), and the day is clamped to 28 in February and to 30
     * in 30-day months. The clock cannot be set here, so the expected cycle comes from today.
     */
    private void assertCycle(int day) {
        // Clears the stored preferences so that each call starts from the defaults.
        app.getSharedPreferences("com.minefen.flow_manager", 0).edit().clear().commit();
        new Settings(app).setDateDate(day);

        Calendar cycle = Calendar.getInstance();
        boolean reached = day <= cycle.get(Calendar.DATE);
        // Moving to day 1 before adding a month avoids rollover: 31 January plus one month would
        // otherwise not land on day 1 of February, and getActualMaximum must then describe the
        // target month.
        cycle.set(Calendar.DATE, 1);
        if (reached) {
            cycle.add(Calendar.MONTH, 1);
        }
        // Calendar months are zero-based, so 1 is added to match the stored month.
        int month = cycle.get(Calendar.MONTH) + 1;
        // February is clamped to 28 even in a leap year, so day 31 in a February cycle is expected
        // as 28.
        int lastDay = month == 2 ? 28 : cycle.getActualMaximum(Calendar.DATE);

        HashMap saved = new Settings(app).getSettings();
        assertEquals("year for day " + day, cycle.get(Calendar.YEAR), saved.get(SettingKey.DATE_YEAR));
        assertEquals("month for day " + day, month, saved.get(SettingKey.DATE_MONTH));
        assertEquals("day for day " + day, Math.min(day, lastDay), saved.get(SettingKey.DATE_DATE));
    }

    @Test
    public void cycleDateStaysOrMovesToNextMonthAndIsClamped() {
        // For example, if today is the 15th, then 15 and 16 give next month and this month, 31
        // gives next month clamped to its length, and 1 gives next month. On the 31st, today + 1
        // is capped back to 31.
        int today = Calendar.getInstance().get(Calendar.DATE);
        assertCycle(today);
        assertCycle(Math.min(today + 1, 31));
        assertCycle(31);
        assertCycle(1);
    }
}
