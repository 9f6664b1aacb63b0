/*
 * An IntentService that, for a logged-in user with active VIP, scans the device's images and then
 * its videos, newest first, and queues each unrecorded item for upload through TransferManager.
 * Recorded keys live in the "album_done" string set in App.prefs; it is loaded at the start of
 * onHandleIntent and written back after both scans. notifyStarted puts the service in the
 * foreground before scanning. notifyDone posts the result, leaves the foreground and stops the
 * service, and the failed field carries any read error from scan into that result text.
 */
package com.mivator.pan;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.util.HashSet;
import java.util.Set;

/**
 * 会员相册自动备份。
 * ------------------------------------------------------------------
 * 以前台 Service 扫描 MediaStore 中的照片/视频，把尚未备份过的
 * （按 类型|文件名|大小|添加时间 记录）加入上传队列，再发一条系统通知。
 */
public class AlbumBackupService extends IntentService {

    /**
     * Id of the ongoing scan notification; the result uses the next id.
     */
    private static final int NOTIFY_ID = 991;
    private static final String CHANNEL = "vip_album_backup";
    /**
     * Set by scan when a query or read throws, and reset near the start of each run.
     */
    private boolean failed;

    public AlbumBackupService() { super("AlbumBackupService"); }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Returns before any notification is built, so nothing is shown when the user is not
        // logged in or not VIP.
        if (!App.isLogin() || !App.isVipActive()) return;
        notifyStarted();
        failed = false;
        SharedPreferences sp = App.prefs();
        // Copied into a new HashSet because the set returned by getStringSet must not be modified;
        // this copy is what gets saved back.
        Set<String> done = new HashSet<>(sp.getStringSet("album_done",
                new HashSet<String>()));
        int total = 0;
        total += scan(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image", done);
        total += scan(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video", done);
        // Keys are saved only after both scans, so if the process dies mid-run the items queued in
        // that run are not recorded and are queued again next time.
        sp.edit().putStringSet("album_done", done).apply();
        notifyDone(total);
    }

    private int scan(Uri uri, String kind, Set<String> done) {
        int enq = 0;
        String[] proj = new String[]{ MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.DATE_ADDED };
        Cursor c = null;
        try {
            c = getContentResolver().query(uri, proj, null, null,
                    MediaStore.MediaColumns.DATE_ADDED + " DESC");
            if (c == null) return 0;
            int ii = c.getColumnIndex(MediaStore.MediaColumns._ID);
            int ni = c.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
            int si = c.getColumnIndex(MediaStore.MediaColumns.SIZE);
            int di = c.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED);
            int guard = 0;
            // guard grows only when an item is queued, so each kind queues at most 150 items per
            // run, while recorded or invalid rows are skipped without counting.
            while (c.moveToNext() && guard < 150) {
                long id = c.getLong(ii);
                String name = c.getString(ni);
                long size = c.getLong(si);
                long date = c.getLong(di);
                if (name == null || name.length() == 0 || size <= 0) continue;
                // Identifies a file by kind, name, size and date added rather than by its
                // MediaStore id, for example "image|a.jpg|2048|1000".
                String key = kind + "|" + name + "|" + size + "|" + date;
                if (done.contains(key)) continue;
                Uri item = ContentUris.withAppendedId(uri, id);
                TransferManager.get().upload(this, item, 0);
                // Recorded only after upload() returned, so an item whose enqueue throws stays
                // unrecorded and the scan of that kind ends there.
                done.add(key);
                enq++; guard++;
            }
        } catch (Exception e) {
            // A failed read (e.g. no media permission) is reported by notifyDone when nothing was
            // queued, not taken as "no new photos".
            failed = true;
        } finally {
            if (c != null) c.close();
        }
        return enq;
    }

    private void notifyStarted() {
        try {
            NotificationManager mgr = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification channels and the channel-id Builder exist only from API 26, hence the
            // version branches here and in notifyDone.
            if (Build.VERSION.SDK_INT >= 26) {
                mgr.createNotificationChannel(new NotificationChannel(
                        CHANNEL, "相册备份", NotificationManager.IMPORTANCE_LOW));
            }
            PendingIntent pi = PendingIntent.getActivity(this, 0,
                    new Intent(this, VipActivity.class),
                    Build.VERSION.SDK_INT >= 23
                            ? PendingIntent.FLAG_IMMUTABLE : 0);
            Notification.Builder b = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(this, CHANNEL)
                    : new Notification.Builder(this);
            b.setSmallIcon(R.drawable.ic_mod_vip)
             .setContentTitle("易云储相册备份")
             .setContentText("正在扫描新照片和视频…")
             .setContentIntent(pi)
             .setOngoing(true);
            // The scan runs as a foreground service under NOTIFY_ID. The result goes to NOTIFY_ID + 1,
            // so it stays visible after stopForeground(true) removes the ongoing notification.
            startForeground(NOTIFY_ID, b.build());
        } catch (Exception ignored) {}
    }

    private void notifyDone(int total) {
        try {
            NotificationManager mgr = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder b = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(this, CHANNEL)
                    : new Notification.Builder(this);
            b.setSmallIcon(R.drawable.ic_mod_vip)
             .setContentTitle("相册备份")
             .setContentText(total > 0
                     ? "已加入 " + total + " 个文件到上传队列"
                     : failed ? "相册读取失败，请检查照片和视频权限" : "没有发现新照片")
             .setAutoCancel(true);
            mgr.notify(NOTIFY_ID + 1, b.build());
        } catch (Exception ignored) {}
        // Runs even if posting the result threw, so once notifyDone is reached the service leaves
        // the foreground and stops.
        stopForeground(true);
        stopSelf();
    }
}
