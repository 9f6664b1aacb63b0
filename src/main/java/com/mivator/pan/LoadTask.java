/*
 * Runs on the loader's pool thread. It fetches the avatar bytes through ContentCache under
 * "avatar:" plus the URL, decodes them, and stores a successful bitmap in AvatarLoader.MEM. It
 * always posts an ApplyResult to the main thread.
 */
package com.mivator.pan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

class LoadTask implements Runnable {
        private final String url;
        private final String key;
        private final ImageView target;
        private final AvatarLoader.Callback callback;

        LoadTask(String url, String key, ImageView target, AvatarLoader.Callback callback) {
            this.url = url;
            this.key = key;
            this.target = target;
            this.callback = callback;
        }

        public void run() {
            Bitmap bitmap = null;
            try {
                byte[] data = ContentCache.getPublic("avatar:" + url, url);
                if (data != null && data.length > 0) bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            } catch (Exception ignore) {
            }
            if (bitmap != null) AvatarLoader.MEM.put(key, bitmap);
            AvatarLoader.UI.post(new ApplyResult(target, key, bitmap, callback));
        }
    }
