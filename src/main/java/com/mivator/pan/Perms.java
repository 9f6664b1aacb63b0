/*
 * Checks and requests the grants the app relies on: storage (all-files access from API 30,
 * read/write permissions below that), posting notifications from API 33, and installing packages
 * from API 26. Platform calls are looked up by reflection, and any failure there counts as not
 * granted. The has/can checks feed grantedCount and the text helpers for a settings screen.
 * requestCore and requestStorage ask only for what check reports missing, and the open* methods
 * send the user to system settings pages for grants that no dialog can give.
 */
package com.mivator.pan;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public final class Perms {
    /**
     * Request code shared by requestCore and requestStorage, so a result handler cannot tell the
     * two requests apart by code.
     */
    public static final int REQ_CORE = 7001;

    private Perms() {}

    public static boolean hasStorage(Context c) {
        // From API 30 only all-files access counts; below it, either the read or the write
        // permission is enough.
        if (Build.VERSION.SDK_INT >= 30) return hasAllFiles(c);
        return check(c, Manifest.permission.WRITE_EXTERNAL_STORAGE) || check(c, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static boolean hasAllFiles(Context c) {
        if (Build.VERSION.SDK_INT < 30) return true;
        try {
            Object o = Environment.class.getMethod("isExternalStorageManager").invoke(null);
            return o instanceof Boolean && ((Boolean) o).booleanValue();
        } catch (Exception e) { return false; }
    }

    public static boolean hasNotifications(Context c) {
        if (Build.VERSION.SDK_INT < 33) return true;
        return check(c, Manifest.permission.POST_NOTIFICATIONS);
    }

    public static boolean canInstall(Context c) {
        // Before API 26 there is no per-app install grant to check, so installing counts as
        // allowed.
        if (Build.VERSION.SDK_INT < 26) return true;
        try {
            Object o = c.getPackageManager().getClass().getMethod("canRequestPackageInstalls").invoke(c.getPackageManager());
            return o instanceof Boolean && ((Boolean) o).booleanValue();
        } catch (Exception e) { return false; }
    }

    private static boolean check(Context c, String p) {
        // Below API 23 permissions are granted at install time, so every one is reported as held.
        if (Build.VERSION.SDK_INT < 23) return true;
        try {
            Object o = Context.class.getMethod("checkSelfPermission", String.class).invoke(c, p);
            return o instanceof Integer && ((Integer) o).intValue() == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) { return false; }
    }

    /**
     * Lists only the permissions still missing. For example, on API 28 with read granted and write
     * not, the result is just WRITE_EXTERNAL_STORAGE; an empty array means there is nothing to ask
     * for.
     */
    public static String[] corePermissions(Context c) {
        List<String> ps = new ArrayList<String>();
        if (Build.VERSION.SDK_INT >= 33) {
            add(ps, c, Manifest.permission.READ_MEDIA_IMAGES);
            add(ps, c, Manifest.permission.READ_MEDIA_VIDEO);
            add(ps, c, Manifest.permission.READ_MEDIA_AUDIO);
            add(ps, c, Manifest.permission.POST_NOTIFICATIONS);
        } else if (Build.VERSION.SDK_INT >= 23) {
            add(ps, c, Manifest.permission.READ_EXTERNAL_STORAGE);
            // Write access is listed only through API 29; on API 30 to 32 only read is listed.
            if (Build.VERSION.SDK_INT <= 29) add(ps, c, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return ps.toArray(new String[ps.size()]);
    }

    private static void add(List<String> list, Context c, String p) {
        if (!check(c, p)) list.add(p);
    }

    public static void requestCore(Activity a) {
        if (Build.VERSION.SDK_INT < 23) return;
        String[] ps = corePermissions(a);
        // The system dialog is skipped entirely when nothing is missing.
        if (ps.length == 0) return;
        try { Activity.class.getMethod("requestPermissions", String[].class, int.class).invoke(a, ps, REQ_CORE); }
        catch (Exception e) { }
    }

    public static void requestStorage(Activity a) {
        // On API 30+ without all-files access, the settings page replaces the dialog. When
        // all-files access is already held, the method falls through and asks for read access
        // alone.
        if (Build.VERSION.SDK_INT >= 30 && !hasAllFiles(a)) { openAllFiles(a); return; }
        if (Build.VERSION.SDK_INT < 23) return;
        List<String> ps = new ArrayList<String>();
        add(ps, a, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (Build.VERSION.SDK_INT <= 29) add(ps, a, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (ps.size() == 0) return;
        try { Activity.class.getMethod("requestPermissions", String[].class, int.class).invoke(a, ps.toArray(new String[ps.size()]), REQ_CORE); }
        catch (Exception e) { }
    }

    public static void openAllFiles(Activity a) {
        try {
            Intent i = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            i.setData(Uri.parse("package:" + a.getPackageName()));
            a.startActivity(i);
        } catch (Exception e) {
            // Falls back to the general all-files list when the per-app page cannot be opened, and
            // to a toast when neither page exists.
            try { a.startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)); }
            catch (Exception e2) { Toast.makeText(a, "当前系统没有“所有文件访问”设置", Toast.LENGTH_SHORT).show(); }
        }
    }

    public static void openInstall(Activity a) {
        try {
            Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            i.setData(Uri.parse("package:" + a.getPackageName()));
            a.startActivity(i);
        } catch (Exception e) {
            Toast.makeText(a, "当前系统没有“安装未知应用”设置", Toast.LENGTH_SHORT).show();
        }
    }

    public static void openNotifications(Activity a) {
        // The documented package extra is tried first on API 26+. On failure, or on older systems,
        // the same action is retried with the app_package and app_uid extras, then the app details
        // page is tried, and finally a toast is shown.
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                i.putExtra(Settings.EXTRA_APP_PACKAGE, a.getPackageName());
                a.startActivity(i);
                return;
            } catch (Exception e) { }
        }
        try {
            Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            i.putExtra("app_package", a.getPackageName());
            i.putExtra("app_uid", a.getApplicationInfo().uid);
            a.startActivity(i);
        } catch (Exception e) {
            try { a.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + a.getPackageName()))); }
            catch (Exception e2) { Toast.makeText(a, "当前系统没有通知设置页", Toast.LENGTH_SHORT).show(); }
        }
    }

    /**
     * Counts the three checks above, so the result is 0 to 3; summary hard-codes 3 as the total to
     * match.
     */
    public static int grantedCount(Context c) {
        int n = 0;
        if (hasStorage(c)) n++;
        if (hasNotifications(c)) n++;
        if (canInstall(c)) n++;
        return n;
    }

    public static String summary(Context c) { return "已开启 " + grantedCount(c) + " / 3"; }
    public static String storageText(Context c) { return hasStorage(c) ? "已开启" : "去开启"; }
    public static String notifyText(Context c) { return hasNotifications(c) ? "已开启" : "去开启"; }
    public static String installText(Context c) { return canInstall(c) ? "已开启" : "去开启"; }
}
