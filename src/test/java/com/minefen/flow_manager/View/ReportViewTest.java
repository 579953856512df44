/*
 * Tests the draw threads of DayReportView and MonthReportView: a surface whose holder gives no
 * canvas must end the thread, and a live DrawnHolder must receive frames. Main's bound service is
 * removed while the report and views start and is restored afterwards. The test then waits for
 * every draw thread to finish before reading the report's readiness and each view's scaleMax.
 */
package com.minefen.flow_manager.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceView;

import com.minefen.flow_manager.Activity.Main;
import com.minefen.flow_manager.AppHost;
import com.minefen.flow_manager.Service.BackService;
import com.minefen.flow_manager.data.TrafficReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReportViewTest {

    /** A live surface: Robolectric's own holder gives no canvas, as a destroyed surface does. */
    private static class DrawnHolder extends ShadowSurfaceView.FakeSurfaceHolder {
        private final Bitmap bitmap = Bitmap.createBitmap(720, 400, Bitmap.Config.ARGB_8888);
        /**
         * Written by the draw threads and polled by the test thread, hence volatile.
         */
        volatile int frames;

        @Override
        public Canvas lockCanvas(Rect dirty) {
            frames++;
            return new Canvas(bitmap);
        }
    }

    /**
     * Finds the view's live draw threads by scanning every thread and comparing each one's view
     * field with the given view.
     */
    private List<Thread> drawThreads(SurfaceView view) {
        List<Thread> threads = new ArrayList<Thread>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof DailyReportThread && ((DailyReportThread) thread).view == view
                    || thread instanceof MonthlyReportThread && ((MonthlyReportThread) thread).view == view) {
                threads.add(thread);
            }
        }
        return threads;
    }

    @Test
    public void drawThreadsEndOnALostSurfaceAndScaleTheDataThatArrivesLate() throws Exception {
        BackService service = AppHost.bindBackService();
        Main main = AppHost.startMain();
        // Today's type 0 row becomes 300 MiB, 300 times 1048576 bytes, the figure both views
        // scale.
        service.getReportDatabase().execSQL("update report_flow_table set traffic_flow = ?, rec_day = ? where traffic_type = 0",
                new Object[] {300 * 1048576L, new SimpleDateFormat("yyyy-MM-dd").format(new Date())});
        Field bound = Main.class.getDeclaredField("backService");
        bound.setAccessible(true);
        // Main has no bound service while the report and views start; the finally block puts it
        // back even when an assertion fails.
        bound.set(main, null);
        TrafficReport report = new TrafficReport(main);
        DayReportView day = new DayReportView(main, report);
        MonthReportView month = new MonthReportView(main, report);
        try {
            // Robolectric's own holder gives no canvas, so this thread should end; each join waits
            // at most two seconds.
            day.surfaceChanged(day.holder, 0, 720, 400);
            for (Thread thread : drawThreads(day)) {
                thread.join(2000);
            }
            assertEquals(0, drawThreads(day).size());

            DrawnHolder dayHolder = new DrawnHolder();
            DrawnHolder monthHolder = new DrawnHolder();
            day.holder = dayHolder;
            month.holder = monthHolder;
            day.reload();
            month.surfaceChanged(monthHolder, 0, 720, 400);
            // Has no timeout: if either view never locks a canvas the test hangs here.
            while (dayHolder.frames == 0 || monthHolder.frames == 0) {
                Thread.sleep(10);
            }
        } finally {
            bound.set(main, service);
        }
        for (Thread thread : drawThreads(day)) {
            thread.join();
        }
        for (Thread thread : drawThreads(month)) {
            thread.join();
        }
        assertTrue(report.isReady());
        assertEquals(4, day.scaleMax);
        assertEquals(4, month.scaleMax);
    }
}
