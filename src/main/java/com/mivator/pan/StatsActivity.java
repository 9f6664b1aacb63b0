/*
 * Shows storage use and a breakdown by file kind. A background thread fetches the storage figures
 * and the full file list. The UI-thread callback then feeds a donut view, a free-space label, a
 * per-kind list and a bar chart of the five largest kinds. Kinds are held in the kinds list as
 * Object arrays that the BaseAdapter reads by position. The adapter is set before load runs,
 * because the callback calls notifyDataSetChanged on it.
 */
package com.mivator.pan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** 空间统计（模块 stats）：容量环形图，按文件类型的数量与大小。 */
public class StatsActivity extends Activity {
    /**
     * A row's dot colour is picked by its position modulo this array's length, so rows past the
     * end reuse colours from the start.
     */
    private static final int[] COLORS = {0xFF2F5BFF, 0xFF12A150, 0xFFF5A623, 0xFFE5484D, 0xFF7C4DFF, 0xFF00A3BF, 0xFF6B7285};
    /** 每行：类型名、数量、字节数 */
    private final List<Object[]> kinds = new ArrayList<Object[]>();
    private BaseAdapter adapter;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        if (!App.isLogin()) { startActivity(new Intent(this, LoginActivity.class)); finish(); return; }
        setContentView(R.layout.activity_stats);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
        adapter = new BaseAdapter() {
            public int getCount() { return kinds.size(); }
            public Object getItem(int p) { return kinds.get(p); }
            public long getItemId(int p) { return p; }
            public View getView(int p, View cv, ViewGroup parent) {
                // Reuses the recycled row view when the ListView passes one in; the layout is
                // inflated only when cv is null.
                if (cv == null) cv = LayoutInflater.from(StatsActivity.this).inflate(R.layout.item_stat, parent, false);
                Object[] k = kinds.get(p);
                // Each bind makes a new oval drawable, so a recycled row never keeps another row's
                // colour.
                GradientDrawable dot = new GradientDrawable();
                dot.setShape(GradientDrawable.OVAL);
                dot.setColor(COLORS[p % COLORS.length]);
                cv.findViewById(R.id.tvStatDot).setBackground(dot);
                ((TextView) cv.findViewById(R.id.tvStatName)).setText((String) k[0]);
                ((TextView) cv.findViewById(R.id.tvStatCount)).setText(k[1] + " 个");
                ((TextView) cv.findViewById(R.id.tvStatSize)).setText(Formats.human((Long) k[2]));
                return cv;
            }
        };
        ((ListView) findViewById(R.id.typeList)).setAdapter(adapter);
        load();
    }

    private void load() {
        new Thread(new Runnable() { public void run() {
            final JSONObject st = Api.call("storage_get");
            final JSONObject all = Api.call("file_all");
            runOnUiThread(new Runnable() { public void run() {
                if (isFinishing()) return;
                JSONObject s = st.optJSONObject("data");
                // The donut and the free text change only on a successful response that has data.
                // A quota of 0 or less reads as unlimited, and free space is clamped at zero when
                // used exceeds quota.
                if (st.optBoolean("ok") && s != null) {
                    long used = s.optLong("used"), quota = s.optLong("quota");
                    ((DonutView) findViewById(R.id.donut)).setData(used, quota);
                    ((TextView) findViewById(R.id.tvFree)).setText(quota > 0 ? "剩余 " + Formats.human(Math.max(0, quota - used)) : "不限容量");
                }
                JSONObject d = all.optJSONObject("data");
                JSONArray files = d == null ? null : d.optJSONArray("files");
                // An insertion-ordered map from kind label to {label, count, bytes}.
                // Collections.sort is stable, so kinds of equal size keep their first-seen order.
                Map<String, Object[]> byKind = new LinkedHashMap<String, Object[]>();
                for (int i = 0; files != null && i < files.length(); i++) {
                    JSONObject f = files.optJSONObject(i);
                    // The note flag is true only when is_note is the string "1".
                    String label = FileKinds.label(FileKinds.of(f.optString("mime"), f.optString("name"), "1".equals(f.optString("is_note"))));
                    Object[] k = byKind.get(label);
                    // Index 1 holds a boxed Integer and index 2 a boxed Long; the casts in the
                    // adapter and in the comparator depend on these types.
                    if (k == null) byKind.put(label, k = new Object[]{label, 0, 0L});
                    k[1] = (Integer) k[1] + 1;
                    k[2] = (Long) k[2] + f.optLong("size");
                }
                kinds.clear();
                kinds.addAll(byKind.values());
                Collections.sort(kinds, new Comparator<Object[]>() {
                    public int compare(Object[] a, Object[] b) { return Long.compare((Long) b[2], (Long) a[2]); }
                });
                adapter.notifyDataSetChanged();
                ((TextView) findViewById(R.id.tvFiles)).setText("共 " + (files == null ? 0 : files.length()) + " 个文件");
                // The chart takes at most the five largest kinds; with three kinds, for example,
                // both arrays have length 3.
                int n = Math.min(5, kinds.size());
                String[] labels = new String[n];
                long[] bytes = new long[n];
                for (int i = 0; i < n; i++) { labels[i] = (String) kinds.get(i)[0]; bytes[i] = (Long) kinds.get(i)[2]; }
                ((BarChartView) findViewById(R.id.bars)).setData(labels, bytes);
            }});
        }}).start();
    }
}
