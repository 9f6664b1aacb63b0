/*
 * Posts one notification that opens MainActivity when tapped, choosing at run time between the API
 * 26 channel path and the older priority path by SDK_INT. NotificationChannel and the channel
 * methods are reached through reflection, so the code compiles without those symbols; any
 * reflection failure is swallowed and posting carries on. post calls ensureChannel before setting
 * the channel id so the channel exists when the notification is built.
 */
package com.mivator.pan;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/** Reflection-based notification posting so one APK works on old and API-26+ devices. */
public class NoticeAgent {
    /**
     * Shared by ensureChannel and post; both must use the same value for the notification to land
     * in the created channel.
     */
    private static final String CHANNEL_ID = "mivator_notice";

    /**
     * Creating a channel whose id already exists does not add a second one, so calling this on
     * every post is harmless.
     */
    private static void ensureChannel(NotificationManager nm) {
        if (Build.VERSION.SDK_INT < 26) return;
        try {
            Class<?> cls = Class.forName("android.app.NotificationChannel");
            Object ch = cls.getConstructor(String.class, CharSequence.class, int.class)
                    .newInstance(CHANNEL_ID, "易云储通知", NotificationManager.IMPORTANCE_DEFAULT);
            cls.getMethod("setDescription", String.class).invoke(ch, "来自易云储的通知");
            NotificationManager.class.getMethod("createNotificationChannel", cls).invoke(nm, ch);
        } catch (Exception ignored) {}
    }

    public static void post(Context ctx, int id, String title, String body) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // The plain Context constructor works on all levels; on API 26 and up the channel is
        // attached afterwards through reflection.
        Notification.Builder b = new Notification.Builder(ctx);
        if (Build.VERSION.SDK_INT >= 26) {
            ensureChannel(nm);
            try { Notification.Builder.class.getMethod("setChannelId", String.class).invoke(b, CHANNEL_ID); }
            catch (Exception ignored) {}
        } else {
            b.setPriority(Notification.PRIORITY_DEFAULT);
        }
        Intent it = new Intent(ctx, MainActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using id as the request code gives each notification id its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes it when the same id is posted again.
        PendingIntent pi = PendingIntent.getActivity(ctx, id, it,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        b.setSmallIcon(R.drawable.ic_launcher)
         .setContentTitle(title == null || title.length() == 0 ? "易云储" : title)
         .setContentText(body == null || body.length() == 0 ? "点击查看" : body)
         .setAutoCancel(true).setContentIntent(pi);
        // Bodies longer than 40 characters get BigTextStyle so the expanded view shows the whole
        // text instead of one truncated line.
        if (body != null && body.length() > 40) {
            b.setStyle(new Notification.BigTextStyle().bigText(body));
        }
        // A failure while building or posting is dropped without any report.
        try { nm.notify(id, b.build()); } catch (Exception ignored) {}
    }
}
