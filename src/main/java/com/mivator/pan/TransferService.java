/*
 * Runs uploads and downloads in a foreground service in the same process as TransferManager.
 * Static start methods put the task id in an Intent, onStartCommand looks up the TransferTask, and
 * a job runs it on a single upload thread or a two-thread download pool. Jobs and the progress
 * callback write done, total, speed and other fields straight onto the shared task. They report
 * through package-scoped broadcasts with status 1 running, 2 done, 3 failed or 4 canceled. The
 * pending count, changed only on the main thread, decides whether the notification is refreshed or
 * the service stops.
 */
package com.mivator.pan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.json.JSONObject;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 前台传输服务（同进程）。任务对象从 TransferManager 按 id 取出，Api/DownloadEngine 直接改它；
 * 状态通过广播 com.mivator.pan.TRANSFER_UPDATE 回给 TransferManager。
 * 上传单线排队，下载最多两个同时进行。
 */
public class TransferService extends Service {
    public static final String ACTION_UPDATE = "com.mivator.pan.TRANSFER_UPDATE";
    private static final String CHANNEL = "transfer";
    private static final int NOTIFY_ID = 3101;
    /**
     * The minimum gap between running-progress broadcasts from one Progress object.
     */
    private static final long THROTTLE_MS = 300;
    /**
     * 8 MiB; a non-member upload larger than this goes through the chunked path.
     */
    private static final long CHUNK = 8L * 1024 * 1024;

    /**
     * Uploads run one at a time in submission order; downloads run up to two at once.
     */
    private final ExecutorService upPool = Executors.newSingleThreadExecutor();
    private final ExecutorService downPool = Executors.newFixedThreadPool(2);
    private final Handler main = new Handler(Looper.getMainLooper());
    private int pending;        // 仅主线程读写
    /**
     * Passed to stopSelf, so a stop takes effect only if no newer start has arrived.
     */
    private int lastStartId;
    private boolean upActive;   // 最近一次启动的方向，用于通知图标

    public static boolean startUpload(Context ctx, TransferTask t) { return start(ctx, t, "up"); }

    public static boolean startDownload(Context ctx, TransferTask t) { return start(ctx, t, "down"); }

    private static boolean start(Context ctx, TransferTask t, String action) {
        if (ctx == null || t == null) return false;
        // Only the id travels in the Intent; the service fetches the same in-memory task from
        // TransferManager.
        Intent i = new Intent(ctx, TransferService.class).setAction(action).putExtra("id", t.id);
        try {
            // From API 26 a foreground start is used, and onStartCommand answers it by calling
            // startForeground.
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i);
            else ctx.startService(i);
            return true;
        } catch (Throwable e) {
            // 后台不允许启动前台服务时退一步试普通启动
            try { return ctx.startService(i) != null; } catch (Throwable ignored) { return false; }
        }
    }

    /** 取消：断开连接并广播已取消。TransferManager 已经置好 canceled/status。 */
    public static void cancel(Context ctx, long id) {
        // Sets the flag that jobs check, closes the live connections so blocked network calls
        // fail, and broadcasts status 4; an unknown id is ignored.
        TransferTask t = TransferManager.get().byId(id);
        if (t == null) return;
        t.canceled = true;
        disconnectAll(t);
        if (ctx != null) send(ctx, t, 4);
    }

    private static void disconnectAll(final TransferTask t) {
        final List<HttpURLConnection> list = new ArrayList<HttpURLConnection>();
        // Gathers the main connection and every connection in t.conns, copying the list under its
        // own lock before any disconnect.
        HttpURLConnection c = t.conn;
        if (c != null) list.add(c);
        synchronized (t.conns) { list.addAll(t.conns); }
        if (list.isEmpty()) return;
        // disconnect 可能触网，放到后台线程
        new Thread(new Runnable() { @Override public void run() {
            for (HttpURLConnection x : list) { try { x.disconnect(); } catch (Throwable ignored) {} }
        } }).start();
    }

    /** 发状态广播；取消后不再发“进行中”。 */
    private static void send(Context ctx, TransferTask t, int status) {
        // 锁住任务，保证“进行中”不会排在“已取消”之后发出
        synchronized (t) {
            // Dropping a running update once the task is canceled or finished keeps a late
            // progress broadcast from making a closed task look active again.
            if (status == 1 && (t.canceled || t.finished())) return;
            sendLocked(ctx, t, status);
        }
    }

    private static void sendLocked(Context ctx, TransferTask t, int status) {
        try {
            // setPackage keeps the broadcast inside this app.
            Intent i = new Intent(ACTION_UPDATE).setPackage(ctx.getPackageName());
            i.putExtra("id", t.id);
            i.putExtra("status", status);
            // 进行中不带 done/total/threads：这些由工作线程直接写在同一个任务对象上，接收方照抄迟到广播里的旧值会把它们改回去
            if (status != 1) { i.putExtra("done", t.done); i.putExtra("total", t.total); }
            // Speed is sent only while running; every other state reports 0.
            i.putExtra("speed", status == 1 ? t.speed : 0L);
            if (status != 1) i.putExtra("error", t.error == null ? "" : t.error);
            File f = t.file;
            if (f != null) i.putExtra("file", f.getAbsolutePath());
            // remote_id is added only when positive, so otherwise receivers find no such extra.
            if (t.remoteId > 0) i.putExtra("remote_id", t.remoteId);
            i.putExtra("file_id", t.fileId);
            i.putExtra("vip", t.vip);
            i.putExtra("force_update", t.forceUpdate);
            ctx.sendBroadcast(i);
        } catch (Throwable ignored) {}
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        String action = intent == null ? null : intent.getAction();
        upActive = "up".equals(action);
        // Called before any early return, so every start, including one made with
        // startForegroundService, is followed by startForeground.
        goForeground();
        long id = intent == null ? 0 : intent.getLongExtra("id", 0);
        final TransferTask t = id == 0 ? null : TransferManager.get().byId(id);
        // For an unknown task or action there is nothing to run, but the service may still stop if
        // no work is pending.
        if (t == null || (!"up".equals(action) && !"down".equals(action))) {
            checkStop();
            return START_NOT_STICKY;
        }
        // Counted on the main thread before submission and decremented through the main handler in
        // the job's finally, so checkStop always sees a consistent count.
        pending++;
        final boolean up = "up".equals(action);
        Runnable job = new Runnable() { @Override public void run() {
            try {
                if (up) runUpload(t); else runDownload(t);
            } catch (Throwable e) {
                // An unexpected throw becomes status 3 with the exception's class name, unless the
                // task was canceled, which reports 4.
                if (!t.canceled) { t.error = "传输异常：" + e.getClass().getSimpleName(); send(TransferService.this, t, 3); }
                else send(TransferService.this, t, 4);
            } finally {
                main.post(new Runnable() { @Override public void run() { pending--; checkStop(); } });
            }
        } };
        try {
            (up ? upPool : downPool).execute(job);
        } catch (Throwable e) {
            // If the pool refuses the job, the count is undone and the task is reported as failed.
            pending--;
            t.error = "无法启动传输进程，请重新打开 APP 再试";
            send(this, t, 3);
            checkStop();
        }
        // The system does not recreate the service after the process is killed; only a new start
        // brings it back.
        return START_NOT_STICKY;
    }

    private void runUpload(TransferTask t) {
        // A task canceled while it was queued reports 4 without touching the network.
        if (t.canceled) { send(this, t, 4); return; }
        t.speed = 0;
        send(this, t, 1);
        Progress cb = new Progress(this);
        JSONObject r;
        String action = t.action == null ? "file_upload" : t.action;
        String[] kv = t.uploadKv == null ? new String[0] : t.uploadKv;
        t.threads = 1;   // 只有会员分片上传并发，它会改成自己真正用的路数；其余都是一条连接
        if ("file_upload".equals(action)) {
            int folderId = 0;
            // Scans the key/value pairs for folder_id; a missing or unparsable value leaves 0, and
            // {"name","a","folder_id"," 7 "} gives 7.
            for (int i = 0; i + 1 < kv.length; i += 2) {
                if ("folder_id".equals(kv[i])) { try { folderId = Integer.parseInt(kv[i + 1].trim()); } catch (Exception ignored) {} }
            }
            // 会员走并发分片；普通用户 8 MiB 以内直接 file_upload，更大的顺序分片
            if (t.vip) r = Api.uploadChunkedVip(t.uri, t, cb, folderId);
            else if (t.total > CHUNK) r = Api.uploadChunked(t.uri, t, cb, folderId);
            else r = Api.uploadWithProgress(action, t.uri, t, cb, kv);
        } else {
            r = Api.uploadWithProgress(action, t.uri, t, cb, kv);
        }
        finish(t, r);
    }

    private void runDownload(TransferTask t) {
        if (t.canceled) { send(this, t, 4); return; }
        t.speed = 0;
        send(this, t, 1);
        try {
            // Progress reports flow through Progress, and a returned file replaces t.file.
            File f = Api.downloadToFile(this, t, new Progress(this));
            if (f != null) t.file = f;
            if (t.canceled) { send(this, t, 4); return; }
            // When the size was never known, the file length is used; done is then set to total so
            // the final state reads complete. If total is still 0, done keeps its last value.
            if (t.total <= 0 && f != null) t.total = f.length();
            t.done = t.total > 0 ? t.total : t.done;
            t.error = "";
            send(this, t, 2);
        } catch (Throwable e) {
            if (t.canceled) { send(this, t, 4); return; }
            // DownloadEngine.friendlyMessage turns the exception into the error text that is
            // broadcast.
            t.error = DownloadEngine.friendlyMessage(e);
            send(this, t, 3);
        }
    }

    /** 上传结果 → 状态。 */
    private void finish(TransferTask t, JSONObject r) {
        // Success needs ok to be true and no cancel, so a cancel that raced a successful response
        // is reported as 4.
        if (r != null && r.optBoolean("ok") && !t.canceled) {
            JSONObject d = r.optJSONObject("data");
            if (d != null) {
                // Takes file_id and falls back to id; a value of 0 or less leaves t.fileId
                // unchanged.
                long fid = d.optLong("file_id", 0);
                if (fid <= 0) fid = d.optLong("id", 0);
                if (fid > 0) t.fileId = fid;
            }
            if (t.total > 0) t.done = t.total;
            t.error = "";
            send(this, t, 2);
        } else if (t.canceled || (r != null && r.optBoolean("canceled"))) {
            send(this, t, 4);
        } else {
            String msg = r == null ? "" : r.optString("msg", "");
            // The server's msg is used when present; an empty or absent msg, or a null result,
            // gets a generic network message.
            t.error = msg.length() > 0 ? msg : "上传失败，请检查网络后重试";
            send(this, t, 3);
        }
    }

    /** 进度回调：可能被多个分片线程同时调用；算速度并限流广播。 */
    private static final class Progress implements Api.StreamProgress {
        private final Context ctx;
        private long lastSend, speedAt, speedDone;

        Progress(Context ctx) { this.ctx = ctx; this.speedAt = System.currentTimeMillis(); }

        /**
         * Synchronized because chunk threads may call at once; it serialises the speed window and
         * the throttle timestamp.
         */
        @Override public synchronized void onProgress(TransferTask t, long done, long total) {
            if (t == null || t.canceled) return;
            if (done >= 0) t.done = done;
            if (total > 0) t.total = total;
            long now = System.currentTimeMillis();
            long dt = now - speedAt;
            if (done < speedDone) { speedDone = done; speedAt = now; }          // 重新开始时重置
            else if (dt >= 500) {
                // Speed is measured over a window of at least 500 ms. For 4,000,000 more bytes
                // over 800 ms, sp is 5,000,000 B/s; with a previous speed of 1,000,000 the
                // smoothed value is (1,000,000 + 15,000,000) / 4 = 4,000,000.
                long sp = (done - speedDone) * 1000L / dt;
                t.speed = t.speed <= 0 ? sp : (t.speed + sp * 3) / 4;          // 简单平滑
                speedDone = done; speedAt = now;
            }
            // At most one running broadcast every 300 ms; calls in between still update the task's
            // fields.
            if (now - lastSend < THROTTLE_MS) return;
            lastSend = now;
            send(ctx, t, 1);
        }
    }

    private void checkStop() {
        // While work is pending, the notification count is refreshed instead of stopping.
        if (pending > 0) { updateNotification(); return; }
        try {
            if (Build.VERSION.SDK_INT >= 24) stopForeground(STOP_FOREGROUND_REMOVE);
            else stopForeground(true);
        } catch (Throwable ignored) {}
        // stopSelf with the last start id has no effect if another start has arrived since.
        stopSelf(lastStartId);
    }

    private void goForeground() {
        try {
            Notification n = buildNotification();
            // From API 29 the data-sync type is declared with startForeground; any failure is
            // swallowed.
            if (Build.VERSION.SDK_INT >= 29) startForeground(NOTIFY_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            else startForeground(NOTIFY_ID, n);
        } catch (Throwable ignored) {}
    }

    private void updateNotification() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(NOTIFY_ID, buildNotification());
        } catch (Throwable ignored) {}
    }

    @SuppressWarnings("deprecation")
    private Notification buildNotification() {
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The channel is created once, on first use, with low importance and no badge.
            if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
                NotificationChannel ch = new NotificationChannel(CHANNEL, "文件传输", NotificationManager.IMPORTANCE_LOW);
                ch.setShowBadge(false);
                nm.createNotificationChannel(ch);
            }
            b = new Notification.Builder(this, CHANNEL);
        } else {
            b = new Notification.Builder(this);
        }
        // Shows at least 1, because the first notification is built before pending is incremented.
        int n = Math.max(1, pending);
        b.setSmallIcon(upActive ? android.R.drawable.stat_sys_upload : android.R.drawable.stat_sys_download)
                .setContentTitle("易云储 · 正在传输")
                .setContentText(n + " 个任务进行中，点此查看")
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        try {
            Intent open = new Intent(this, TransferActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // From API 23 the PendingIntent is marked immutable, and FLAG_UPDATE_CURRENT refreshes
            // an existing one.
            int fl = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
            b.setContentIntent(PendingIntent.getActivity(this, 0, open, fl));
        } catch (Throwable ignored) {}
        return b.build();
    }

    @Override public void onDestroy() {
        // shutdown stops the pools from taking new jobs but does not interrupt running or queued
        // ones.
        upPool.shutdown();
        downPool.shutdown();
        super.onDestroy();
    }
}
