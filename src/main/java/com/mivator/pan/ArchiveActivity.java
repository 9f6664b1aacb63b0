/*
 * Browses the entries of an archive file stored on the server and previews single entries inside
 * it. A background request fills all with every entry. renderDir copies the entries directly
 * inside currentDir into entries, which the adapter shows. Tapping a directory changes currentDir
 * and re-renders, and Back climbs one level before leaving. Tapping an image, text or Office entry
 * fetches its bytes off the main thread and shows them in a dialog.
 */
package com.mivator.pan;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArchiveActivity extends Activity {
    /**
     * Limit of 2,097,152 bytes that applies to a text entry, to each Office XML part read and to
     * the gathered Office text.
     */
    private static final int MAX_TEXT_PREVIEW = 2 * 1024 * 1024;
    // 图片解码的最大边长，超过则按 2 的倍数降采样
    private static final int MAX_IMAGE_SIDE = 1600;

    private int fileId;
    private String fileName;
    private JSONArray entries = new JSONArray();   // 当前目录下展示的条目
    private JSONArray all = new JSONArray();       // 服务端返回的全部条目（含子孙路径）
    private String currentDir = "";                // 当前所在目录（"" 为根，否则以 / 结尾）
    private EntryAdapter adapter;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Without a login the screen closes before any layout is set or request is made.
        if (!App.isLogin()) { finish(); return; }
        setContentView(R.layout.activity_archive);
        fileId = getIntent().getIntExtra("id", 0);
        fileName = Formats.prettyName(getIntent().getStringExtra("name"));
        ((TextView) findViewById(R.id.tvArchiveTitle)).setText(fileName);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { goUpOrFinish(); } });
        findViewById(R.id.btnArchiveDownload).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Downloads the whole archive, not a single entry, through the shared transfer manager
            // and shows the dialog for that task.
            TransferTask t = TransferManager.get().download(ArchiveActivity.this, Api.fileUrl("file_download", String.valueOf(fileId)), fileName, false);
            TransferDialog.show(ArchiveActivity.this, t);
        }});

        ListView list = findViewById(R.id.archiveList);
        list.setEmptyView(findViewById(R.id.archiveEmpty));
        adapter = new EntryAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() { public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes entries directly because the adapter reads the same array. A
            // directory opens by its full path, which keeps the trailing slash that openDir
            // requires.
            JSONObject e = entries.optJSONObject(position); if (e == null) return;
            if (e.optBoolean("dir")) { openDir(e.optString("fullName", "")); return; }
            String mime = e.optString("mime", ""); String low = e.optString("name", "").toLowerCase();
            boolean office = low.endsWith(".docx") || low.endsWith(".xlsx") || low.endsWith(".pptx");
            // Office files are picked by name extension, whatever their mime type; every other
            // type only gets a toast.
            if (mime.startsWith("image/") || mime.startsWith("text/") || office) preview(e); else toast("这个类型暂不支持内嵌预览，请下载压缩包后用解压软件打开");
        }});
        load();
    }

    private void load() {
        new Thread(new Runnable() { public void run() {
            // The request blocks, so it runs on a worker thread; the result is applied on the UI
            // thread and dropped if the activity is already finishing.
            final JSONObject response = Api.call("archive_list", "id", String.valueOf(fileId));
            runOnUiThread(new Runnable() { public void run() {
                if (isFinishing()) return;
                // On failure the server message is shown in the empty view, and all keeps its
                // previous contents.
                if (!response.optBoolean("ok")) { ((TextView) findViewById(R.id.tvArchiveEmpty)).setText(response.optString("msg", "压缩包读取失败")); return; }
                JSONObject data = response.optJSONObject("data");
                all = data == null ? new JSONArray() : data.optJSONArray("entries");
                if (all == null) all = new JSONArray();
                currentDir = "";
                renderDir();
            }});
        }}).start();
    }

    /** 根据 currentDir 把 all 里直接位于该目录下的条目挑出来展示（只一层，不递归）。 */
    private void renderDir() {
        entries = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject e = all.optJSONObject(i);
            if (e == null || e.optInt("index", -1) < 0) continue;        // 跳过没有 index 的条目
            String fullName = e.optString("name", "");
            if (!fullName.startsWith(currentDir)) continue;
            // With currentDir "a/": "a/b.txt" gives rel "b.txt" and is shown, "a/c/" gives "c/"
            // and is shown as directory "c", and "a/c/d.txt" gives "c/d.txt" with an inner slash
            // and is skipped.
            String rel = fullName.substring(currentDir.length());
            if (rel.length() == 0) continue;
            int slash = rel.indexOf('/');
            // 直接在当前目录下：要么无斜杠，要么只有尾部斜杠（目录本身）
            if (slash >= 0 && slash != rel.length() - 1) continue;
            // Each shown entry is a new object that holds the full path for navigation and the
            // one-level name for display; an entry whose object cannot be built is left out.
            try {
                JSONObject o = new JSONObject();
                o.put("index", e.optInt("index", -1));
                o.put("fullName", fullName);
                if (rel.endsWith("/")) rel = rel.substring(0, rel.length() - 1);
                o.put("name", rel);
                o.put("size", e.optLong("size", 0));
                o.put("mime", e.optString("mime", ""));
                o.put("dir", e.optBoolean("dir"));
                entries.put(o);
            } catch (Exception ignore) {}
        }
        TextView sub = findViewById(R.id.tvArchiveSub);
        String where = currentDir.length() == 0 ? "根目录" : "当前：" + currentDir;
        sub.setText(where + " · " + entries.length() + " 个条目");
        // entries is replaced rather than edited, so the adapter must be told to re-read it.
        adapter.notifyDataSetChanged();
    }

    private void openDir(String fullDir) {
        if (fullDir == null || fullDir.length() == 0 || !fullDir.endsWith("/")) return;
        currentDir = fullDir;
        renderDir();
        ListView list = findViewById(R.id.archiveList);
        // Scrolls to the first row, since the old scroll position does not carry over to the new
        // listing.
        if (list != null) list.setSelection(0);
    }

    private void goUpOrFinish() {
        if (currentDir.length() == 0) { finish(); return; }
        String trimmed = currentDir.substring(0, currentDir.length() - 1);   // 去尾斜杠
        // Example: "a/b/" trims to "a/b", its last slash is at 1, so the parent is "a/"; "a/"
        // trims to "a" with no slash, so the parent is the root "".
        int cut = trimmed.lastIndexOf('/');
        String parent = cut >= 0 ? trimmed.substring(0, cut + 1) : "";
        currentDir = parent;
        renderDir();
        ListView list = findViewById(R.id.archiveList);
        if (list != null) list.setSelection(0);
    }

    @Override public void onBackPressed() {
        // Back pops directories first and leaves the screen only at the root.
        if (currentDir.length() > 0) goUpOrFinish(); else super.onBackPressed();
    }

    private void preview(JSONObject e) {
        final String name = e.optString("name", "文件");
        final String mime = e.optString("mime", "");
        final int index = e.optInt("index", -1);
        final String low = name.toLowerCase();
        final boolean office = low.endsWith(".docx") || low.endsWith(".xlsx") || low.endsWith(".pptx");
        toast("正在打开 " + name);
        new Thread(new Runnable() { public void run() {
            // Blocking fetch through ContentCache under a key built from fileId and the entry
            // index; null means the read failed, which is reported on the UI thread.
            final byte[] raw = ContentCache.get("archive:" + fileId + ":" + index,
                    Api.url("archive_entry") + "&id=" + fileId + "&index=" + index);
            // Office files are zip containers: their XML parts are reduced to plain text here, off
            // the main thread, instead of decoding the container bytes.
            final String docText = office && raw != null && raw.length <= MAX_TEXT_PREVIEW ? officeText(raw) : null;
            runOnUiThread(new Runnable() { public void run() {
                if (isFinishing()) return;
                if (raw == null) { toast("读取失败"); return; }
                if (mime.startsWith("image/")) {
                    Bitmap bmp = decodeImage(raw);
                    if (bmp == null) { toast("图片解码失败，可能文件过大"); return; }
                    ImageView image = new ImageView(ArchiveActivity.this);
                    image.setAdjustViewBounds(true); image.setScaleType(ImageView.ScaleType.FIT_CENTER); image.setImageBitmap(bmp);
                    new GlassDialog.Builder(ArchiveActivity.this).setTitle(name).setView(image).setPositiveButton("关闭", null).show();
                } else {
                    // By this point raw is non-null and within the limit for Office files, so
                    // docText has been computed and is not null when it is read below.
                    if (raw.length > MAX_TEXT_PREVIEW) { toast("文本超过 2MB，请下载压缩包后查看"); return; }
                    TextView view = new TextView(ArchiveActivity.this);
                    if (office) { if (docText.length() == 0) { toast("没有读到文档文字，请下载压缩包后查看"); return; } view.setText(docText); }
                    else try { view.setText(new String(raw, "UTF-8")); } catch (Exception ex) { view.setText(new String(raw)); }
                    view.setTextSize(12); view.setTextColor(0xFF3A4152); view.setLineSpacing(0, 1.25f); view.setTextIsSelectable(true);
                    ScrollView scroll = new ScrollView(ArchiveActivity.this); scroll.addView(view);
                    new GlassDialog.Builder(ArchiveActivity.this).setTitle(name).setView(scroll).setPositiveButton("关闭", null).show();
                }
            }});
        }}).start();
    }

    /**
     * A bounds-only pass reads the size, then the scale doubles until both sides fit
     * MAX_IMAGE_SIDE: 4000x3000 tries 1, then 2 (2000 is still too wide), and settles on 4, about
     * 1000x750. If the bounds cannot be read, scale stays 1. Running out of memory returns null.
     */
    private Bitmap decodeImage(byte[] data) {
        BitmapFactory.Options o = new BitmapFactory.Options(); o.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, o);
        int scale = 1;
        while (o.outWidth / scale > MAX_IMAGE_SIDE || o.outHeight / scale > MAX_IMAGE_SIDE) scale *= 2;
        BitmapFactory.Options opts = new BitmapFactory.Options(); opts.inSampleSize = scale;
        try { return BitmapFactory.decodeByteArray(data, 0, data.length, opts); } catch (OutOfMemoryError e) { return null; }
    }

    /**
     * Text of a docx/xlsx/pptx: word/document.xml, xl/sharedStrings.xml and ppt/slides/slide*.xml
     * with the tags removed, one line per paragraph or cell string. Reading stops at about
     * MAX_TEXT_PREVIEW per part and in all. Unreadable bytes give "".
     */
    private static String officeText(byte[] raw) {
        StringBuilder sb = new StringBuilder();
        try {
            ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(raw));
            // Matching parts are read in zip order, and the loop stops once the gathered text
            // reaches MAX_TEXT_PREVIEW.
            for (ZipEntry z; sb.length() < MAX_TEXT_PREVIEW && (z = zin.getNextEntry()) != null; ) {
                String n = z.getName();
                if (!n.equals("word/document.xml") && !n.equals("xl/sharedStrings.xml") && !(n.startsWith("ppt/slides/slide") && n.endsWith(".xml"))) continue;
                ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buf = new byte[8192];
                // Each part is copied only up to the limit, so a very large part is cut off near 2
                // MB.
                for (int k; out.size() < MAX_TEXT_PREVIEW && (k = zin.read(buf)) > 0; ) out.write(buf, 0, k);
                // Paragraph and shared-string closing tags become newlines first, because the next
                // replacement strips every tag and would otherwise run the lines together.
                String xml = out.toString("UTF-8").replaceAll("</(w:p|a:p|si)>", "\n").replaceAll("<[^>]+>", "");
                // "&amp;" is decoded last so that text such as "&amp;lt;" ends as the literal
                // "&lt;" instead of becoming "<".
                sb.append(xml.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&"));
            }
            zin.close();
        } catch (Exception ex) { return ""; }
        return sb.toString().trim();
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    /**
     * Holds no data of its own; rows come from whatever array the activity last assigned to
     * entries, by position.
     */
    class EntryAdapter extends BaseAdapter {
        public int getCount() { return entries.length(); }
        public Object getItem(int pos) { return entries.optJSONObject(pos); }
        public long getItemId(int pos) { return pos; }
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) row = LayoutInflater.from(ArchiveActivity.this).inflate(R.layout.item_archive, parent, false);
            JSONObject e = entries.optJSONObject(position);
            ImageView icon = row.findViewById(R.id.ivArchiveIcon);
            TextView name = row.findViewById(R.id.tvArchiveName);
            TextView meta = row.findViewById(R.id.tvArchiveMeta);
            TextView action = row.findViewById(R.id.tvArchiveAction);
            if (e == null) return row;
            String displayName = Formats.prettyName(e.optString("name", "文件"));
            boolean dir = e.optBoolean("dir");
            String mime = e.optString("mime", "");
            name.setText(displayName);
            icon.setImageResource(dir ? Icons.folder() : Icons.file(displayName, mime, false));
            if (dir) {
                meta.setText("文件夹");
                action.setText("进入");
            } else {
                meta.setText(Formats.human(e.optLong("size", 0)) + " · " + (mime.startsWith("image/") ? "图片" : (mime.startsWith("text/") ? "文本" : "文件")));
                // Only image and text rows show the "预览" hint, and directories show "进入".
                action.setText(mime.startsWith("image/") || mime.startsWith("text/") ? "预览" : "");
            }
            return row;
        }
    }
}
