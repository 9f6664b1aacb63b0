/*
 * Picker that lists cloud files from the file_all call, optionally keeping only documents, and
 * returns the choice to its caller. In single mode a tap finishes at once. In multi mode taps keep
 * a list of positions in the order they were checked, and the top-bar confirm turns that list into
 * the result. finishWith joins ids and names with commas into the result extras. The files list
 * and the adapter rows are filled together on the UI thread, so one position indexes both.
 */
package com.mivator.pan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 从云盘选文件。extras：multi（多选）、filter（office=文档类，any=全部）、title。
 * 选好后 RESULT_OK，String extras ids、names（多选时按勾选先后逗号分隔）。
 */
public class CloudFilePickerActivity extends Activity {
    /**
     * Kept parallel to the adapter: entry i is the JSON for row i.
     */
    private final List<JSONObject> files = new ArrayList<JSONObject>();
    private ArrayAdapter<String> adapter;
    private ListView list;
    private TextView status;
    private boolean multi;
    private final List<Integer> order = new ArrayList<Integer>();   // 多选时按勾选先后记下的位置

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // When not logged in, the picker opens login and finishes without a result, so the caller
        // receives RESULT_CANCELED.
        if (!App.isLogin()) { startActivity(new Intent(this, LoginActivity.class)); finish(); return; }
        multi = getIntent().getBooleanExtra("multi", false);
        final String filter = getIntent().getStringExtra("filter");
        String title = getIntent().getStringExtra("title");
        LinearLayout page = WorkUi.page(this);
        page.addView(WorkUi.topBar(this, title == null || title.length() == 0 ? "选择云端文件" : title, multi ? "可以多选" : "点一个文件",
                null, multi ? "确定" : null, new View.OnClickListener() { public void onClick(View v) { done(); } }),
                new LinearLayout.LayoutParams(-1, WorkUi.dp(this, 54)));
        status = WorkUi.sub(this, "正在读取云盘文件…");
        status.setPadding(WorkUi.dp(this, 16), WorkUi.dp(this, 10), WorkUi.dp(this, 16), WorkUi.dp(this, 6));
        page.addView(status);
        list = new ListView(this);
        adapter = new ArrayAdapter<String>(this, multi ? android.R.layout.simple_list_item_multiple_choice : android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        if (multi) list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                // Single mode returns the tapped file immediately.
                if (!multi) { finishWith(Collections.singletonList(files.get(pos))); return; }
                // Integer.valueOf makes this remove(Object), not remove(index). Removing and then
                // re-adding moves a re-checked item to the end. Example: check 3, check 1, uncheck
                // 3, check 3 gives order [1, 3].
                order.remove(Integer.valueOf(pos));
                if (list.isItemChecked(pos)) order.add(pos);
            }
        });
        page.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(page);

        new Thread(new Runnable() { public void run() {
            // The network call runs on this worker thread. The list is only touched inside
            // runOnUiThread.
            final JSONObject r = Api.call("file_all");
            runOnUiThread(new Runnable() { public void run() {
                // A response that arrives after the activity began finishing is dropped.
                if (isFinishing()) return;
                if (!r.optBoolean("ok")) { status.setText(r.optString("msg", "读取失败")); return; }
                JSONObject d = r.optJSONObject("data");
                JSONArray arr = d == null ? null : d.optJSONArray("files");
                for (int i = 0; arr != null && i < arr.length(); i++) {
                    JSONObject f = arr.optJSONObject(i);
                    if (f == null) continue;
                    // The kind is derived from mime, name and the is_note flag. With filter
                    // "office", only kinds that FileKinds.isDoc accepts are kept. Any other filter
                    // value keeps every file.
                    int kind = FileKinds.of(f.optString("mime"), f.optString("name"), "1".equals(f.optString("is_note")));
                    if ("office".equals(filter) && !FileKinds.isDoc(kind)) continue;
                    files.add(f);
                    adapter.add(Formats.prettyName(f.optString("name")) + "  ·  " + Formats.human(f.optLong("size")));
                }
                status.setText(files.isEmpty() ? ("office".equals(filter) ? "云盘里还没有文档" : "云盘里还没有文件") : "共 " + files.size() + " 个文件");
            }});
        }}).start();
    }

    private void done() {
        List<JSONObject> picked = new ArrayList<JSONObject>();
        // The tap-order list drives the result rather than the ListView's checked set, so the
        // caller gets files in the order they were picked.
        for (int i : order) picked.add(files.get(i));
        if (picked.isEmpty()) { Toast.makeText(this, "先选择文件", Toast.LENGTH_SHORT).show(); return; }
        finishWith(picked);
    }

    private void finishWith(List<JSONObject> picked) {
        StringBuilder ids = new StringBuilder(), names = new StringBuilder();
        for (JSONObject f : picked) {
            if (ids.length() > 0) { ids.append(','); names.append(','); }
            // An entry without an id becomes 0 through optInt.
            ids.append(f.optInt("id"));
            names.append(f.optString("name"));
        }
        setResult(RESULT_OK, new Intent().putExtra("ids", ids.toString()).putExtra("names", names.toString()));
        finish();
    }
}
