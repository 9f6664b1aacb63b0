/*
 * Screen listing crash log files kept on the device, with viewing, bulk upload and clearing. The
 * list is a snapshot of CrashLogs.files, which reload() re-reads after each change. The adapter
 * draws each File's name, size and modification time. Upload runs on a worker thread over a copy
 * of the list and reloads when done, so the list then matches what is left on disk.
 */
package com.mivator.pan;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** 错误日志：CrashLogs 存在本机的日志，查看、全部上传、清空。 */
public class CrashLogActivity extends Activity {
    /**
     * Backing list for the adapter; it is read and replaced only on the UI thread.
     */
    private final List<File> logs = new ArrayList<File>();
    private BaseAdapter adapter;
    private TextView summary;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_crash_log);
        summary = findViewById(R.id.tvCrashSummary);
        ListView list = findViewById(R.id.crashList);
        list.setEmptyView(findViewById(R.id.crashEmpty));
        adapter = new BaseAdapter() {
            public int getCount() { return logs.size(); }
            public Object getItem(int p) { return logs.get(p); }
            public long getItemId(int p) { return p; }
            public View getView(int p, View cv, ViewGroup parent) {
                // A recycled row view is reused when Android passes one; otherwise one is
                // inflated.
                if (cv == null) cv = LayoutInflater.from(CrashLogActivity.this).inflate(R.layout.item_crash_log, parent, false);
                File f = logs.get(p);
                ((TextView) cv.findViewById(R.id.tvCrashName)).setText(f.getName());
                ((TextView) cv.findViewById(R.id.tvCrashMeta)).setText(Formats.human(f.length()) + " · "
                        + Formats.shortTime(String.valueOf(f.lastModified() / 1000)));
                return cv;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                // A tap loads the whole log into a small, selectable TextView inside a ScrollView,
                // so long logs can be scrolled and copied in the dialog.
                TextView tv = new TextView(CrashLogActivity.this);
                tv.setText(CrashLogs.read(logs.get(pos)));
                tv.setTextSize(11);
                tv.setTextIsSelectable(true);
                ScrollView sv = new ScrollView(CrashLogActivity.this);
                sv.addView(tv);
                new GlassDialog.Builder(CrashLogActivity.this).setTitle(logs.get(pos).getName()).setView(sv).setPositiveButton("关闭", null).show();
            }
        });
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
        findViewById(R.id.btnUploadAll).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { uploadAll(); } });
        findViewById(R.id.btnClearCrash).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            CrashLogs.clear(CrashLogActivity.this);
            // Reloading right after clearing makes the list and summary match the emptied storage.
            reload();
            toast("日志已清空");
        }});
        reload();
    }

    private void reload() {
        logs.clear();
        logs.addAll(CrashLogs.files(this));
        adapter.notifyDataSetChanged();
        summary.setText(logs.isEmpty() ? "没有错误日志" : "本机有 " + logs.size() + " 条错误日志");
    }

    /** 上传成功的日志由 CrashLogs 删掉 */
    private void uploadAll() {
        if (logs.isEmpty()) { toast("没有需要上传的日志"); return; }
        // The copy gives the worker a fixed set to iterate, even if reload replaces logs
        // meanwhile.
        final List<File> todo = new ArrayList<File>(logs);
        new Thread(new Runnable() { public void run() {
            int ok = 0;
            // Files are uploaded one after another, and only successful uploads are counted.
            for (File f : todo) if (CrashLogs.uploadSync(CrashLogActivity.this, f)) ok++;
            final int sent = ok;
            runOnUiThread(new Runnable() { public void run() {
                if (isFinishing()) return;
                reload();
                // A partial result names both counts. For example, 3 of 5 succeeding shows "上传了 3
                // / 5 条".
                toast(sent == todo.size() ? "已上传 " + sent + " 条日志" : "上传了 " + sent + " / " + todo.size() + " 条，其余稍后再试");
            }});
        }}).start();
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
