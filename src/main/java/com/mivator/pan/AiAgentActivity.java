/*
 * Screen for the AI auto-organizer: a toggle, a manual run button, and the last run's time,
 * summary and folder counts. It registers itself as the AiOrganizer host only between onResume and
 * onPause, so start and finish callbacks reach it only while it is in the foreground. onAiStarted
 * shows the spinner, and onAiDone hides it and redraws through show(). Everything shown is read
 * back from App's stored values, so show() can run any number of times.
 */
package com.mivator.pan;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;


import org.json.JSONArray;
import org.json.JSONObject;

/** AI 文件智能体：自动整理开关、立即整理、上次整理的时间与报告（归入的文件夹）。 */
public class AiAgentActivity extends Activity implements AiOrganizer.Host {
    /**
     * Re-synced from App.aiAutoEnabled in every onResume, so it shows the stored flag whenever the
     * screen returns.
     */
    private Switch swAgent;
    private ProgressBar pb;
    private ArrayAdapter<String> folders;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_ai_agent);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
        swAgent = findViewById(R.id.swAgent);
        pb = findViewById(R.id.pbAgent);
        folders = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.categoryList);
        list.setAdapter(folders);
        list.setEmptyView(findViewById(R.id.tvEmptyCategory));
        // A click listener, not a checked-change listener, saves the flag, so the setChecked call
        // in onResume never writes the preference back.
        swAgent.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            App.setAiAutoEnabled(swAgent.isChecked());
            toast(swAgent.isChecked() ? "已开启 AI 自动整理" : "已关闭 AI 自动整理");
        }});
        findViewById(R.id.btnRun).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Manual runs are refused while auto-organizing is off.
            if (!App.aiAutoEnabled()) { toast("先打开 AI 自动整理"); return; }
            AiOrganizer.organizeAll();
        }});
        show();
    }

    @Override protected void onResume() { super.onResume(); AiOrganizer.attach(this); swAgent.setChecked(App.aiAutoEnabled()); }

    @Override protected void onPause() { super.onPause(); AiOrganizer.detach(this); }

    private void show() {
        // Zero means no run has been recorded. Otherwise the value is in milliseconds and is
        // divided by 1000 because Formats.shortTime is given seconds as text.
        long t = App.aiLastTime();
        ((TextView) findViewById(R.id.tvLastTime)).setText(t == 0 ? "还没有整理过" : "上次整理 " + Formats.shortTime(String.valueOf(t / 1000)));
        String last = App.aiLastResult();
        ((TextView) findViewById(R.id.tvAgentSummary)).setText(last.length() == 0 ? "开启后，新上传的文件会按类型自动归类" : last);
        // Cleared first so repeated calls do not duplicate rows.
        folders.clear();
        try {
            // Each object in the report's "folders" array becomes one row, "name · count 个". A
            // missing array, non-object entries or unparsable text leave the list empty, so the
            // empty view shows.
            JSONObject report = new JSONObject(App.aiAgentReport());
            JSONArray arr = report.optJSONArray("folders");
            for (int i = 0; arr != null && i < arr.length(); i++) {
                JSONObject f = arr.optJSONObject(i);
                if (f != null) folders.add(f.optString("name") + " · " + f.optInt("count") + " 个");
            }
        } catch (Exception ignored) {}
    }

    @Override public void onAiStarted() { pb.setVisibility(View.VISIBLE); }

    @Override public void onAiDone(String summary, boolean ok) {
        pb.setVisibility(View.GONE);
        show();
        toast(summary);
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
