/*
 * Loads avatar bitmaps into image views. A hit in the 16-entry memory cache is applied at once;
 * otherwise LoadTask runs on a two-thread pool and posts an ApplyResult to the main thread through
 * UI. The view's tag holds the URL it currently wants, which lets stale results be dropped.
 */
package com.mivator.pan;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AvatarLoader {

    public interface Callback {
        void onLoaded(boolean ok);
    }

    static final LruCache<String, Bitmap> MEM = new LruCache<>(16);
    private static final ExecutorService POOL = Executors.newFixedThreadPool(2);
    static final Handler UI = new Handler(Looper.getMainLooper());

    private AvatarLoader() {
    }

    public static void load(ImageView target, String url, Callback callback) {
        if (target == null) return;
        if (url == null || url.length() == 0) {
            // An empty URL reports failure at once, on the caller's thread, and leaves the view's
            // image and tag unchanged.
            if (callback != null) callback.onLoaded(false);
            return;
        }
        Bitmap cached = MEM.get(url);
        if (cached != null) {
            // 更新 tag，使之前未完成的加载不会覆盖这次的图
            target.setTag(url);
            target.setImageBitmap(cached);
            if (callback != null) callback.onLoaded(true);
            return;
        }
        target.setTag(url);
        POOL.execute(new LoadTask(url, url, target, callback));
    }

}
