/*
 * Hands a local .apk to the system installer through ApkProvider. On API 26 and later it first
 * checks the unknown-sources permission and, when that is missing, opens its settings page
 * instead.
 */
package com.mivator.pan;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import java.io.File;

/** 只做一件事：把本机上的 .apk 安全地交给系统安装器。 */
public final class Apks {
    private Apks() {}

    /**
     * Calls canRequestPackageInstalls by reflection. Below API 26, and on any reflection failure,
     * it returns true so the install attempt goes ahead.
     */
    private static boolean canInstall(Activity a) {
        if (Build.VERSION.SDK_INT < 26) return true;
        try {
            return (Boolean) PackageManager.class.getMethod("canRequestPackageInstalls")
                    .invoke(a.getPackageManager());
        } catch (Exception ignored) {
            return true;
        }
    }

    /** @return true=已拉起安装界面；false=缺权限/文件不在/系统拒绝。 */
    public static boolean install(Activity a, File apk) {
        if (a == null || apk == null || !apk.exists()) return false;
        try {
            if (Build.VERSION.SDK_INT >= 26 && !canInstall(a)) {
                Toast.makeText(a, "请允许「安装未知应用」，回来再点一次安装", Toast.LENGTH_LONG).show();
                try { // 引导到「安装未知应用」开关页，可选
                    a.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + a.getPackageName())));
                } catch (Exception ignored) { }
                return false;
            }
            // The intent carries the provider URI, not a file path; the read-grant flag plus
            // ClipData let the installer open it.
            Uri uri = ApkProvider.uriFor(apk);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri, "application/vnd.android.package-archive");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.setClipData(ClipData.newRawUri("apk", uri));
            a.startActivity(i);
            return true;
        } catch (Exception e) {
            // If the installer cannot be started, the message names the file so the user can
            // install it by hand.
            Toast.makeText(a, "安装器打不开，请到文件管理器手动安装：" + apk.getName(),
                    Toast.LENGTH_LONG).show();
            return false;
        }
    }
}
