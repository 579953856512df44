/*
 * Runs the app as a manual check rather than a test of results: it asserts nothing and reports
 * through standard output and the PNG file. AppHost binds BackService before Main starts, then the
 * tab titles and seven home figures are read and the decor view is drawn, all after Main is up.
 */
package com.minefen.flow_manager;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.minefen.flow_manager.Activity.Main;
import com.minefen.flow_manager.Service.BackService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

/**
 * The app's start on this machine, where Robolectric is the Android host: builds the real
 * BackService, registers its binder for bindService, launches Main, prints the tabs and the home
 * page's figures and writes target/screens/main.png. Run with `mvn -q test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        BackService service = AppHost.bindBackService();
        Main main = AppHost.startMain();

        ActionBar actionBar = main.getSupportActionBar();
        for (int i = 0; i < actionBar.getTabCount(); i++) {
            System.out.println("tab " + i + ": " + actionBar.getTabAt(i).getText());
        }
        String[] figures = {"home_flow_total_state", "home_flow_3g_state", "home_flow_wifi_state",
                "home_flow_today_total_state", "home_flow_today_3g_state", "home_flow_today_wifi_state",
                "home_waring_seekbar_detail"};
        for (String name : figures) {
            // Ids are looked up by name on R.id, so a renamed view fails the run with
            // NoSuchFieldException.
            TextView text = (TextView) main.findViewById(R.id.class.getField(name).getInt(null));
            // Figures like 2.0 and MB sit on two lines; the newline becomes a space so each prints
            // on one.
            System.out.println(name + ": " + text.getText().toString().replace('\n', ' '));
        }

        View decor = main.getWindow().getDecorView();
        // 720 by 1280 pixels is the configured 360 by 640 dp at xhdpi's density of 2.
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File screens = new File("target/screens");
        screens.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(screens, "main.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screens/main.png");

        // Clears BackService's private serviceReady flag by reflection, so the field must keep
        // that name and boolean type or this throws.
        Field ready = BackService.class.getDeclaredField("serviceReady");
        ready.setAccessible(true);
        ready.setBoolean(service, false);
    }
}
