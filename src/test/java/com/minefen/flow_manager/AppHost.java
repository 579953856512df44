/*
 * Test helper that stands in for the Android host: it binds a real BackService for bindService
 * calls, launches Main, and drives the main looper while loader threads finish. Tests must call
 * bindBackService before startMain or before building any activity that binds the service.
 */
package com.minefen.flow_manager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.minefen.flow_manager.Activity.Main;
import com.minefen.flow_manager.Service.BackService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The host's part of the start, shared by Start and the tests. */
public final class AppHost {

    private AppHost() {
    }

    /** Builds the real BackService and serves its binder to bindService, as Android would. */
    public static BackService bindBackService() {
        Application app = RuntimeEnvironment.getApplication();
        BackService service = Robolectric.buildService(BackService.class).create().get();
        // Each later bindService for BackService gets this binder, so every connection shares this
        // one service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BackService.class), service.onBind(null));
        return service;
    }

    /** Launches Main; the service must be bound first. */
    public static Main startMain() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        settle();
        return main;
    }

    /** Lets the loader threads finish and runs what they posted to the main looper. */
    public static void settle() {
        // 25 rounds each advance the main looper clock by 100 ms and sleep 40 ms of real time.
        // That comes to 2.5 s of looper time and about 1 s of wall time, enough for FlowLoader and
        // the polling runnables to finish.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

}
