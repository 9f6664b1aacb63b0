/*
 * Shows one picture at a time from a list of file rows passed as a JSON string in the rows extra,
 * starting at the pos extra. Swipes and the prev/next buttons move pos and call show. show loads
 * the file bytes through ContentCache on a worker thread, decodes a downsampled bitmap, and posts
 * it back only if the same picture is still current. The star button toggles a flag on the server
 * and mirrors it in the row object, and download hands the file to TransferManager with a transfer
 * dialog.
 */
package com.mivator.pan;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/** 大图查看。左/右滑切换同列表的图片，下载，收藏 */
public class PreviewActivity extends Activity {
    private ZoomImageView zoom;
    private TextView tvName;
    private ImageView btnStar;
    /**
     * Stays an empty array when the extra is missing or cannot be parsed; show then finds no row
     * and closes the screen.
     */
    private JSONArray rows = new JSONArray();
    private int pos = 0;
    private GestureDetector gestures;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!App.isLogin()) { finish(); return; }
        setContentView(R.layout.activity_preview);
        zoom = findViewById(R.id.zoom);
        tvName = findViewById(R.id.tvPName);
        btnStar = findViewById(R.id.btnStar);
        String raw = getIntent().getStringExtra("rows");
        if (raw != null) { try { rows = new JSONArray(raw); } catch (Exception e) { } }
        pos = getIntent().getIntExtra("pos", 0);
        gestures = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            // Returning true on down lets the detector see the rest of the gesture; without it
            // onFling would not fire.
            @Override public boolean onDown(MotionEvent e) { return true; }
            @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (e1 == null || e2 == null) return false;
                // 放大状态下不切换图片
                if (zoom.isZoomed()) return false;
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                // A fling turns the page only when it travels more than 80 px sideways and over
                // twice as far horizontally as vertically. A leftward swipe (dx < 0) goes to the
                // next picture.
                if (Math.abs(dx) > 80 && Math.abs(dx) > Math.abs(dy) * 2) {
                    if (dx < 0) next(); else prev();
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
        findViewById(R.id.btnPrev).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { prev(); } });
        findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { next(); } });
        findViewById(R.id.btnDown).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { download(); } });
        findViewById(R.id.btnStar).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { star(); } });
        Api.requestStorage(this);
        show();
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        return gestures.onTouchEvent(e) || super.onTouchEvent(e);
    }

    private void prev() { if (pos > 0) { pos--; show(); } else toast("已经是第一张了"); }
    private void next() { if (pos < rows.length() - 1) { pos++; show(); } else toast("已经是最后一张了"); }
    private JSONObject cur() { return rows.optJSONObject(pos); }

    private void show() {
        final JSONObject o = cur();
        // An out-of-range pos or an empty list yields no row, so the screen closes rather than
        // staying blank.
        if (o == null) { finish(); return; }
        final int id = o.optInt("id");
        final String name = Formats.prettyName(o.optString("name", "图片"));
        // The size field is preferred, then fsize, then 0. The size is part of the cache key
        // below, so a row whose size or name differs gets a different key.
        final long fsize = o.optLong("size", o.optLong("fsize", 0));
        tvName.setText((pos + 1) + "/" + rows.length() + " · " + name);
        applyStar("1".equals(o.optString("starred")));
        // The old bitmap is cleared first so the previous picture does not sit under the new title
        // while loading.
        zoom.setImageBitmap(null);
        // Records the position this load is for; on return it is compared with pos to drop stale
        // results.
        final int at = pos;
        new Thread(new Runnable() { public void run() {
            byte[] data = ContentCache.get("file:" + id + ":" + fsize + ":" + name, Api.fileUrl("file_download", String.valueOf(id)));
            Bitmap bmp = null;
            try {
                if (data != null) {
                    // 按屏幕尺寸抽样解码，避免大原图直接占满内存
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    // The first pass reads only the dimensions into opt, without allocating
                    // pixels.
                    opt.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(data, 0, data.length, opt);
                    opt.inJustDecodeBounds = false;
                    int want = Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
                    // Doubles the sample size while both halved dimensions still reach the larger
                    // screen side. For example, an 8000x6000 image on a 1080x2400 screen gives
                    // want 2400 and sample 2 (4000x3000 still reaches it), then stops because
                    // 8000/4 = 2000 is below 2400. If the bounds pass cannot read the header, the
                    // loop does not run and sample stays 1.
                    int sample = 1;
                    while (opt.outWidth / (sample * 2) >= want && opt.outHeight / (sample * 2) >= want) sample *= 2;
                    opt.inSampleSize = sample;
                    bmp = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
                }
            } catch (Exception e) { bmp = null; }
            final Bitmap result = bmp;
            runOnUiThread(new Runnable() { public void run() {
                // The decode may finish after the activity is closing, or after the user has paged on.
                if (isFinishing() || at != pos) return;
                // A null result covers both a failed fetch and a failed decode.
                if (result == null) toast("图片加载失败"); else zoom.setImageBitmap(result);
            } });
        } }).start();
    }

    private void download() {
        JSONObject o = cur(); if (o == null) return;
        int id = o.optInt("id");
        String name = Formats.prettyName(o.optString("name", "图片"));
        TransferDialog.show(PreviewActivity.this,
                TransferManager.get().download(PreviewActivity.this, Api.fileUrl("file_download", String.valueOf(id)), name, false));
    }

    private void star() {
        // The row object is captured now, because pos may change before the server replies.
        final JSONObject o = cur(); if (o == null || btnStar == null) return;
        // The button stays disabled until the reply arrives, so a second tap cannot start another
        // toggle while one is pending.
        btnStar.setEnabled(false);
        (new Thread(new Runnable() { public void run() {
            final JSONObject r = Api.call("star_toggle", "id", String.valueOf(o.optInt("id")));
            runOnUiThread(new Runnable() { public void run() {
                if (isFinishing()) return;
                if (btnStar != null) btnStar.setEnabled(true);
                if (r.optBoolean("ok", false)) {
                    // The new state is the inverse of the row's stored flag, not a value read from
                    // the reply. Writing it back into the row lets later show calls display the
                    // right star.
                    boolean now = !"1".equals(o.optString("starred"));
                    try { o.put("starred", now ? "1" : "0"); } catch (Exception e) { }
                    // After paging on, the star button belongs to another picture and is left alone.
                    if (o == cur()) applyStar(now);
                    toast(now ? "已收藏" : "已取消收藏");
                } else toast(r.optString("msg", "操作失败"));
            } });
        } })).start();
    }

    private void applyStar(boolean on) {
        if (btnStar == null) return;
        btnStar.setImageResource(on ? R.drawable.ic_action_star_filled : R.drawable.ic_action_star);
        // A starred picture gets the filled icon with a fixed tint, and the content description
        // changes with it.
        if (on) btnStar.setColorFilter(0xFFF5A623); else btnStar.clearColorFilter();
        btnStar.setContentDescription(on ? "已收藏" : "收藏");
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
