/*
 * Keeps one process-wide list of upload and download tasks, hands new tasks to TransferService and
 * merges the service's progress broadcasts back into the same task objects. get() creates the
 * single instance lazily, and its constructor registers the broadcast receiver on the application
 * context. Local changes and broadcast updates both reach registered listeners through dispatch,
 * which swallows listener exceptions. Tasks are looked up by an id from a counter, and only
 * clearFinished removes them from the list.
 */
package com.mivator.pan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TransferManager {
    public interface Listener { void onUpdate(TransferTask task); } 
    private static TransferManager inst; 
    private final List<TransferTask> tasks = Collections.synchronizedList(new ArrayList<TransferTask>()); 
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>(); 
    /**
     * nextId pre-increments, so the first task id is 2001.
     */
    private long seq = 2000; 
    public static synchronized TransferManager get() { if (inst == null) inst = new TransferManager(); return inst; }
    /**
     * The receiver field is already set here even though it is declared later, because all
     * instance field initializers run before the constructor body.
     */
    private TransferManager() {
        Context app = App.app();
        if (app != null) {
            try {
                IntentFilter filter = new IntentFilter(TransferService.ACTION_UPDATE);
                // On API 33 and above the receiver is not exported, so only broadcasts from within
                // the app reach it; if registration throws, the error is ignored and tasks get no
                // progress updates.
                if (Build.VERSION.SDK_INT >= 33) app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
                else app.registerReceiver(receiver, filter);
            } catch (Exception ignored) {}
        }
    }
    // Status codes: 0 = queued, 1 = running, 2 = done, 3 = failed, 4 = canceled. Directions: 1 = upload, 2 = download.
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context ctx, Intent intent) {
            // A missing id defaults to 0, which matches no task since ids start above 2000, so the
            // broadcast is dropped; so is one for a task already removed by clearFinished.
            long id = intent.getLongExtra("id", 0);
            TransferTask task = byId(id);
            if (task == null) return;
            int oldStatus = task.status;
            // A missing extra keeps the task's current value, except speed, which falls back to 0.
            task.done = intent.getLongExtra("done", task.done);
            task.total = intent.getLongExtra("total", task.total);
            task.speed = intent.getLongExtra("speed", 0);
            task.threads = intent.getIntExtra("threads", task.threads);
            String err = intent.getStringExtra("error"); if (err != null) task.error = err;
            String file = intent.getStringExtra("file"); if (file != null && !file.isEmpty()) task.file = new File(file);
            task.remoteId = intent.getLongExtra("remote_id", task.remoteId);
            task.fileId = intent.getLongExtra("file_id", task.fileId);
            task.vip = intent.getBooleanExtra("vip", task.vip);
            task.forceUpdate = intent.getBooleanExtra("force_update", task.forceUpdate);
            int status = intent.getIntExtra("status", task.status);
            // Traffic is counted only on the change into done, so a repeated done broadcast is not
            // counted twice; with done 0 and total 5000, 5000 bytes are added.
            if (status == 2 && oldStatus != 2) {
                long trafficBytes = task.done > 0 ? task.done : (task.total > 0 ? task.total : 0);
                App.addTraffic(task.dir, trafficBytes);
            }
            task.status = status;
            // Success clears any error, including one carried by this same broadcast.
            if (status == 2) task.error = "";
            dispatch(task);
            // aiHandled is set before the call, so a later done broadcast for the same upload does
            // not run the organizer again.
            if (task.dir == 1 && status == 2 && !task.aiHandled && task.fileId > 0 && App.aiAutoEnabled()) { task.aiHandled = true; AiOrganizer.onUploadDone(task); }
            if (task.finished()) TransferHistory.logIfNeeded(task);
        }
    };
    /**
     * Returns a copy made under the list lock, so callers can iterate while broadcasts or new
     * tasks change the list.
     */
    public List<TransferTask> tasks() { synchronized (tasks) { return new ArrayList<TransferTask>(tasks); } }
    public int activeCount() { int n=0; synchronized (tasks) { for (TransferTask t : tasks) if (!t.finished()) n++; } return n; }
    public int activeDownloadCount() { int n=0; synchronized (tasks) { for (TransferTask t : tasks) if (!t.finished() && t.dir == 2) n++; } return n; }
    /**
     * Scanning from the end returns the most recently added unfinished task.
     */
    public TransferTask latestActive() { synchronized (tasks) { for (int i = tasks.size()-1; i>=0; i--) { TransferTask t = tasks.get(i); if (!t.finished()) return t; } } return null; }
    public TransferTask byId(long id) { synchronized (tasks) { for (TransferTask t : tasks) if (t.id == id) return t; } return null; }
    /**
     * Duplicates are skipped; the copy-on-write list lets dispatch iterate while listeners are
     * added or removed.
     */
    public void addListener(Listener l) { if (l != null && !listeners.contains(l)) listeners.add(l); }
    public void removeListener(Listener l) { listeners.remove(l); }
    public TransferTask upload(Context ctx, Uri uri, int folderId) { return upload(ctx, uri, "file_upload", "folder_id", String.valueOf(folderId)); }
    public TransferTask upload(Context ctx, Uri uri, String action, String... uploadKv) {
        TransferTask t = new TransferTask(nextId(), 1, Formats.nameOf(ctx, uri));
        t.vip = App.isVipActive(); t.uri = uri; t.action = action; t.uploadKv = uploadKv == null ? new String[0] : uploadKv; t.total = Formats.sizeOf(ctx, uri); t.status = 0;
        long serverLimit = App.serverMaxUpload();
        // Only non-default actions are checked, against the server limit minus 4096 bytes: with a
        // limit of 10485760, a 10483000-byte file exceeds 10481664 and is added as failed without
        // starting the service.
        if (!"file_upload".equals(action) && serverLimit > 0 && t.total > serverLimit - 4096) { t.status = 3; t.error = "服务器单文件上限 " + Formats.human(serverLimit) + "，请压缩或分割后再传"; tasks.add(t); notifyNow(t); return t; }
        // The task is added and announced before the service starts, so listeners see it even when
        // the start fails and it turns to failed.
        tasks.add(t); notifyNow(t); if (!TransferService.startUpload(ctx, t)) { t.status = 3; t.error = "无法启动传输进程，请重新打开 APP 再试"; notifyNow(t); } return t;
    }
    public TransferTask download(Context ctx, String url, String name, boolean install) { return download(ctx, url, name, install, false); }
    /**
     * Threads are the configured count clamped to at least 1, or 1 when another download is
     * active: configured 4 gives 4 alone, 1 alongside another; configured 0 gives 1.
     */
    public TransferTask download(Context ctx, String url, String name, boolean install, boolean forceUpdate) {
        // An unfinished download with the same url and name is returned instead of a duplicate;
        // forceUpdate can be raised on it but never cleared.
        synchronized (tasks) { for (TransferTask old : tasks) if (!old.finished() && old.dir==2 && old.url != null && old.url.equals(url) && old.name != null && old.name.equals(name)) { if (forceUpdate) old.forceUpdate = true; return old; } }
        // A second concurrent download is limited to a single thread
        TransferTask t = new TransferTask(nextId(), 2, name); t.vip = App.isVipActive(); t.url = url; t.apk = install; t.forceUpdate = forceUpdate; int configured=App.transferDownloadThreads(); int parallel=activeDownloadCount()>=1?1:configured; t.threads=Math.max(1,Math.min(configured,parallel)); t.status=0; tasks.add(t); notifyNow(t); if (!TransferService.startDownload(ctx, t)) { t.status = 3; t.error = "无法启动传输进程，请重新打开 APP 再试"; notifyNow(t); } return t;
    }
    public TransferTask retry(Context ctx, long id) {
        // A task already marked as history cannot be retried.
        TransferTask t = byId(id); if (t == null || t.fromHistory) return null;
        // The new task replaces the old one, which is kept only as history: no longer shown, counted as failed or retried again.
        if (t.dir == 1) { if (t.uri == null) return null; String[] kv = t.uploadKv == null ? new String[0] : t.uploadKv; t.fromHistory = true; return upload(ctx, t.uri, t.action, kv); }
        if (t.url == null || t.url.length() == 0) return null; t.fromHistory = true; return download(ctx, t.url, t.name, t.apk, t.forceUpdate);
    }
    /**
     * Iterates a copy because retry adds tasks to the list; the lock is reentrant, as the
     * synchronized list locks on itself.
     */
    public int retryFailed(Context ctx) { int n=0; synchronized (tasks) { for (TransferTask t : new ArrayList<TransferTask>(tasks)) if (t.status == 3 && retry(ctx, t.id) != null) n++; } return n; }
    public int failedCount() { int n=0; synchronized (tasks) { for (TransferTask t : tasks) if (t.status == 3 && !t.fromHistory) n++; } return n; }
    /**
     * A forceUpdate task cannot be canceled and returns false, though listeners are still
     * notified; otherwise the task is marked canceled locally before the service is told.
     */
    public boolean cancel(long id) { TransferTask t = byId(id); if (t == null || t.finished()) return false; if (t.forceUpdate) { notifyNow(t); return false; } t.canceled = true; t.status = 4; notifyNow(t); App app=App.app(); if (app!=null) TransferService.cancel(app,id); return true; }
    /**
     * Removing by descending index keeps the remaining indices valid; listeners then get a null
     * task, meaning the whole list changed.
     */
    public void clearFinished() { synchronized (tasks) { for (int i=tasks.size()-1; i>=0; i--) if (tasks.get(i).finished()) tasks.remove(i); } notifyAllNow(); }
    private void notifyNow(TransferTask task) { dispatch(task); } private void notifyAllNow() { for (Listener l : listeners) l.onUpdate(null); } private void dispatch(TransferTask task) { for (Listener l : listeners) { try { l.onUpdate(task); } catch (Exception ignored) {} } } private long nextId() { synchronized (this) { return ++seq; } }
}
