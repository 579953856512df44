/*
 * On each broadcast it receives, starts BackService, shows a short centered toast joining the app
 * name with the reboot text, and posts a status-bar notification that opens Main when tapped.
 */
package com.minefen.flow_manager.Broadcast;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.widget.Toast;

import com.minefen.flow_manager.Activity.Main;
import com.minefen.flow_manager.R;
import com.minefen.flow_manager.Service.BackService;

/**
 * 开机自动运行
 *
 */
public class BootStartRun extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Intent i = new Intent(context, BackService.class);
        context.startService(i);

        Toast toast = Toast.makeText(context,
                context.getString(R.string.app_name) + context.getString(R.string.reboot_toast), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

        String title = context.getString(R.string.app_name);
        String text = context.getString(R.string.reboot_toast);
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // 点击状态栏的图标出现的提示信息设置
        PendingIntent pending = PendingIntent.getActivity(context, 0,
                new Intent(context, Main.class), 0);
        Notification notify1 = new Notification(R.drawable.ic_home, title,
                System.currentTimeMillis());
        // FLAG_AUTO_CANCEL clears the notification once the user taps it.
        notify1.flags = Notification.FLAG_AUTO_CANCEL;

        notify1.setLatestEventInfo(context, title, text, pending);
        // Posting with the fixed id 0 replaces any earlier notification from this app with that id
        // instead of adding another.
        manager.notify(0, notify1);
    }
}
