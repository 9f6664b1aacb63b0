/*
 * Holds the live state of one upload or download: direction, status code, byte counts, speed, the
 * local file or URI, and the HTTP connections in use. Worker threads write the volatile fields
 * while UI code reads them through the small helpers that turn them into display text. finished
 * and percent first copy the fields they need into locals, so one call works from a single reading
 * even while a worker keeps writing.
 */
package com.mivator.pan;

import android.net.Uri;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 一条传输任务（上传或下载）。字段由 TransferManager、TransferService、Api 和 DownloadEngine
 * 直接读写；工作线程写的字段是 volatile。
 */
public class TransferTask {
    public final long id;
    public int dir;                      // 1=上传 2=下载
    public String name;
    public volatile int status;          // 0 排队 1 进行中 2 完成 3 失败 4 取消
    public volatile long done;
    public volatile long total;
    public volatile long speed;          // 字节/秒
    public volatile int threads;
    public volatile String error = "";   // 不为 null
    public volatile File file;
    public volatile long remoteId;
    public volatile long fileId;
    public long createdAt;
    public volatile boolean vip;
    public volatile boolean forceUpdate;
    public boolean apk;
    public boolean aiHandled;
    public volatile boolean historyLogged;
    public boolean fromHistory;
    public boolean installStarted;
    public Uri uri;
    public String action;
    public String url;
    public String[] uploadKv;
    public volatile boolean canceled;
    public volatile HttpURLConnection conn;
    // 并发分片/分段的连接，遍历时需 synchronized(conns)
    public final List<HttpURLConnection> conns = Collections.synchronizedList(new ArrayList<HttpURLConnection>());

    public TransferTask(long id, int dir, String name) {
        this.id = id;
        this.dir = dir;
        this.name = name;
        this.createdAt = System.currentTimeMillis();
    }

    /** 完成、失败或取消。 */
    public boolean finished() {
        int s = status;
        return s == 2 || s == 3 || s == 4;
    }

    /** 进度百分比，总大小未知时返回 -1。 */
    public int percent() {
        long t = total, d = done;
        if (t <= 0) return -1;
        // The product is taken in long before dividing. For example, done 512 and total 2048 gives
        // 51200 / 2048 = 25. Clamping keeps the result in 0..100 when done is negative or
        // overshoots total.
        long p = d * 100L / t;
        if (p < 0) p = 0;
        if (p > 100) p = 100;
        return (int) p;
    }

    /** 状态文字。 */
    public String statusText() {
        switch (status) {
            case 0: return "排队中";
            case 1: {
                int p = percent();
                String sp = Formats.speed(speed);
                // With an unknown total (percent is -1), the direction word is shown instead of a
                // percentage. The speed is appended only when Formats.speed returns non-empty
                // text.
                String head = p < 0 ? (dir == 1 ? "上传中" : "下载中") : p + "%";
                return sp.length() > 0 ? head + " · " + sp : head;
            }
            case 2: return "已完成";
            case 3: return "失败";
            case 4: return "已取消";
            default: return "";
        }
    }

    /** 传输方式标签。 */
    public String modeLabel() {
        if (dir == 1) return vip ? "VIP极速上传" : "普通上传";
        // forceUpdate only matters for downloads, because uploads have already returned above.
        if (forceUpdate) return "强制更新";
        return vip ? "VIP极速下载" : "普通下载";
    }

    /** 显示用标题，名字为空时给默认值。 */
    public String title() {
        // A name of only whitespace counts as empty and gets the direction-based default.
        if (name != null && name.trim().length() > 0) return name;
        return dir == 1 ? "上传文件" : "下载文件";
    }
}
