package com.obmetro.kl.tools;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.os.Build;

import com.obmetro.kl.R;

/**
 * The ongoing notification that the VPN is running. The service is made a foreground service with it, so the
 * system keeps the VPN up; it goes away when the service is destroyed.
 */
public class NotificationHelper {
    private static final String CHANNEL_ID = "vpn";
    private static final int NOTIFICATION_ID = 1;

    public static void show(Service context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(channel);
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.vpn_running))
                .setOngoing(true);
        Notification notification = builder.build();
        context.startForeground(NOTIFICATION_ID, notification);
    }
}
