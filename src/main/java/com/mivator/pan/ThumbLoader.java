/*
 * Loads thumbnails for list ImageViews. A main-thread call first checks an in-memory LRU cache; on
 * a miss it records a new Want for the view and hands the fetch to a three-thread pool. The worker
 * gets the bytes through ContentCache, decodes a downsampled bitmap, caches it and posts back to
 * the main thread. There the bitmap is applied only if the view's Want is still that same object
 * and its drawable is still the placeholder seen at request time. Every access to the shared WANT
 * map holds its lock.
 */
package com.mivator.pan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 列表缩略图加载：后台小线程池经 ContentCache 取字节，降采样解码，回主线程时
 * 只有视图仍然想要这个地址、且占位图没被换掉时才设置。不碰 ImageView 的 tag（列表自己在用）。
 */
public final class ThumbLoader {
    private static final int MAX_SIDE = 256;
    private static final ExecutorService POOL = Executors.newFixedThreadPool(3);
    private static final Handler UI = new Handler(Looper.getMainLooper());
    // 视图 → 想要的地址，以及登记时视图上的占位图（被换成别的图说明视图已挪作他用）
    private static final Map<ImageView, Want> WANT = new WeakHashMap<ImageView, Want>();
    /**
     * Sized by bitmap bytes, so the limit is about 6 MiB of pixel data rather than a count of
     * images.
     */
    private static final LruCache<String, Bitmap> MEM = new LruCache<String, Bitmap>(6 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };

    private ThumbLoader() {}

    /** 主线程调用。url 为空时只是忘掉这个视图。 */
    public static void load(final ImageView iv, final String url) {
        if (iv == null) return;
        if (url == null || url.length() == 0) {
            synchronized (WANT) { WANT.remove(iv); }
            return;
        }
        // A cache hit is applied at once and any pending request for this view is dropped, so a
        // late worker result can't overwrite it.
        Bitmap hit = MEM.get(url);
        if (hit != null) {
            synchronized (WANT) { WANT.remove(iv); }
            iv.setImageBitmap(hit);
            return;
        }
        // Each call makes a new Want, so an older in-flight request for the same view fails the
        // identity check in wants.
        final Want want = new Want(iv.getDrawable());
        synchronized (WANT) { WANT.put(iv, want); }
        try {
            POOL.execute(new Runnable() { @Override public void run() {
                // Skips the download when the view has been bound to something else before the
                // task starts.
                if (!wants(iv, want)) return;
                final Bitmap bmp = fetch(url);
                if (bmp == null) return;
                // Cached even if the view no longer wants it, so a later request for the same url
                // is served from memory.
                MEM.put(url, bmp);
                UI.post(new Runnable() { @Override public void run() {
                    if (!wants(iv, want)) return;
                    synchronized (WANT) { WANT.remove(iv); }
                    // If the view's drawable was changed in the meantime, the result is dropped.
                    if (iv.getDrawable() != want.placeholder) return;
                    iv.setImageBitmap(bmp);
                } });
            } });
        } catch (Throwable ignored) {}
    }

    /** 清空缩略图缓存（内存 + 磁盘），可重复调用。 */
    public static void clearDisk() {
        try { MEM.evictAll(); } catch (Throwable ignored) {}
        try { ContentCache.clear(); } catch (Throwable ignored) {}
    }

    /**
     * Compares by identity, so only the exact request object matches.
     */
    private static boolean wants(ImageView iv, Want want) {
        synchronized (WANT) { return WANT.get(iv) == want; }
    }

    private static final class Want {
        final Drawable placeholder;

        Want(Drawable placeholder) { this.placeholder = placeholder; }
    }

    private static Bitmap fetch(String url) {
        try {
            // Relative paths are joined to App.baseUrl() after one leading slash is removed, so
            // "/t/1.jpg" becomes the base plus "t/1.jpg". The cache key keeps the url as given.
            String abs = url.startsWith("http://") || url.startsWith("https://") ? url
                    : App.baseUrl() + (url.startsWith("/") ? url.substring(1) : url);
            byte[] data = ContentCache.get("thumb:" + url, abs);
            if (data == null || data.length == 0) return null;
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass reads only the dimensions; a size of 0 or less means the bytes could
            // not be decoded as an image.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, o);
            if (o.outWidth <= 0 || o.outHeight <= 0) return null;
            int sample = 1;
            while (o.outWidth / (sample * 2) >= MAX_SIDE && o.outHeight / (sample * 2) >= MAX_SIDE) sample *= 2;
            BitmapFactory.Options d = new BitmapFactory.Options();
            d.inSampleSize = sample;
            return BitmapFactory.decodeByteArray(data, 0, data.length, d);
        } catch (Throwable e) {
            return null;
        }
    }
}
