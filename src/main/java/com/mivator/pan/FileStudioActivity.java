/*
 * Hub of file tools. Each card opens the cloud picker with its request code. onActivityResult
 * parses the returned ids and names, checks the file type for that tool, and then opens the tag
 * screen, runs a job right away, or first asks for parameters in a dialog. Jobs run on a worker
 * thread behind a modal progress dialog. FileVipLocal.fetch makes the cloud file local, PdfLab or
 * MediaLab writes output into cache/studio, and a non-null result is passed to TransferManager for
 * upload. Any exception from a job becomes a failure toast showing its message.
 */
package com.mivator.pan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 文件工坊（模块 studio）：从云盘选文件，下载到缓存，用 PdfLab / MediaLab 在手机上处理，
 * 结果传回云盘根目录；另有标签备注入口。
 */
public class FileStudioActivity extends Activity {
    /**
     * The request codes also identify the tool; onActivityResult branches on them.
     */
    private static final int REQ_MERGE = 601, REQ_PAGES = 602, REQ_SPLIT = 603, REQ_GIF = 604, REQ_AUDIO = 605, REQ_TAGS = 606;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        if (!App.isLogin()) { startActivity(new Intent(this, LoginActivity.class)); finish(); return; }
        LinearLayout page = WorkUi.page(this);
        page.addView(WorkUi.topBar(this, "文件工坊", "PDF、视频、音频在手机上处理，结果存回云盘", null, null, null), new LinearLayout.LayoutParams(-1, WorkUi.dp(this, 54)));
        ScrollView sv = new ScrollView(this);
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setPadding(WorkUi.dp(this, 16), WorkUi.dp(this, 6), WorkUi.dp(this, 16), WorkUi.dp(this, 24));
        sv.addView(c);
        tool(c, "PDF 合并", "选两个以上 PDF，按选择顺序合成一个", REQ_MERGE);
        tool(c, "PDF 页面处理", "按页码挑页，可旋转、加文字水印", REQ_PAGES);
        tool(c, "PDF 按页拆分", "每页一个 PDF，打成 zip", REQ_SPLIT);
        tool(c, "视频转 GIF", "取视频开头几秒做成动图", REQ_GIF);
        tool(c, "音频裁剪", "按起止秒数截取一段音频", REQ_AUDIO);
        tool(c, "标签备注", "给云盘文件加标签和备注", REQ_TAGS);
        page.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(page);
    }

    private void tool(LinearLayout parent, String title, String desc, final int req) {
        LinearLayout card = WorkUi.card(this);
        card.addView(WorkUi.title(this, title, 14));
        TextView d = WorkUi.sub(this, desc);
        d.setPadding(0, WorkUi.dp(this, 4), 0, WorkUi.dp(this, 10));
        card.addView(d);
        card.addView(WorkUi.button(this, "选择文件", false, new View.OnClickListener() { public void onClick(View v) {
            Intent i = new Intent(FileStudioActivity.this, CloudFilePickerActivity.class);
            // Only merge allows multiple picks. "any" lists every file, and types are checked
            // after the pick.
            i.putExtra("multi", req == REQ_MERGE);
            i.putExtra("filter", "any");
            i.putExtra("title", "选择文件");
            startActivityForResult(i, req);
        }}), new LinearLayout.LayoutParams(-1, WorkUi.dp(this, 40)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = WorkUi.dp(this, 12);
        parent.addView(card, lp);
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // A cancel, or a result without ids, does nothing.
        if (res != RESULT_OK || data == null || data.getStringExtra("ids") == null) return;
        String[] idText = data.getStringExtra("ids").split(",");
        // 文件名里也可能有逗号：按 id 个数切，多出来的都归最后一个
        String[] names = String.valueOf(data.getStringExtra("names")).split(",", idText.length);
        final List<Integer> ids = new ArrayList<Integer>();
        final List<String> fileNames = new ArrayList<String>();
        for (int i = 0; i < idText.length; i++) {
            // A non-numeric id is skipped together with the name at the same index, so ids and
            // fileNames stay paired. For example, ids "12,x,30" with names "a,b,c" give [12, 30]
            // and [a, c].
            try { ids.add(Integer.parseInt(idText[i].trim())); } catch (Exception e) { continue; }
            fileNames.add(i < names.length ? names[i] : "文件");
        }
        if (ids.isEmpty()) { toast("文件信息不完整"); return; }
        final int id = ids.get(0);
        final String name = fileNames.get(0);
        // Strips only the last extension. For example, "report.v2.pdf" becomes "report.v2", and a
        // name without a dot is unchanged.
        final String base = Formats.prettyName(name).replaceAll("\\.[^.]*$", "");
        // The type is judged from the name alone, with an empty mime.
        final int kind = FileKinds.of("", name, false);
        // Tagging opens FileTagActivity for the first picked file, with no processing.
        if (req == REQ_TAGS) { startActivity(new Intent(this, FileTagActivity.class).putExtra("id", id).putExtra("name", name)); return; }
        if (req == REQ_MERGE) {
            // 多选时文件名按逗号拼接，名字里带逗号就对不齐：不按名字判断类型，不是 PDF 的由 PdfLab 打开时报错
            if (ids.size() < 2) { toast("至少选两个 PDF"); return; }
            run(new Callable<File>() { public File call() throws Exception {
                List<File> in = new ArrayList<File>();
                // Files are fetched one at a time in pick order, so the merged PDF follows the
                // selection order.
                for (int i = 0; i < ids.size(); i++) in.add(FileVipLocal.fetch(FileStudioActivity.this, ids.get(i), fileNames.get(i)));
                return PdfLab.merge(in, out(base + "_合并.pdf"));
            }});
            return;
        }
        // Type checks run before any parameter dialog, so a wrong file is rejected without
        // prompting.
        if ((req == REQ_PAGES || req == REQ_SPLIT) && kind != FileKinds.PDF) { toast("请选择 PDF 文件"); return; }
        if (req == REQ_GIF && kind != FileKinds.VIDEO) { toast("请选择视频文件"); return; }
        if (req == REQ_AUDIO && kind != FileKinds.AUDIO) { toast("请选择音频文件"); return; }
        if (req == REQ_GIF) {
            run(new Callable<File>() { public File call() throws Exception {
                // GIF conversion asks for nothing; fixed arguments are passed straight to
                // MediaLab.
                return MediaLab.videoToGif(FileVipLocal.fetch(FileStudioActivity.this, id, name), out(base + ".gif"), 5, 8, 360);
            }});
            return;
        }
        // The hint list sets how many fields the dialog shows: three for page processing, one for
        // splitting, two for audio trimming.
        String[] hints = req == REQ_PAGES ? new String[]{"页码范围，如 1-3,5（留空为全部）", "旋转角度：0 / 90 / 180 / 270", "水印文字（可留空）"}
                : req == REQ_SPLIT ? new String[]{"页码范围，如 1-3,5（留空为全部）"}
                : new String[]{"开始秒数", "结束秒数（0 为到结尾）"};
        askThen(req, hints, id, name, base);
    }

    /** 先问参数，再处理 */
    private void askThen(final int req, String[] hints, final int id, final String name, final String base) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        final List<EditText> fields = new ArrayList<EditText>();
        for (String h : hints) {
            EditText et = new EditText(this);
            et.setHint(h);
            et.setSingleLine(true);
            // Hints containing 秒 or 角度 get a numeric keyboard; page ranges and watermark text stay
            // free text.
            if (h.contains("秒") || h.contains("角度")) et.setInputType(InputType.TYPE_CLASS_NUMBER);
            box.addView(et);
            fields.add(et);
        }
        new GlassDialog.Builder(this).setTitle(Formats.prettyName(name)).setView(box)
                .setPositiveButton("开始处理", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                    // Field texts are read on the UI thread when the button is pressed, before the
                    // worker starts. Fields that do not exist read as "".
                    final String a = fields.get(0).getText().toString().trim();
                    final String b = fields.size() > 1 ? fields.get(1).getText().toString().trim() : "";
                    final String c = fields.size() > 2 ? fields.get(2).getText().toString().trim() : "";
                    run(new Callable<File>() { public File call() throws Exception {
                        File in = FileVipLocal.fetch(FileStudioActivity.this, id, name);
                        // An empty angle becomes 0. Non-numeric text throws inside the job and
                        // ends as a failure toast.
                        if (req == REQ_PAGES) return PdfLab.transform(in, a, b.length() == 0 ? 0 : Integer.parseInt(b), c, 1400, 150, out(base + "_处理.pdf"));
                        if (req == REQ_SPLIT) return PdfLab.splitToZip(in, a, 1400, out(base + "_拆分.zip"));
                        // Seconds become milliseconds, so "12" gives 12000. Empty fields give 0,
                        // and an end of 0 means to the end, as the hint says.
                        long start = a.length() == 0 ? 0 : Long.parseLong(a) * 1000L, end = b.length() == 0 ? 0 : Long.parseLong(b) * 1000L;
                        return MediaLab.audioTrim(in, start, end, out(base + "_裁剪.m4a"));
                    }});
                }}).setNegativeButton("取消", null).show();
    }

    private File out(String name) {
        // Output names come from the source name, so processing the same file again targets the
        // same path.
        File dir = new File(getCacheDir(), "studio");
        dir.mkdirs();
        return new File(dir, Formats.safeName(name));
    }

    /** 后台处理，成功后把结果上传到云盘根目录 */
    private void run(final Callable<File> job) {
        // Indeterminate and not cancelable, so the user waits until the job ends.
        final ProgressDialog pd = ProgressDialog.show(this, null, "正在处理…", true, false);
        new Thread(new Runnable() { public void run() {
            File result = null;
            String err = null;
            // Any Throwable counts as failure, reported by its message or, when that is null, by
            // its class name.
            try { result = job.call(); } catch (Throwable e) { err = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage(); }
            final File r = result;
            final String e = err;
            runOnUiThread(new Runnable() { public void run() {
                // Dismissed before the finishing check, so the dialog is closed even when the
                // screen is going away.
                try { pd.dismiss(); } catch (Exception ignored) {}
                if (isFinishing()) return;
                if (r == null) { toast("处理失败：" + e); return; }
                // The result goes to the shared TransferManager as a file URI.
                TransferManager.get().upload(FileStudioActivity.this, Uri.fromFile(r), 0);
                toast("已生成「" + r.getName() + "」，正在上传到云盘");
            }});
        }}).start();
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
