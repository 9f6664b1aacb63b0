/*
 * Shows a full-screen QR code for the intent's "content" extra, under a top bar titled by the
 * "title" extra. It measures the screen's shorter side and asks QrUtil.make for a square bitmap of
 * that size. The code is laid out above a selectable caption that repeats the content text.
 */
package com.mivator.pan;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 全屏二维码（extras content、title，标题默认 qr_title）。 */
public class QrCodeActivity extends Activity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        String content = getIntent().getStringExtra("content");
        String title = getIntent().getStringExtra("title");
        // A missing title and an empty title both fall back to the qr_title string resource.
        if (title == null || title.length() == 0) title = getString(R.string.qr_title);
        LinearLayout page = WorkUi.page(this);
        page.addView(WorkUi.topBar(this, title, null, null, null, null), new LinearLayout.LayoutParams(-1, WorkUi.dp(this, 54)));
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setGravity(Gravity.CENTER);
        body.setPadding(WorkUi.dp(this, 24), WorkUi.dp(this, 24), WorkUi.dp(this, 24), WorkUi.dp(this, 24));
        // Subtracts 48 dp, which is the body's 24 dp padding on each side, from the shorter screen
        // side. For example, a 1080-pixel side with 144 pixels of padding gives 936.
        int side = Math.min(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels) - WorkUi.dp(this, 48);
        ImageView qr = new ImageView(this);
        qr.setBackgroundColor(0xffffffff);
        Bitmap bmp = QrUtil.make(content, Math.max(side, 240));
        if (bmp != null) qr.setImageBitmap(bmp);
        // Uses the same 240-pixel floor as the bitmap, so very small screens still get a 240-pixel
        // square.
        body.addView(qr, new LinearLayout.LayoutParams(Math.max(side, 240), Math.max(side, 240)));
        // QrUtil.make returns null for missing or empty content, and then the caption shows a
        // fallback message instead.
        TextView tv = WorkUi.sub(this, bmp == null ? "没有可显示的内容" : content);
        tv.setGravity(Gravity.CENTER);
        tv.setTextIsSelectable(true);
        tv.setPadding(0, WorkUi.dp(this, 14), 0, 0);
        body.addView(tv);
        // A weight of 1 with zero height lets the body fill all the space below the top bar.
        page.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(page);
    }
}
