/*
 * Checks how PieAnalysis splits its circle between wifi and mobile, reading the private angle
 * fields by reflection after each updateUsage call.
 */
package com.minefen.flow_manager.View;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PieAnalysisTest {

    private int angle(PieAnalysis pie, String name) throws Exception {
        Field field = PieAnalysis.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(pie);
    }

    @Test
    public void sliceUnderTenDegreesIsWidenedToTen() throws Exception {
        PieAnalysis pie = new PieAnalysis(RuntimeEnvironment.getApplication());
        // 980 of 1000 gives wifi 352.8 degrees and mobile 7.2; mobile is raised to 10 and wifi
        // gets the remaining 350.
        pie.updateUsage(1000, 980, 20);
        assertEquals(350, angle(pie, "wifiAngle"));
        assertEquals(10, angle(pie, "mobileAngle"));

        pie.updateUsage(1000, 20, 980);
        assertEquals(10, angle(pie, "wifiAngle"));
        assertEquals(350, angle(pie, "mobileAngle"));
    }
}
