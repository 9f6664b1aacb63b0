/*
 * Two static helpers called with an Activity. One copies a group number to the clipboard and tries
 * to open a group card through a custom-scheme URI, with a longer toast when no app takes it. The
 * other copies the installed package file into the cache and offers it through a share chooser,
 * using a content URI from ApkProvider.
 */
package com.mivator.pan;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** 加 QQ 群、把 App 安装包分享给别人。 */
public final class Social {
    private Social() {}

    /** 群号为空时提示；否则复制群号并尝试打开 QQ 的加群页 */
    public static void openQqGroup(Activity a, String group) {
        String g = group == null ? "" : group.trim();
        if (g.length() == 0) { Toast.makeText(a, "管理员暂未设置 QQ 群", Toast.LENGTH_SHORT).show(); return; }
        // Keeps only the digits, so "12 345" becomes "12345"; if no digit is left, the trimmed
        // text is used as it is.
        String number = g.replaceAll("[^0-9]", "");
        if (number.length() == 0) number = g;
        ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("qq_group", number));
        // startActivity throws when nothing can handle the URI; the catch still reports that the
        // number was copied and adds a hint.
        try {
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("mqqapi://card/show_pslcard?src_type=internal&version=1&uin="
                    + number + "&card_type=group&source=qrcode")));
            Toast.makeText(a, "群号 " + number + " 已复制", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(a, "群号 " + number + " 已复制，打开 QQ 搜索加入", Toast.LENGTH_LONG).show();
        }
    }

    /** 把本机安装的 App 安装包拷到 cache/share，经 ApkProvider 分享出去 */
    public static void shareApp(Activity a) {
        try {
            File src = new File(a.getApplicationInfo().sourceDir);
            File dir = new File(a.getCacheDir(), "share");
            if (!dir.exists()) dir.mkdirs();
            // Each share writes to the same file name, so FileOutputStream overwrites the earlier
            // copy.
            File apk = new File(dir, "易云储.apk");
            // java.nio.file 要 API 26，minSdk 是 21：用流拷贝
            InputStream in = new FileInputStream(src);
            OutputStream out = new FileOutputStream(apk);
            try {
                byte[] buf = new byte[65536];
                // Copies in 64 KiB blocks until read signals the end of the stream.
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            } finally { in.close(); out.close(); }
            Uri uri = ApkProvider.shareUriFor(apk);
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("application/vnd.android.package-archive");
            send.putExtra(Intent.EXTRA_STREAM, uri);
            // The ClipData and the read-permission flag together let the receiving app open the
            // content URI.
            send.setClipData(ClipData.newRawUri("apk", uri));
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            a.startActivity(Intent.createChooser(send, "把易云储分享给朋友"));
        } catch (Exception e) {
            // Any failure in copying or sharing ends in this one toast, and nothing is rethrown.
            Toast.makeText(a, "安装包读取失败，暂时不能分享", Toast.LENGTH_SHORT).show();
        }
    }
}
