/*
 * Runs on the main thread after a background avatar load: it puts the decoded bitmap into the
 * view, or reports failure, through the optional callback.
 */
package com.mivator.pan;

import android.graphics.Bitmap;
import android.widget.ImageView;

class ApplyResult implements Runnable {
        private final ImageView target;
        private final String url;
        private final Bitmap bitmap;
        private final AvatarLoader.Callback callback;

        ApplyResult(ImageView target, String url, Bitmap bitmap, AvatarLoader.Callback callback) {
            this.target = target;
            this.url = url;
            this.bitmap = bitmap;
            this.callback = callback;
        }

        /**
         * When the tag no longer matches, the callback is not called at all, so a superseded load
         * reports nothing.
         */
        public void run() {
            Object tag = target.getTag();
            // 视图已被用于别的头像时丢弃结果
            if (tag == null || !url.equals(tag)) return;
            if (bitmap != null) {
                target.setImageBitmap(bitmap);
                if (callback != null) callback.onLoaded(true);
            } else {
                if (callback != null) callback.onLoaded(false);
            }
        }
    }
