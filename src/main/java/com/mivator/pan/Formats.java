/*
 * Static helpers that turn raw values into display text. Byte counts go through human and fmt,
 * epoch-second strings go through parse into the FULL or SHORT format or relative text, and mime
 * types plus name suffixes pick an icon, tint or label. In iconFor and typeLabel the mime prefix
 * is checked before the name suffix. The URI helpers query the content resolver, close the cursor
 * in finally, and fall back to the last path segment or 0. prettyName undoes percent-encoding, and
 * safeName replaces reserved characters and caps length at 150.
 */
package com.mivator.pan;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Byte sizes, dates, durations, and the file-type icon/colour tables used across the app. */
public final class Formats {
    /**
     * Both formatters are shared statics fixed to Locale.CHINA, so output does not follow the
     * device locale.
     */
    private static final SimpleDateFormat FULL = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
    private static final SimpleDateFormat SHORT = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);

    private Formats() {}

    /** 字节数转人类可读大小。 */
    public static String human(long b) {
        // A negative count shows a dash placeholder rather than a size.
        if (b < 0) return "—";
        if (b < 1024) return b + " B";
        // For example, 1536 gives 1.5, which fmt renders as "1.50 KB".
        if (b < 1024 * 1024) return fmt(b / 1024.0) + " KB";
        if (b < 1024L * 1024L * 1024L) return fmt(b / (1024.0 * 1024.0)) + " MB";
        // GB is the largest unit, so 5 TB shows as "5120 GB".
        return fmt(b / (1024.0 * 1024.0 * 1024.0)) + " GB";
    }

    /** 动态保留小数位（大数少小数、小数多小数）。 */
    private static String fmt(double v) {
        // 123.4 gives "123", 12.34 gives "12.3" and 1.234 gives "1.23", which keeps roughly three
        // significant digits.
        if (v >= 100) return String.format(Locale.CHINA, "%.0f", v);
        if (v >= 10)  return String.format(Locale.CHINA, "%.1f", v);
        return String.format(Locale.CHINA, "%.2f", v);
    }

    /** 秒数转“x 分 x 秒 / x 时 x 分”。 */
    public static String duration(long sec) {
        // Negative input is clamped to zero seconds.
        if (sec < 0) sec = 0;
        if (sec < 60) return sec + " 秒";
        if (sec < 3600) return (sec / 60) + " 分 " + (sec % 60) + " 秒";
        // Seconds are dropped at an hour or more: 3725 gives "1 小时 2 分".
        return (sec / 3600) + " 小时 " + ((sec % 3600) / 60) + " 分";
    }

    /** 速度徽标文案，无速度返回空串。 */
    public static String speed(long bps) {
        // An empty string lets the caller hide the speed badge when there is no transfer rate.
        if (bps <= 0) return "";
        return human(bps) + "/s";
    }

    /** 秒级时间戳 → “yyyy-MM-dd HH:mm”。 */
    public static String time(String epochSeconds) {
        long ms = parse(epochSeconds);
        // A value that does not parse, or is zero or negative, is returned as-is, so "abc" shows
        // "abc"; null shows "".
        if (ms <= 0) return epochSeconds == null ? "" : epochSeconds;
        return FULL.format(new Date(ms));
    }

    public static String shortTime(String epochSeconds) {
        long ms = parse(epochSeconds);
        if (ms <= 0) return epochSeconds == null ? "" : epochSeconds;
        return SHORT.format(new Date(ms));
    }

    /** 相对时间：刚刚 / N 分钟前 / N 小时前 / N 天前，超过一周走绝对时间。 */
    public static String ago(String epochSeconds) {
        long ms = parse(epochSeconds);
        if (ms <= 0) return epochSeconds == null ? "" : epochSeconds;
        // A future timestamp gives a negative diff and falls into "刚刚".
        long diff = System.currentTimeMillis() - ms;
        if (diff < 60_000) return "刚刚";
        if (diff < 3_600_000) return (diff / 60_000) + " 分钟前";
        if (diff < 86_400_000) return (diff / 3_600_000) + " 小时前";
        // Values are truncated, so 36 hours gives "1 天前"; from seven days on, the short absolute
        // date is used.
        if (diff < 7L * 86_400_000) return (diff / 86_400_000) + " 天前";
        return SHORT.format(new Date(ms));
    }

    private static long parse(String epochSeconds) {
        if (epochSeconds == null || epochSeconds.length() == 0) return 0;
        // The input is seconds and is scaled to milliseconds; any parse failure yields 0, which
        // callers treat as missing.
        try { return Long.parseLong(epochSeconds.trim()) * 1000L; } catch (Exception e) { return 0; }
    }

    /** Emoji icon for a file based on mime/extension. */
    public static String iconFor(String mime, String name) {
        String m = mime == null ? "" : mime;
        String n = name == null ? "" : name.toLowerCase(Locale.ROOT);
        // An image/ mime wins over the name, so a file named x.pdf with an image mime gets the
        // image icon.
        if (m.startsWith("image/")) return "🖼";
        if (m.startsWith("video/")) return "🎬";
        if (m.startsWith("audio/")) return "🎵";
        if (m.startsWith("text/")) return "📄";
        if (n.endsWith(".pdf")) return "📕";
        if (n.endsWith(".zip") || n.endsWith(".rar") || n.endsWith(".7z")) return "📦";
        if (n.endsWith(".apk")) return "🤖";
        if (n.endsWith(".doc") || n.endsWith(".docx")) return "📘";
        if (n.endsWith(".xls") || n.endsWith(".xlsx") || n.endsWith(".csv")) return "📗";
        if (n.endsWith(".ppt") || n.endsWith(".pptx")) return "📙";
        if (n.endsWith(".md")) return "📝";
        return "📄";
    }

    /** Soft background tint colour for the icon tile. */
    public static int tintOf(String mime, boolean isNote) {
        // Notes get their own tint whatever the mime.
        if (isNote) return 0xFFE8F8EF;
        String m = mime == null ? "" : mime;
        if (m.startsWith("image/")) return 0xFFE9F0FF;
        if (m.startsWith("video/")) return 0xFFF1EBFF;
        if (m.startsWith("audio/")) return 0xFFFFEAF3;
        if (m.startsWith("text/")) return 0xFFFFF2E3;
        // Any other mime shares the text tint.
        return 0xFFFFF2E3;
    }

    /** Short human type label for meta line. */
    public static String typeLabel(String mime, String name, boolean isNote) {
        if (isNote) return "笔记";
        String m = mime == null ? "" : mime;
        String n = name == null ? "" : name.toLowerCase(Locale.ROOT);
        if (m.startsWith("image/")) return "图片";
        if (m.startsWith("video/")) return "视频";
        if (m.startsWith("audio/")) return "音频";
        if (m.startsWith("text/")) return "文档";
        if (n.endsWith(".pdf")) return "PDF";
        if (n.endsWith(".doc") || n.endsWith(".docx")) return "Word";
        // Unlike iconFor, .csv is not matched here, so it reads "文件" unless its mime starts with
        // text/.
        if (n.endsWith(".xls") || n.endsWith(".xlsx")) return "表格";
        if (n.endsWith(".ppt") || n.endsWith(".pptx")) return "演示";
        if (n.endsWith(".zip") || n.endsWith(".rar") || n.endsWith(".7z")) return "压缩包";
        if (n.endsWith(".apk")) return "安装包";
        return "文件";
    }

    /** Lower-case extension without the dot, or empty. */
    public static String ext(String name) {
        if (name == null) return "";
        int i = name.lastIndexOf('.');
        // Names with no dot or ending in a dot give ""; "a.TAR.GZ" gives "gz" and ".bashrc" gives
        // "bashrc".
        if (i < 0 || i == name.length() - 1) return "";
        return name.substring(i + 1).toLowerCase(Locale.ROOT);
    }

    /** 解码 URL 编码的残留（%E6%9C%AC...），还原成中文。 */
    public static String prettyName(String raw) {
        if (raw == null) return "";
        String s = raw;
        // 最多解两轮；解不动或解出换行就停
        for (int i = 0; i < 2 && s.indexOf('%') >= 0; i++) {
            String d = Uri.decode(s);
            if (d == null || d.equals(s) || d.indexOf('\n') >= 0 || d.indexOf('\r') >= 0) break;
            s = d;
        }
        return s;
    }

    /** Best-effort display name from a content or file URI. */
    public static String nameOf(Context ctx, Uri uri) {
        // "file.bin" is the fallback whenever no usable name can be found.
        if (uri == null) return "file.bin";
        Cursor c = null;
        try {
            c = ctx.getContentResolver().query(uri, null, null, null, null);
            if (c != null && c.moveToFirst()) {
                int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) {
                    String n = c.getString(idx);
                    // The provider's display name is preferred and is decoded too.
                    if (n != null && n.length() > 0) return prettyName(n);
                }
            }
        } catch (Exception ignored) { } finally {
            if (c != null) try { c.close(); } catch (Exception ignored) {}
        }
        // Without a display name, the last path segment of the URI is used.
        String last = uri.getLastPathSegment();
        if (last == null || last.length() == 0) return "file.bin";
        return prettyName(last);
    }

    /** Best-effort byte size from a content or file URI. */
    public static long sizeOf(Context ctx, Uri uri) {
        if (uri == null) return 0L;
        // A file: URI is measured on disk directly; if that fails, the resolver query is tried
        // next.
        if ("file".equals(uri.getScheme())) {
            try {
                File f = new File(uri.getPath());
                if (f.exists()) return f.length();
            } catch (Exception ignored) {}
        }
        Cursor c = null;
        try {
            c = ctx.getContentResolver().query(uri, null, null, null, null);
            if (c != null && c.moveToFirst()) {
                int idx = c.getColumnIndex(OpenableColumns.SIZE);
                // A null SIZE column falls through to 0, so 0 means unknown as well as empty.
                if (idx >= 0 && !c.isNull(idx)) return c.getLong(idx);
            }
        } catch (Exception ignored) { } finally {
            if (c != null) try { c.close(); } catch (Exception ignored) {}
        }
        return 0L;
    }

    /** Sanitise a file name for safe local/remote use. */
    public static String safeName(String name) {
        // A blank name gets a timestamp-based name.
        if (name == null || name.trim().length() == 0) return "file_" + System.currentTimeMillis();
        // Backslash, slash, colon, asterisk, question mark, double quote, angle brackets, pipe, CR
        // and LF each become an underscore.
        String n = name.replaceAll("[\\\\/:*?\"<>|\\r\\n]", "_").trim();
        if (n.length() > 150) {
            String e = ext(n);
            // An "extension" too long to leave room for a base (only dot near the start) is not
            // kept; the name is then simply cut at 150.
            if (e.length() + 1 >= 150) e = "";
            // A 200-character name ending ".pdf" keeps its first 146 characters plus ".pdf",
            // giving exactly 150.
            String base = n.substring(0, 150 - (e.length() > 0 ? e.length() + 1 : 0));
            n = base + (e.length() > 0 ? "." + e : "");
        }
        // An empty result after sanitising also gets a timestamp-based name.
        if (n.length() == 0) n = "file_" + System.currentTimeMillis();
        return n;
    }
}
