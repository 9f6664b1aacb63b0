/*
 * Lets a logged-in user search their cloud files by typing, by speaking, or through a query passed
 * in the launching intent. Each query goes to search(), which calls "vip_search" on a background
 * thread. If that call fails, it fetches the whole file list and filters names on the device.
 * Either result set is drawn as tappable rows, and a tap opens an image previewer, a document
 * previewer or a download, depending on the file's kind. The speech recognizer is created on first
 * use, reused after that, and released in onDestroy; microphone permission is requested first when
 * it is missing.
 */
package com.mivator.pan;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchActivity extends Activity {

    /**
     * Request code that onRequestPermissionsResult checks to recognise the microphone permission
     * request.
     */
    private static final int REQ_AUDIO = 503;
    private EditText input;
    /**
     * Shared status line; search, the fallback and the recognizer callbacks all overwrite it, so
     * the last writer wins.
     */
    private TextView hint;
    /**
     * Container for result rows; it is cleared at the start of each search and again in render.
     */
    private LinearLayout results;
    /**
     * Null until the first voice search; after that it is reused, and it is cancelled and
     * destroyed in onDestroy.
     */
    private SpeechRecognizer recognizer;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Without a login, the activity redirects and finishes; the return keeps buildUi from
        // running on a finishing activity.
        if (!App.isLogin()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish(); return;
        }
        buildUi();
    }

    private void buildUi() {
        LinearLayout root = WorkUi.page(this);
        root.addView(WorkUi.topBar(this, "搜索",
                "文件名、文档内容、代码和笔记", null, null, null),
                new LinearLayout.LayoutParams(-1, WorkUi.dp(this, 54)));

        LinearLayout search = WorkUi.card(this);
        LinearLayout sr = new LinearLayout(this);
        sr.setGravity(Gravity.CENTER_VERTICAL);
        input = new EditText(this);
        input.setHint("输入文件名、文档内容或关键词");
        input.setSingleLine(true);
        input.setTextSize(13);
        input.setTextColor(0xff101326);
        input.setHintTextColor(0xffa0a6b8);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setBackgroundResource(R.drawable.glass_input);
        input.setPadding(WorkUi.dp(this, 12), 0, WorkUi.dp(this, 12), 0);
        // Width 0 with weight 1 gives the field whatever width the two fixed-width buttons leave.
        sr.addView(input, new LinearLayout.LayoutParams(0,
                WorkUi.dp(this, 46), 1));

        TextView vb = WorkUi.button(this, "语音", false,
                new View.OnClickListener() { @Override public void onClick(View v) { voice(); } });
        LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(
                WorkUi.dp(this, 54), WorkUi.dp(this, 46));
        vp.leftMargin = WorkUi.dp(this, 8); sr.addView(vb, vp);

        TextView go = WorkUi.button(this, "搜索", true,
                new View.OnClickListener() { @Override public void onClick(View v) { search(); } });
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(
                WorkUi.dp(this, 62), WorkUi.dp(this, 46));
        gp.leftMargin = WorkUi.dp(this, 8); sr.addView(go, gp);
        search.addView(sr);

        hint = new TextView(this);
        hint.setText("支持文件名搜索；VIP 可搜索文档、代码、压缩包内文字");
        hint.setTextSize(10.5f); hint.setTextColor(0xff6b7280);
        hint.setPadding(0, WorkUi.dp(this, 8), 0, 0);
        search.addView(hint);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2);
        sp.topMargin = WorkUi.dp(this, 12); root.addView(search, sp);

        ScrollView sv = new ScrollView(this); sv.setFillViewport(true);
        results = new LinearLayout(this); results.setOrientation(LinearLayout.VERTICAL);
        results.setPadding(WorkUi.dp(this, 16), WorkUi.dp(this, 12),
                WorkUi.dp(this, 16), WorkUi.dp(this, 24));
        sv.addView(results);
        // Height 0 with weight 1 makes the result list fill the page below the search card.
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        // An optional "q" extra fills the field and starts a search; null, blank or
        // whitespace-only values are ignored.
        String q = getIntent().getStringExtra("q");
        if (q != null && q.trim().length() > 0) {
            input.setText(q.trim()); input.setSelection(input.getText().length());
            // Posting to the view queues the search to run after onCreate returns, rather than
            // during setup.
            input.post(new Runnable() { @Override public void run() { search(); } });
        }
    }

    private void search() {
        final String q = input.getText().toString().trim();
        // The query is checked after trimming, so " a " becomes "a", has length 1, and is rejected
        // without a request.
        if (q.length() < 2) { toast("至少输入 2 个字"); return; }
        // Old rows are removed at once so stale results don't stay visible while the request runs.
        results.removeAllViews(); hint.setText("正在搜索…");
        new Thread(new Runnable() { @Override public void run() {
            final JSONObject r = Api.call("vip_search", "q", q);
            runOnUiThread(new Runnable() { @Override public void run() {
                // A response that arrives while the activity is finishing is dropped so its views
                // are not touched.
                if (isFinishing()) return;
                if (r.optBoolean("ok")) {
                    JSONObject d = r.optJSONObject("data");
                    JSONArray arr = d == null ? null : d.optJSONArray("results");
                    // Missing "data" or "results" counts as 0, and render then shows the
                    // empty-state message.
                    hint.setText("找到 " + (arr == null ? 0 : arr.length()) + " 条结果");
                    render(arr, q);
                } else {
                    // Any response that is not ok switches to name-only search; the server's msg,
                    // or the default text, becomes the reason shown.
                    fallbackNames(q, r.optString("msg", "全文搜索不可用"));
                }
            }});
        }}).start();
    }

    // Full-text search unavailable: match the query against all file names locally
    private void fallbackNames(final String q, String reason) {
        hint.setText(reason + "，已切换为文件名搜索");
        new Thread(new Runnable() { @Override public void run() {
            // Fetches the complete file list; all matching happens on the device below.
            final JSONObject r = Api.call("file_all");
            runOnUiThread(new Runnable() { @Override public void run() {
                if (isFinishing()) return;
                // On failure only a toast appears, and the hint keeps the "switched to name
                // search" text set above.
                if (!r.optBoolean("ok")) { toast(r.optString("msg", "搜索失败")); return; }
                JSONObject d = r.optJSONObject("data");
                JSONArray files = d == null ? null : d.optJSONArray("files");
                JSONArray out = new JSONArray();
                // Matching is a case-insensitive substring test using Locale.ROOT, so it does not
                // depend on the device locale; for example "Rep" matches "annual_report.pdf". A
                // missing name becomes "", which cannot contain a query of 2 or more characters.
                if (files != null) for (int i = 0; i < files.length(); i++) {
                    JSONObject f = files.optJSONObject(i);
                    if (f != null && f.optString("name", "").toLowerCase(Locale.ROOT)
                            .contains(q.toLowerCase(Locale.ROOT))) out.put(f);
                }
                hint.setText("文件名匹配 " + out.length() + " 条"); render(out, q);
            }});
        }}).start();
    }

    private void render(JSONArray arr, String q) {
        // Replaces all rows; a null or empty array produces a single centred message instead.
        results.removeAllViews();
        if (arr == null || arr.length() == 0) {
            TextView e = WorkUi.sub(this, "没有找到相关文件。换个关键词，或先把文档上传到云盘。");
            e.setGravity(Gravity.CENTER); e.setPadding(0, WorkUi.dp(this, 42), 0, 0);
            results.addView(e); return;
        }
        for (int i = 0; i < arr.length(); i++) {
            // Entries that are not JSON objects are skipped without notice.
            final JSONObject f = arr.optJSONObject(i); if (f != null) results.addView(row(f, q));
        }
    }

    /**
     * Builds one card: an icon chosen by extension, the bold name, an optional one-line snippet
     * and an arrow; tapping the card calls open with the same object.
     */
    private View row(final JSONObject f, String q) {
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL); row.setBackgroundResource(R.drawable.card_bg);
        row.setPadding(WorkUi.dp(this, 13), WorkUi.dp(this, 12), WorkUi.dp(this, 12), WorkUi.dp(this, 12));
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
        rp.bottomMargin = WorkUi.dp(this, 8); row.setLayoutParams(rp);
        TextView icon = new TextView(this); icon.setText(iconText(f.optString("name", ""))); icon.setTextSize(16); icon.setGravity(Gravity.CENTER);
        icon.setBackground(WorkUi.round(0xfff1f4ff, 12, this));
        row.addView(icon, new LinearLayout.LayoutParams(WorkUi.dp(this, 42), WorkUi.dp(this, 42)));
        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(WorkUi.dp(this, 10), 0, WorkUi.dp(this, 6), 0);
        TextView name = new TextView(this);
        name.setText(Formats.prettyName(f.optString("name", "文件"))); name.setTextSize(13);
        name.setTypeface(null, Typeface.BOLD); name.setTextColor(0xff101326); name.setSingleLine(true);
        col.addView(name);
        String snippet = f.optString("snippet", "");
        if (snippet.length() > 0) {
            // Newlines become spaces so the single-line snippet shows more than its first line.
            TextView sn = new TextView(this); sn.setText(snippet.replace('\n', ' '));
            sn.setTextSize(10.5f); sn.setTextColor(0xff6b7280); sn.setSingleLine(true);
            sn.setPadding(0, WorkUi.dp(this, 3), 0, 0); col.addView(sn);
        }
        // Weight 1 lets the text column shrink for long names while the icon and arrow keep fixed
        // widths.
        row.addView(col, new LinearLayout.LayoutParams(0, -2, 1));
        TextView arrow = new TextView(this); arrow.setText("›"); arrow.setTextSize(18);
        arrow.setTextColor(0xff9aa3b5); arrow.setGravity(Gravity.CENTER);
        row.addView(arrow, new LinearLayout.LayoutParams(WorkUi.dp(this, 22), WorkUi.dp(this, 42)));
        row.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { open(f); } });
        return row;
    }

    private String iconText(String name) {
        // matches() tests the whole string and each pattern ends at $, so only the final extension
        // counts: "a.zip.txt" gets the document icon. The checks run in order, and names with no
        // listed extension fall through to the folder icon.
        String n = name == null ? "" : name.toLowerCase(Locale.ROOT);
        if (n.matches(".*\\.(jpg|jpeg|png|webp|gif|bmp|heic)$")) return "🖼";
        if (n.matches(".*\\.(mp4|mkv|mov|avi|webm)$")) return "🎬";
        if (n.matches(".*\\.(mp3|m4a|wav|flac|aac)$")) return "🎵";
        if (n.matches(".*\\.(doc|docx|xls|xlsx|ppt|pptx|pdf|txt|md)$")) return "📄";
        if (n.matches(".*\\.(zip|rar|7z|tar|gz)$")) return "🗜";
        return "📁";
    }

    private void open(JSONObject f) {
        // Uses "file_id" first, then "id"; optInt returns 0 when both are missing, so non-positive
        // ids are rejected.
        int id = f.optInt("file_id", f.optInt("id")); if (id <= 0) { toast("文件信息不完整"); return; }
        String name = Formats.prettyName(f.optString("name", "文件"));
        String mime = f.optString("mime", "");
        // The kind computed here, from both mime and name, decides which of the three branches
        // below handles the file.
        int type = FileKinds.of(mime, name, false);
        // An image opens the list previewer. It expects a JSON array in "rows" plus a start index,
        // so a one-element list with pos 0 is built.
        if (type == FileKinds.IMAGE) {
            JSONArray one = new JSONArray(); JSONObject it = new JSONObject();
            // JSONObject.put declares a checked exception; it is ignored here because the values
            // are plain.
            try { it.put("id", id); it.put("name", name); it.put("mime", mime); one.put(it); } catch (Exception ignored) {}
            Intent i = new Intent(this, PreviewActivity.class);
            i.putExtra("rows", one.toString()); i.putExtra("pos", 0); startActivity(i);
        } else if (FileKinds.isDoc(type)) {
            Intent i = new Intent(this, DocPreviewActivity.class);
            i.putExtra("id", id); i.putExtra("name", name); startActivity(i);
        } else {
            // Every other kind starts a download of the file_download URL for this id and shows
            // the transfer dialog for it.
            TransferDialog.show(this, TransferManager.get().download(this,
                    Api.fileUrl("file_download", String.valueOf(id)), name, false));
        }
    }

    private void voice() {
        // Availability is checked before permission so a phone without a recognition service gets
        // a message instead of a permission prompt.
        if (!SpeechRecognizer.isRecognitionAvailable(this)) { toast("当前手机没有语音识别服务"); return; }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // The method returns after asking; startVoice runs later from
            // onRequestPermissionsResult, and only if permission is granted.
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_AUDIO); return;
        }
        startVoice();
    }

    private void startVoice() {
        // The listener is attached once, when the recognizer is created; later calls reuse both.
        if (recognizer == null) {
            recognizer = SpeechRecognizer.createSpeechRecognizer(this);
            recognizer.setRecognitionListener(new RecognitionListener() {
                @Override public void onReadyForSpeech(Bundle p) { hint.setText("请说出要搜索的内容…"); }
                @Override public void onBeginningOfSpeech() {}
                @Override public void onRmsChanged(float rmsdB) {}
                @Override public void onBufferReceived(byte[] buffer) {}
                @Override public void onEndOfSpeech() {}
                // Errors only change the hint; the text field is left as it was.
                @Override public void onError(int error) { hint.setText("语音识别失败，请直接输入关键词"); }
                @Override public void onResults(Bundle r) {
                    ArrayList<String> list = r == null ? null : r.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    // The top candidate replaces the field's text and starts a search at once;
                    // search still applies its 2-character minimum.
                    if (list != null && list.size() > 0) { input.setText(list.get(0));
                        input.setSelection(input.getText().length()); search(); }
                }
                @Override public void onPartialResults(Bundle p) {}
                @Override public void onEvent(int eventType, Bundle params) {}
            });
        }
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
        // Only one candidate is requested, which fits the list.get(0) used in onResults.
        i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        // If startListening throws, the user sees a toast and the recognizer is kept for the next
        // try.
        try { recognizer.startListening(i); } catch (Exception e) { toast("无法启动语音识别"); }
    }

    @Override public void onRequestPermissionsResult(int req, String[] perms, int[] grants) {
        super.onRequestPermissionsResult(req, perms, grants);
        // Only the first grant is checked because only RECORD_AUDIO was requested; a denial does
        // nothing.
        if (req == REQ_AUDIO && grants != null && grants.length > 0
                && grants[0] == PackageManager.PERMISSION_GRANTED) startVoice();
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
    @Override protected void onDestroy() {
        // Cancel runs before destroy so any listening session stops first; exceptions are
        // swallowed so super.onDestroy always runs.
        try { if (recognizer != null) { recognizer.cancel(); recognizer.destroy(); } } catch (Exception ignored) {}
        super.onDestroy();
    }
}
