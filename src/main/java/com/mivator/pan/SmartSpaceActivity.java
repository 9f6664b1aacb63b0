/*
 * Builds a storage cleanup screen for the logged-in user. A background thread fetches storage
 * usage, all files and the trash listing. A UI-thread callback then derives the trash total, the
 * duplicate copies by hash and the ten largest files, and fills two lists and several summary
 * labels. Tapping a row opens a delete confirmation, and the trash button confirms a permanent
 * delete of every trashed id; both go through act, which calls the server off the main thread and
 * reloads on success. The three row lists are shared by load and the click handlers and are only
 * changed on the UI thread.
 */
package com.mivator.pan;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 空间清理（模块 smart）：已用空间、回收站（可清空）、重复文件（同 hash，每组留最早的一份）和最大的文件，
 * 点一行可以下载或删除；「文件工坊」打开 FileStudioActivity。
 */
public class SmartSpaceActivity extends Activity {
    /**
     * Row models behind the screen: dups and large back the two ListViews by position, and trash
     * supplies the ids for emptying the trash. The adapters must be refilled whenever these lists
     * change, or a tap would map to the wrong file.
     */
    private final List<JSONObject> dups = new ArrayList<JSONObject>(), large = new ArrayList<JSONObject>(), trash = new ArrayList<JSONObject>();
    private ArrayAdapter<String> dupAdapter, largeAdapter;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Returns before setContentView, so nothing below runs for a logged-out user; the login
        // screen is started and this one is closed.
        if (!App.isLogin()) { startActivity(new Intent(this, LoginActivity.class)); finish(); return; }
        setContentView(R.layout.activity_smart_space);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
        findViewById(R.id.btnOpenStudio).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { startActivity(new Intent(SmartSpaceActivity.this, FileStudioActivity.class)); }
        });
        findViewById(R.id.btnEmptyTrash).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { emptyTrash(); } });
        // The adapters must exist before load, because load's UI-thread callback fills them.
        dupAdapter = bind(R.id.listDup, dups);
        largeAdapter = bind(R.id.listLarge, large);
        load();
    }

    /**
     * Attaches an empty string adapter and maps a tap at position pos to rows.get(pos). This holds
     * only while the adapter's strings are added in the same order as rows, which fill keeps.
     */
    private ArrayAdapter<String> bind(int listId, final List<JSONObject> rows) {
        ArrayAdapter<String> a = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView lv = findViewById(listId);
        lv.setAdapter(a);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> p, View v, int pos, long id) { fileMenu(rows.get(pos)); }
        });
        return a;
    }

    /**
     * Makes three blocking API calls in sequence on a new thread, then posts all parsing and view
     * updates to the UI thread.
     */
    private void load() {
        new Thread(new Runnable() { public void run() {
            final JSONObject st = Api.call("storage_get");
            final JSONObject all = Api.call("file_all");
            final JSONObject bin = Api.call("file_list", "view", "trash", "q", "");
            runOnUiThread(new Runnable() { public void run() {
                // The activity may have closed while the calls ran, so its views are left alone in
                // that case.
                if (isFinishing()) return;
                JSONObject s = st.optJSONObject("data");
                if (s != null) ((TextView) findViewById(R.id.tvUsed)).setText("已用 " + Formats.human(s.optLong("used")));
                trash.clear();
                long trashSize = 0;
                // A response without a data object or a files array leaves the trash empty, and
                // the label then shows 0 items and 0 bytes.
                JSONArray t = bin.optJSONObject("data") == null ? null : bin.optJSONObject("data").optJSONArray("files");
                for (int i = 0; t != null && i < t.length(); i++) { trash.add(t.optJSONObject(i)); trashSize += t.optJSONObject(i).optLong("size"); }
                ((TextView) findViewById(R.id.tvTrash)).setText("回收站 " + trash.size() + " 个 · " + Formats.human(trashSize));

                // Missing data or files gives an empty list, so the duplicate and largest sections
                // both come out empty.
                JSONArray files = all.optJSONObject("data") == null ? null : all.optJSONObject("data").optJSONArray("files");
                List<JSONObject> list = new ArrayList<JSONObject>();
                for (int i = 0; files != null && i < files.length(); i++) list.add(files.optJSONObject(i));
                // 同 hash 的按上传先后排（同一秒再按 id），最早的那份不算重复
                Collections.sort(list, new Comparator<JSONObject>() {
                    public int compare(JSONObject a, JSONObject b) {
                        int c = Long.compare(a.optLong("created_at"), b.optLong("created_at"));
                        return c != 0 ? c : Long.compare(a.optLong("id"), b.optLong("id"));
                    }
                });
                Map<String, Integer> seen = new HashMap<String, Integer>();
                dups.clear();
                long dupSize = 0;
                // Walks the files in upload order: the first file seen with a hash counts as the
                // original, and every later one with that hash is a duplicate. For example, hashes
                // A at t=1, B at t=2 and A at t=3 give one duplicate, the t=3 copy, and only its
                // size is added to dupSize. Files with an empty hash are never grouped.
                for (JSONObject f : list) {
                    String h = f.optString("hash");
                    if (h.length() == 0) continue;
                    if (seen.containsKey(h)) { dups.add(f); dupSize += f.optLong("size"); } else seen.put(h, 1);
                }
                large.clear();
                large.addAll(list);
                // The largest list starts from all files, duplicates included, sorted by size in
                // descending order, and is then cut to the first ten.
                Collections.sort(large, new Comparator<JSONObject>() {
                    public int compare(JSONObject a, JSONObject b) { return Long.compare(b.optLong("size"), a.optLong("size")); }
                });
                while (large.size() > 10) large.remove(large.size() - 1);
                // The reclaimable figure shown below is the trash size plus the duplicate size;
                // for example, 30 MB in the trash and 20 MB of duplicates show 50 MB.
                fill(dupAdapter, dups);
                fill(largeAdapter, large);
                ((TextView) findViewById(R.id.tvLarge)).setText("最大的 " + large.size() + " 个文件");
                ((TextView) findViewById(R.id.tvReclaim)).setText("可释放 " + Formats.human(trashSize + dupSize));
            }});
        }}).start();
    }

    /**
     * Rebuilds the display strings in row order, so a list position matches the JSONObject index
     * used by bind's click handler.
     */
    private static void fill(ArrayAdapter<String> a, List<JSONObject> rows) {
        a.clear();
        for (JSONObject f : rows) a.add(Formats.prettyName(f.optString("name")) + " · " + Formats.human(f.optLong("size")));
    }

    /** 点重复文件或大文件：确认后删除（按设置进回收站或彻底删除） */
    private void fileMenu(final JSONObject f) {
        // The dialog text and the permanent flag both read App.noRecycle(), once when the dialog
        // is built and again when the user confirms.
        new GlassDialog.Builder(this).setTitle(Formats.prettyName(f.optString("name")))
                .setMessage(App.noRecycle() ? "彻底删除这个文件，不能恢复。" : "删除这个文件，它会先进回收站。")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                    // Sends the single id as the ids value, with permanent set to 1 or 0 according
                    // to the setting.
                    act("file_delete", "ids", String.valueOf(f.optInt("id")), "permanent", App.noRecycle() ? "1" : "0");
                }}).setNegativeButton("取消", null).show();
    }

    private void emptyTrash() {
        if (trash.isEmpty()) { toast("回收站是空的"); return; }
        StringBuilder ids = new StringBuilder();
        // Joins every trash id with commas, so ids 5, 9 and 12 become "5,9,12", sent in one call
        // with permanent fixed to 1. The ids come from the last load.
        for (JSONObject f : trash) { if (ids.length() > 0) ids.append(','); ids.append(f.optInt("id")); }
        final String all = ids.toString();
        new GlassDialog.Builder(this).setTitle("清空回收站").setMessage("回收站里的 " + trash.size() + " 个文件会被彻底删除，不能恢复。")
                .setPositiveButton("清空", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                    act("file_delete", "ids", all, "permanent", "1");
                }}).setNegativeButton("取消", null).show();
    }

    /**
     * Runs one API action with alternating key and value strings on a new thread. The toast shows
     * the server's msg if present, otherwise a generic success or failure text, and only a success
     * reloads every section.
     */
    private void act(final String action, final String... kv) {
        new Thread(new Runnable() { public void run() {
            final JSONObject r = Api.call(action, kv);
            runOnUiThread(new Runnable() { public void run() {
                if (isFinishing()) return;
                toast(r.optString("msg", r.optBoolean("ok") ? "已完成" : "操作失败"));
                if (r.optBoolean("ok")) load();
            }});
        }}).start();
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
