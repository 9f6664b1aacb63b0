/*
 * Works out where downloads go. configured() returns the saved absolute path or the default
 * Download subfolder. dir(c, false) falls back to appDir whenever storage permission is missing or
 * that folder cannot be written. setFromTree turns a document-tree pick on primary storage into a
 * saved path. migrate drops a saved path that no longer works. display renders both the configured
 * and the effective folder for settings.
 */
package com.mivator.pan;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;

/**
 * 下载目录。默认「内部存储/Download/易云储」，用户可在设置里换成内部存储的其它文件夹
 * （pref download_dir 存绝对路径）。没有存储权限或目录不可写时，实际落在应用自己的下载目录。
 * dir(c, true) = 配置的目录；dir(c, false) = 实际写入的目录。
 */
public final class DownloadDir {
    private static final String KEY = "download_dir";
    private static final String FOLDER = "易云储";

    private DownloadDir() {}

    /** current=true 返回配置的目录（可能暂不可写）；false 返回实际可写的下载目录。 */
    public static File dir(Context c, boolean current) {
        File cfg = configured();
        if (current) return cfg;
        // Permission is checked before writable(), which may create the folder with mkdirs.
        if (c != null && Perms.hasStorage(c) && writable(cfg)) return cfg;
        return appDir(c);
    }

    /** 下载文件的目标路径；名字清洗但不去重（续传依赖稳定的名字）。 */
    public static File fileFor(Context c, String name, boolean current) {
        // The same name always maps to the same path, so a later call finds the partial file
        // again.
        return new File(dir(c, current), Formats.safeName(name));
    }

    /** 启动时检查：保存的目录已失效就回到默认。不抛异常。 */
    public static void migrate(Context c) {
        try {
            SharedPreferences sp = App.prefs();
            if (sp == null || c == null) return;
            String saved = sp.getString(KEY, "");
            // With nothing saved, the default is in use and there is nothing to check.
            if (saved == null || saved.length() == 0) return;
            // 没权限时判断不了，保留用户的选择
            if (!Perms.hasStorage(c)) return;
            // Removing the key makes configured() return the default folder again.
            if (!writable(new File(saved))) sp.edit().remove(KEY).apply();
        } catch (Throwable ignored) {}
    }

    /** 设置页显示的目录文字。 */
    public static String display(Context c) {
        try {
            File cfg = configured();
            File real = dir(c, false);
            String s = pretty(cfg);
            // When the effective folder differs, it is appended. For example,
            // "内部存储/Download/易云储（暂存：…）".
            if (!real.getAbsolutePath().equals(cfg.getAbsolutePath())) s += "（暂存：" + pretty(real) + "）";
            return s;
        } catch (Throwable e) {
            // If anything fails, the default folder text is shown.
            return "内部存储/Download/" + FOLDER;
        }
    }

    /** 保存系统目录选择器选中的文件夹，只接受内部存储且不在 Android/data 下。 */
    public static boolean setFromTree(Context c, Uri tree) {
        if (c == null || tree == null) return false;
        try {
            String docId = DocumentsContract.getTreeDocumentId(tree);
            // Only trees on the primary volume are accepted. For example, "primary:Movies/Pan"
            // gives rel "Movies/Pan".
            if (docId == null || !docId.startsWith("primary:")) return false;
            String rel = docId.substring("primary:".length());
            while (rel.startsWith("/")) rel = rel.substring(1);
            String low = rel.toLowerCase(java.util.Locale.ROOT);
            // Case-insensitive, so "Android" and anything below it are refused in any spelling.
            if (low.equals("android") || low.startsWith("android/")) return false;
            // An empty relative part means the storage root itself.
            File d = rel.length() == 0 ? Environment.getExternalStorageDirectory()
                    : new File(Environment.getExternalStorageDirectory(), rel);
            try {
                // The persistable grant is attempted but not required, since the folder is stored
                // and later used as a plain File path.
                c.getContentResolver().takePersistableUriPermission(tree,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (Throwable ignored) {}
            // 有权限时必须真能写；没权限时先记下，授权后生效
            if (Perms.hasStorage(c) && !canCreate(d)) return false;
            SharedPreferences sp = App.prefs();
            if (sp == null) return false;
            sp.edit().putString(KEY, d.getAbsolutePath()).apply();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /** 恢复默认目录。 */
    public static void reset() {
        SharedPreferences sp = App.prefs();
        if (sp != null) sp.edit().remove(KEY).apply();
    }

    private static File configured() {
        SharedPreferences sp = App.prefs();
        String saved = sp == null ? "" : sp.getString(KEY, "");
        if (saved != null && saved.length() > 0) return new File(saved);
        // Default: the public Downloads folder plus FOLDER.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), FOLDER);
    }

    private static File appDir(Context c) {
        File d = null;
        if (c != null) {
            // getExternalFilesDir can return null, for example with no external storage; then
            // internal files/downloads is used.
            try { d = c.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS); } catch (Throwable ignored) {}
            if (d == null) d = new File(c.getFilesDir(), "downloads");
        } else {
            App app = App.app();
            // Without a Context or App instance, a relative "downloads" path is the last resort.
            d = app != null ? new File(app.getFilesDir(), "downloads") : new File("downloads");
        }
        if (!d.exists()) d.mkdirs();
        return d;
    }

    private static boolean writable(File d) {
        try {
            if (!d.exists()) d.mkdirs();
            // Creates the folder as a side effect, then requires it to be an existing, writable
            // directory.
            return d.isDirectory() && d.canWrite();
        } catch (Throwable e) {
            return false;
        }
    }

    /** 真正建一个临时文件试写。 */
    private static boolean canCreate(File d) {
        if (!writable(d)) return false;
        // The nanoTime suffix makes a name clash unlikely. If the name already exists,
        // createNewFile returns false and the check fails. The probe is deleted in both cases.
        File probe = new File(d, ".yyc_probe_" + System.nanoTime());
        try {
            boolean ok = probe.createNewFile();
            probe.delete();
            return ok;
        } catch (Throwable e) {
            return false;
        }
    }

    private static String pretty(File f) {
        String p = f.getAbsolutePath();
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        // For example, root /storage/emulated/0 and path /storage/emulated/0/Download/易云储 give
        // "内部存储/Download/易云储".
        if (p.startsWith(root)) return "内部存储" + p.substring(root.length());
        return p;
    }
}
