/*
 * Keeps crash and error reports as timestamped .log files in a crash_logs folder under the app's
 * files directory, then posts them to the server's crash-report endpoint and deletes each one the
 * server accepts with a 2xx status. install hooks the default uncaught-exception handler so that a
 * fatal exception is written by save and pushed once through uploadSync before the previous
 * handler runs, while logError writes errors the app caught into the same folder. files collects
 * the non-empty .log files plus a legacy crash.txt, newest first, and pendingCount and
 * flushPending both work from that list. uploadSync depends on the layout that save and logError
 * write: header lines, a blank line, then the stack trace.
 */
package com.mivator.pan;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 崩溃/错误日志：先落本机目录，每次异常一个时间戳日志，再上传到服务器；兼容旧的 crash.txt。
 */
public final class CrashLogs {
    private static final String DIR = "crash_logs";
    /**
     * Set on the first install so that a repeated call does not capture this handler as its own
     * previous handler and chain it onto itself.
     */
    private static volatile boolean installed = false;

    private CrashLogs() {}

    /** 安装全局未捕获异常处理：保存日志并尝试同步上传，再交给原处理器。 */
    public static void install(Context context) {
        if (installed) return;
        installed = true;
        final Context app = context.getApplicationContext();
        // The previous handler is captured before it is replaced, so the system's own handling
        // still runs after the log is written.
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override public void uncaughtException(Thread t, Throwable e) {
                // Catching Throwable here means a failure while saving or uploading can never stop
                // the previous handler below from running.
                try {
                    File f = save(app, t, e);
                    // 进程即将结束；同步尝试一次上传，失败也不阻塞系统默认处理。
                    if (f != null) uploadSync(app, f);
                } catch (Throwable ignored) {}
                // When there was no previous handler, the thread just ends once the log has been
                // written.
                if (prev != null) prev.uncaughtException(t, e);
            }
        });
    }

    /** 保存一份崩溃日志到本机，返回文件；失败返回 null。 */
    public static File save(Context context, Thread thread, Throwable error) {
        try {
            StringWriter sw = new StringWriter();
            error.printStackTrace(new PrintWriter(sw));
            String stack = sw.toString();
            // Caps the stack text at 20000 characters and appends a truncation marker, so one deep
            // trace cannot produce a huge file or request body.
            if (stack.length() > 20000) stack = stack.substring(0, 20000) + "\n...[日志已截断]";
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
            // The stamp has one-second resolution plus a suffix from nanoTime % 1000 (0–999) to
            // reduce name clashes within one second; for example, a nanoTime ending in ...123456
            // gives "_456". Math.abs is needed because % of a negative nanoTime is negative.
            String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date())
                    + "_" + Math.abs((int) (System.nanoTime() % 1000));
            // Header lines in "key: value" form, then a blank line, then the stack; uploadSync
            // splits on that first blank line.
            String body = "时间: " + now + "\n"
                    + "页面: " + App.currentPage() + "\n"
                    + "线程: " + (thread == null ? "?" : thread.getName()) + "\n"
                    + "版本: " + App.VERSION_NAME + " (#" + App.VERSION_CODE + ")\n"
                    + "设备: " + Build.BRAND + " " + Build.MODEL + " · Android " + Build.VERSION.SDK_INT + "\n\n"
                    + stack + "\n";
            File dir = dir(context);
            // The mkdirs result is ignored; if the folder still cannot be created, the
            // FileOutputStream below throws and the method returns null.
            if (!dir.exists()) dir.mkdirs();
            File f = new File(dir, "crash_" + stamp + ".log");
            try (FileOutputStream fos = new FileOutputStream(f)) {
                fos.write(body.getBytes("UTF-8"));
            }
            return f;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * 记录一条 App 内可处理的错误（非 JVM 崩溃），与崩溃日志写入同一目录。
     */
    public static void logError(String page, String title, Throwable error) {
        try {
            final Context context = App.app();
            // If App.app() is not yet available, the error is silently not recorded.
            if (context == null) return;
            StringWriter sw = new StringWriter();
            // A null error leaves the stack empty, so the file holds only the header and the
            // title.
            if (error != null) error.printStackTrace(new PrintWriter(sw));
            String stack = sw.toString();
            if (stack.length() > 20000) stack = stack.substring(0, 20000) + "\n...[日志已截断]";
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
            String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date())
                    + "_" + Math.abs((int) (System.nanoTime() % 1000));
            // The extra type line is written to the file, but uploadSync only extracts the page
            // and thread lines and sends everything after the blank line as the stack.
            String body = "时间: " + now + "\n"
                    + "类型: 错误\n"
                    + "页面: " + (page == null ? App.currentPage() : page) + "\n"
                    + "线程: " + Thread.currentThread().getName() + "\n"
                    + "版本: " + App.VERSION_NAME + " (#" + App.VERSION_CODE + ")\n"
                    + "设备: " + Build.BRAND + " " + Build.MODEL + " · Android " + Build.VERSION.SDK_INT + "\n\n"
                    + (title == null ? "" : title + "\n")
                    + stack + "\n";
            File dir = dir(context);
            if (!dir.exists()) dir.mkdirs();
            // The error_ prefix differs from crash_, but both end in .log, so files() lists and
            // uploads them the same way.
            try (FileOutputStream fos = new FileOutputStream(new File(dir, "error_" + stamp + ".log"))) {
                fos.write(body.getBytes("UTF-8"));
            }
        } catch (Throwable ignored) {}
    }

    /** 在后台线程补传历史日志，最多成功上传 8 份，不阻塞 UI。 */
    public static void flushPending(final Context context) {
        // Uploads on a named background thread so the caller is not blocked by network timeouts;
        // each successful upload deletes or empties its file.
        new Thread(new Runnable() {
            @Override public void run() {
                int sent = 0;
                for (File f : files(context)) {
                    // Only successes count toward the limit of 8, so if uploads keep failing,
                    // every pending file is attempted in turn.
                    if (sent >= 8) break;
                    if (uploadSync(context, f)) sent++;
                }
            }
        }, "crash-flush").start();
    }

    /** 当前待上传日志数量。 */
    public static int pendingCount(Context context) {
        // The count includes the legacy crash.txt while it is non-empty.
        return files(context).size();
    }

    /** 待上传/可导出的真实日志列表，新日志优先。 */
    public static List<File> files(Context context) {
        List<File> out = new ArrayList<File>();
        File dir = dir(context);
        File[] arr = dir.listFiles();
        if (arr != null) {
            for (File f : arr) {
                // Zero-length files are skipped; this is how a crash.txt that was emptied after
                // upload stops being listed.
                if (f != null && f.isFile() && f.getName().endsWith(".log") && f.length() > 0) out.add(f);
            }
        }
        // The legacy file sits directly in the files directory, not in crash_logs.
        File legacy = new File(context.getFilesDir(), "crash.txt");
        if (legacy.isFile() && legacy.length() > 0) out.add(legacy);
        Collections.sort(out, new Comparator<File>() {
            @Override public int compare(File a, File b) {
                // Descending by lastModified, so the newest log comes first.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        return out;
    }

    /**
     * Reads the whole file as UTF-8; on any error it returns a fixed message, which uploadSync
     * would then send as the stack text.
     */
    public static String read(File f) {
        try {
            FileInputStream in = new FileInputStream(f);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            in.close();
            return bos.toString("UTF-8");
        } catch (Exception e) {
            return "日志读取失败";
        }
    }

    public static boolean uploadSync(Context context, File f) {
        // Missing or empty files count as nothing to send and return false without a request.
        if (context == null || f == null || !f.isFile() || f.length() == 0) return false;
        HttpURLConnection conn = null;
        try {
            String all = read(f);
            String page = "";
            String thread = "";
            String stack = all;
            // Parses the header only when a blank line appears after position 0. For example, "页面:
            // Home\n线程: main\n\n<trace>" gives page "Home", thread "main" and stack "<trace>";
            // otherwise the whole text becomes the stack and page and thread stay empty.
            int split = all.indexOf("\n\n");
            if (split > 0) {
                String head = all.substring(0, split);
                for (String line : head.split("\n")) {
                    if (line.startsWith("页面: ")) page = line.substring("页面: ".length());
                    else if (line.startsWith("线程: ")) thread = line.substring("线程: ".length());
                }
                stack = all.substring(split + 2);
            }
            // The version, device and username come from the running process rather than from the
            // log, so an old log is reported with the current values.
            String p = "app_version=" + enc(App.VERSION_NAME)
                    + "&version_code=" + App.VERSION_CODE
                    + "&device=" + enc(Build.BRAND + " " + Build.MODEL + " · Android " + Build.VERSION.SDK_INT)
                    + "&page=" + enc(page)
                    + "&username=" + enc(App.prefs().getString("username", ""))
                    + "&thread=" + enc(thread)
                    + "&stack=" + enc(stack);
            conn = (HttpURLConnection) new URL(App.baseUrl() + "api.php?action=app_crash_report").openConnection();
            Api.trustSelfSigned(conn);
            conn.setRequestMethod("POST");
            // These timeouts bound how long the crash path can block: up to 5 s to connect plus 8
            // s to read.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(8000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream os = conn.getOutputStream();
            os.write(p.getBytes("UTF-8"));
            os.close();
            int code = conn.getResponseCode();
            // Only 2xx counts as success; any other status keeps the file for a later
            // flushPending.
            boolean ok = code >= 200 && code < 300;
            if (ok) {
                // crash.txt 只清空，其余日志文件直接删除。
                if (f.getName().equals("crash.txt")) {
                    FileOutputStream fos = new FileOutputStream(f);
                    fos.write(new byte[0]);
                    fos.close();
                } else {
                    // The delete result is ignored; a file that fails to delete stays listed and
                    // may be sent again.
                    f.delete();
                }
            }
            return ok;
        } catch (Throwable ignored) {
            return false;
        } finally {
            // Runs on both success and failure, so the connection is released either way.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Deletes every regular file in crash_logs, whatever its extension, and then removes the
     * legacy crash.txt.
     */
    public static void clear(Context context) {
        File dir = dir(context);
        File[] arr = dir.listFiles();
        if (arr != null) for (File f : arr) if (f != null && f.isFile()) f.delete();
        File legacy = new File(context.getFilesDir(), "crash.txt");
        if (legacy.exists()) legacy.delete();
    }

    private static File dir(Context context) {
        return new File(context.getFilesDir(), DIR);
    }

    private static String enc(String s) {
        // A null value is encoded as an empty string, and an encoding failure also gives an empty
        // string, so the form body never contains "null".
        try { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); }
        catch (Exception e) { return ""; }
    }
}
