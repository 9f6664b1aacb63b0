/*
 * Shows the logged-in user's image files in a grid and lets them upload more images. onCreate
 * sends a logged-out user to LoginActivity, paints the last cached listing from Db, then calls
 * refresh, which fetches file_list on a background thread, stores successful replies under a
 * per-user key and passes them to apply. apply fills GridAdapter and switches between the grid and
 * the empty box. Each cell's thumbnail is downloaded and decoded on a shared three-thread pool and
 * kept in an in-memory LruCache. A finished successful upload triggers another refresh.
 */
package com.mivator.pan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** 图片库视图：用 file_list 的 type=image 过滤列出图片文件。 */
public class GalleryActivity extends Activity {

    /**
     * Static, so every instance of this screen shares it and at most three thumbnails load at
     * once; results for a finishing activity are dropped on the UI thread rather than cancelled.
     */
    private static final ExecutorService THUMBS = Executors.newFixedThreadPool(3);

    private GridView grid;
    private GridAdapter adapter;
    private View emptyBox;
    private TextView tvTitle;
    /**
     * Set and cleared only on the UI thread, so a refresh tapped while one is running is ignored
     * instead of starting a second request.
     */
    private boolean loading = false;
    /**
     * onResume runs right after onCreate, which has already called refresh; skipping that first
     * call avoids a duplicate request, while later resumes reload the list.
     */
    private boolean firstResume = true;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        if (!App.isLogin()) { startActivity(new Intent(this, LoginActivity.class)); finish(); return; }
        setContentView(R.layout.activity_gallery);
        grid = findViewById(R.id.grid);
        // 网格列数跟着屏幕宽度走：每列大约 110dp，并把列数钳在 3~5 列。
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int wdp = Math.round(dm.widthPixels / dm.density);
        // Example: a 411dp-wide screen gives 411/110 = 3 columns, while 800dp gives 7, which is
        // clamped to 5.
        grid.setNumColumns(Math.max(3, Math.min(5, wdp / 110)));
        emptyBox = findViewById(R.id.emptyBox);
        tvTitle = findViewById(R.id.tvTitle);
        adapter = new GridAdapter();
        grid.setAdapter(adapter);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
        findViewById(R.id.btnRefresh).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { refresh(); } });
        // 选择本地图片上传进图库
        findViewById(R.id.btnUpload).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_GET_CONTENT); i.setType("image/*"); i.addCategory(Intent.CATEGORY_OPENABLE);
                // Request code 31 is the value onActivityResult checks before starting an upload.
                startActivityForResult(Intent.createChooser(i, "选择要上传的图片"), 31);
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                Intent it = new Intent(GalleryActivity.this, PreviewActivity.class);
                // Hands the preview the whole current list as a JSON string together with the
                // tapped index.
                it.putExtra("rows", adapter.rows.toString()); it.putExtra("pos", pos); startActivity(it);
            }
        });
        // Painting the cached listing first fills the grid before the network answers; an
        // unparsable cache entry is ignored and refresh still runs.
        String c = Db.get(cacheKey());
        if (c != null) { try { apply(new JSONObject(c)); } catch (Exception e) {} }
        refresh();
    }
    @Override protected void onResume() { super.onResume(); if (firstResume) { firstResume = false; return; } refresh(); }
    /**
     * Including the stored username keeps each account's cached listing separate; with no stored
     * name the key uses an empty name.
     */
    private String cacheKey() { return "u:" + App.prefs().getString("username", "") + "|gallery"; }

    private void apply(JSONObject r) {
        // A null reply or one lacking data or files becomes an empty list, which shows the empty
        // box and the plain title.
        JSONObject data = r == null ? null : r.optJSONObject("data");
        JSONArray arr = data != null ? data.optJSONArray("files") : null;
        adapter.replace(arr);
        int n = adapter.getCount();
        tvTitle.setText(n > 0 ? "图片库 · " + n + " 张" : "图片库");
        boolean empty = n == 0; grid.setVisibility(empty ? View.GONE : View.VISIBLE); emptyBox.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    private void refresh() {
        if (loading) return; loading = true;
        new Thread(new Runnable() { public void run() {
            final JSONObject r = Api.call("file_list", "type", "image", "folder_id", "0", "q", "");
            // Only successful replies are cached, so a failed request never overwrites the last
            // good listing.
            if (r.optBoolean("ok")) { try { Db.put(cacheKey(), r.toString()); } catch (Exception e) {} }
            runOnUiThread(new Runnable() { public void run() {
                loading = false;
                if (!r.optBoolean("ok")) {
                    // On failure the grid keeps whatever it already shows; the toast differs
                    // depending on whether a cached listing exists.
                    if (Db.get(cacheKey()) == null) toast(r.optString("msg", "加载失败")); else toast("当前离线，显示的是缓存图片");
                    return;
                }
                apply(r);
            }});
        }}).start();
    }

    @Override protected void onActivityResult(int req, int code, Intent d) {
        super.onActivityResult(req, code, d);
        if (req == 31 && code == RESULT_OK && d != null && d.getData() != null) { uploadImage(d.getData()); }
    }
    private void uploadImage(final Uri uri) {
        // Uploads into folder 0, the same folder_id the listing requests.
        final TransferTask t = TransferManager.get().upload(this, uri, 0);
        TransferManager.get().addListener(new TransferManager.Listener() {
            public void onUpdate(TransferTask task) {
                // The listener sees updates for every transfer, so it ignores other task ids and
                // unfinished states, then unregisters itself so it acts once.
                if (task == null || task.id != t.id || !task.finished()) return;
                TransferManager.get().removeListener(this);
                // 状态 2：上传成功
                if (task.status == 2) runOnUiThread(new Runnable() { public void run() { refresh(); } });
            }
        });
        TransferDialog.show(this, t);
    }

    /** 后台线程下载缩略图（按文件 id 缓存进 ContentCache） */
    private Bitmap thumbOf(int id) {
        Bitmap hit = cache.get(id);
        if (hit != null) return hit;
        // A memory hit skips the download; otherwise ContentCache is asked for the bytes under the
        // key "img:" plus the id.
        byte[] data = ContentCache.get("img:" + id, Api.fileUrl("file_download", String.valueOf(id)));
        Bitmap src = null;
        // 先只读尺寸，按 500px 上限算采样率再解码
        if (data != null) {
            try {
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(data, 0, data.length, o);
                int s = sampleOf(o.outWidth, o.outHeight, 500);
                o.inJustDecodeBounds = false; o.inSampleSize = s;
                // If the bytes are not a decodable image this returns null, nothing is cached, and
                // a later call retries.
                src = BitmapFactory.decodeByteArray(data, 0, data.length, o);
            } catch (Exception e) { src = null; }
        }
        if (src != null) cache.put(id, src);
        return src;
    }
    /**
     * Returns the smallest power of two that brings both sides down to at most t. For example,
     * 4000×3000 with t=500 gives 8, which decodes to 500×375. If both sides are at most t, it
     * returns 1.
     */
    private static int sampleOf(int w, int h, int t) { int s = 1; while ((w / s) > t || (h / s) > t) s *= 2; return s; }

    /** LruCache 按「一张图片」计 1 个单位，最多 48 项。 */
    private static final int MAX_THUMB = 48;
    /**
     * Counting every bitmap as one unit limits the cache by count, not bytes; with the 500px cap
     * each entry is at most about 500×500 pixels.
     */
    private final LruCache<Integer, Bitmap> cache = new LruCache<Integer, Bitmap>(MAX_THUMB) {
        @Override protected int sizeOf(Integer k, Bitmap b) { return 1; }
    };

    /** 网格 + 懒加载缩略图 */
    class GridAdapter extends BaseAdapter {
        JSONArray rows = new JSONArray();
        /**
         * A null array becomes an empty one so getCount and getView never read null.
         */
        void replace(JSONArray a) { rows = (a == null ? new JSONArray() : a); notifyDataSetChanged(); }
        public int getCount() { return rows.length(); }
        public Object getItem(int p) { return rows.optJSONObject(p); }
        public long getItemId(int p) { return p; }
        public View getView(int pos, View cv, ViewGroup parent) {
            // Reuses recycled cells through the Holder stored in the view tag, inflating and
            // tagging only new ones.
            Holder h; if (cv == null) { cv = LayoutInflater.from(GalleryActivity.this).inflate(R.layout.item_grid, parent, false); cv.setClipToOutline(true); h = new Holder(); h.iv = cv.findViewById(R.id.ivThumb); h.tv = cv.findViewById(R.id.tvGName); cv.setTag(h); } else h = (Holder) cv.getTag();
            final JSONObject f = rows.optJSONObject(pos); if (f == null) return cv;
            final int id = f.optInt("id");
            // The image is cleared and the view retagged with the new id because a recycled cell
            // may still have a load running for its old file; the callback finds its target by
            // tag, so an old result cannot land on the reused cell.
            h.iv.setImageBitmap(null); h.iv.setTag(id);
            h.tv.setText(Formats.prettyName(f.optString("name", "")));
            // Queued on every getView call, including for ids already in memory, where thumbOf
            // returns the cached bitmap at once.
            THUMBS.execute(new Runnable() { public void run() {
                final Bitmap bmp = thumbOf(id);
                runOnUiThread(new Runnable() { public void run() {
                    if (isFinishing()) return;
                    ImageView iv = grid.findViewWithTag(id);
                    if (iv != null && bmp != null) iv.setImageBitmap(bmp);
                }});
            }});
            return cv;
        }
        private class Holder { ImageView iv; TextView tv; }
    }

    private void toast(String m) { Toast.makeText(this, m, Toast.LENGTH_SHORT).show(); }
}
