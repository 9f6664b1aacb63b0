package com.mivator.pan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/** 首页：问候语 + 当前目录（根目录 folder_id=0）的文件列表。 */
public class MainActivity extends Activity {
    private FileAdapter adapter;
    private TextView tvPath;
    private View emptyBox;
    private int folderId = 0;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // 未登录（或登录已失效被清掉）直接回登录页
        if (!App.isLogin()) { startActivity(new Intent(this, LoginActivity.class)); finish(); return; }
        setContentView(R.layout.activity_main);
        ((TextView) findViewById(R.id.tvGreeting)).setText(greeting() + "，" + App.prefs().getString("username", ""));
        tvPath = findViewById(R.id.tvPath);
        emptyBox = findViewById(R.id.emptyBox);
        adapter = new FileAdapter(this);
        ((ListView) findViewById(R.id.list)).setAdapter(adapter);
        // 先显示本地缓存，再向服务器拉最新列表
        JSONObject cached = Api.cached("file_list", "folder_id", String.valueOf(folderId));
        if (cached != null) apply(cached);
        load();
    }

    private static String greeting() {
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return h < 6 ? "夜深了" : h < 12 ? "上午好" : h < 18 ? "下午好" : "晚上好";
    }

    private void load() {
        final String fid = String.valueOf(folderId);
        new Thread(new Runnable() { public void run() {
            final JSONObject r = Api.call("file_list", "folder_id", fid);
            Api.remember("file_list", r, "folder_id", fid);
            runOnUiThread(new Runnable() { public void run() {
                if (isFinishing()) return;
                if (r.optBoolean("ok")) apply(r);
                else Toast.makeText(MainActivity.this, r.optString("msg", "文件列表加载失败"), Toast.LENGTH_SHORT).show();
            }});
        }}).start();
    }

    /** 目录在前、文件在后合成一个列表；目录行带 parent_id，FileAdapter 以此区分。 */
    private void apply(JSONObject r) {
        JSONObject d = r.optJSONObject("data");
        JSONArray rows = new JSONArray();
        JSONArray folders = d == null ? null : d.optJSONArray("folders");
        JSONArray files = d == null ? null : d.optJSONArray("files");
        for (JSONArray a : new JSONArray[]{folders, files}) {
            if (a != null) for (int i = 0; i < a.length(); i++) rows.put(a.opt(i));
        }
        adapter.replace(rows);
        tvPath.setText("全部文件 · " + adapter.getCount() + " 项");
        emptyBox.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }
}
