/*
 * Two-level byte cache for file contents. load checks an in-memory LRU first, then a disk file
 * under the app cache directory, then downloads over HTTP, and fills both levels on the way back.
 * Disk access is serialized through one lock. Writes go to a temporary file that is renamed into
 * place, and each write trims the directory under a size cap, oldest modification time first.
 * Reads refresh a file's modification time, so disk eviction approximates least-recently-used.
 * Failures on the load path return null instead of throwing.
 */
package com.mivator.pan;

import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;

/**
 * 文件内容缓存（阻塞，需在后台线程调用）：内存 LRU + 磁盘 cacheDir/content。
 * 键由调用方给出，磁盘文件名是键的 SHA-1。
 */
public final class ContentCache {
    /**
     * 8 MiB memory budget, measured in bytes because sizeOf returns array lengths.
     */
    private static final int MEM_BYTES = 8 * 1024 * 1024;
    /**
     * 200 MiB disk cap. Once exceeded, trim cuts down to 80% of it (160 MiB).
     */
    private static final long DISK_CAP = 200L * 1024 * 1024;
    private static final int MEM_ITEM_MAX = 2 * 1024 * 1024;   // 大文件只进磁盘

    private static final LruCache<String, byte[]> MEM = new LruCache<String, byte[]>(MEM_BYTES) {
        // Returning the byte length makes the LRU limit a byte count rather than an entry count.
        @Override protected int sizeOf(String key, byte[] value) { return value.length; }
    };
    private static final Object DISK_LOCK = new Object();

    private ContentCache() {}

    /** 带登录 token 获取。 */
    public static byte[] get(String key, String url) { return load(key, url, true); }

    /** 公开地址（不带 token）。 */
    public static byte[] getPublic(String key, String url) { return load(key, url, false); }

    public static void remove(String key) {
        if (key == null) return;
        MEM.remove(key);
        // The disk delete takes the same lock as reads and writes, so it cannot interleave with a
        // write of the same key.
        synchronized (DISK_LOCK) {
            File f = fileOf(key);
            if (f != null) f.delete();
        }
    }

    public static void clear() {
        MEM.evictAll();
        synchronized (DISK_LOCK) {
            try {
                File d = dir();
                File[] fs = d == null ? null : d.listFiles();
                if (fs != null) for (File f : fs) f.delete();
            } catch (Throwable ignored) {}
        }
    }

    private static byte[] load(String key, String url, boolean withToken) {
        // A null key or an empty URL returns null without consulting either level, so even a
        // cached entry needs a URL to be read.
        if (key == null || url == null || url.length() == 0) return null;
        byte[] hit = MEM.get(key);
        if (hit != null) return hit;
        hit = readDisk(key);
        // A disk hit is promoted to memory if small enough, so the next read skips the disk.
        if (hit != null) { remember(key, hit); return hit; }
        byte[] data = fetch(url, withToken);
        // Failed downloads are not cached, so the next call tries again.
        if (data == null) return null;
        remember(key, data);
        writeDisk(key, data);
        return data;
    }

    private static byte[] fetch(String url, boolean withToken) {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            Api.trustSelfSigned(conn);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(60000);
            if (withToken) conn.setRequestProperty("X-Token", App.token());
            int code = conn.getResponseCode();
            // Any status of 400 or above is a failure; lower codes have their body read.
            if (code >= 400) return null;
            in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        } catch (Throwable e) {
            return null;
        } finally {
            if (in != null) try { in.close(); } catch (Exception ignored) {}
            if (conn != null) try { conn.disconnect(); } catch (Exception ignored) {}
        }
    }

    private static void remember(String key, byte[] data) {
        // Entries over 2 MiB are kept only on disk.
        if (data.length <= MEM_ITEM_MAX) MEM.put(key, data);
    }

    private static byte[] readDisk(String key) {
        synchronized (DISK_LOCK) {
            File f = fileOf(key);
            if (f == null || !f.isFile()) return null;
            FileInputStream in = null;
            try {
                long len = f.length();
                // A file too large for a Java array is treated as a miss.
                if (len > Integer.MAX_VALUE) return null;
                byte[] data = new byte[(int) len];
                in = new FileInputStream(f);
                int off = 0, n;
                while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) off += n;
                if (off != data.length) { f.delete(); return null; }
                f.setLastModified(System.currentTimeMillis());   // 最近使用，淘汰时排后
                return data;
            } catch (Throwable e) {
                return null;
            } finally {
                if (in != null) try { in.close(); } catch (Exception ignored) {}
            }
        }
    }

    private static void writeDisk(String key, byte[] data) {
        synchronized (DISK_LOCK) {
            File f = fileOf(key);
            if (f == null) return;
            // Writing to a .tmp file and renaming it means the hashed name never holds a partly
            // written file. If the rename fails, the temp file is discarded.
            File tmp = new File(f.getPath() + ".tmp");
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(tmp);
                out.write(data);
                out.close();
                out = null;
                // File.renameTo does not reliably replace an existing target, so any old file is
                // removed first.
                if (f.exists()) f.delete();
                if (!tmp.renameTo(f)) tmp.delete();
                trim(f.getParentFile());
            } catch (Throwable e) {
                tmp.delete();
            } finally {
                if (out != null) try { out.close(); } catch (Exception ignored) {}
            }
        }
    }

    /** 超过上限时从最旧的删起。 */
    private static void trim(File d) {
        File[] fs = d == null ? null : d.listFiles();
        if (fs == null) return;
        long total = 0;
        for (File f : fs) total += f.length();
        if (total <= DISK_CAP) return;
        Arrays.sort(fs, new Comparator<File>() {
            @Override public int compare(File a, File b) { return Long.compare(a.lastModified(), b.lastModified()); }
        });
        for (File f : fs) {
            // Deletion goes on down to 80% of the cap. For example, 210 MiB in total deletes
            // oldest files until at most 160 MiB remain, leaving headroom before the next trim.
            if (total <= DISK_CAP * 8 / 10) break;
            long len = f.length();
            if (f.delete()) total -= len;
        }
    }

    private static File dir() {
        App app = App.app();
        if (app == null) return null;
        File d = new File(app.getCacheDir(), "content");
        // Created on demand at every lookup, so a cleared cache directory is rebuilt.
        if (!d.exists()) d.mkdirs();
        return d;
    }

    private static File fileOf(String key) {
        File d = dir();
        // The key's hash is the file name, so keys of any length or character set map to fixed
        // 40-character hex names.
        return d == null ? null : new File(d, sha1(key));
    }

    private static String sha1(String s) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(h.length * 2);
            // Each byte becomes two lowercase hex digits, from its high and low nibbles.
            for (byte b : h) sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
            return sb.toString();
        } catch (Exception e) {
            // If SHA-1 or UTF-8 is unavailable, the hex of String.hashCode is used as the name.
            return Integer.toHexString(s.hashCode());
        }
    }
}
