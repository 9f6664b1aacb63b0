/*
 * Diagnostic screen that runs on create and on each recheck. A handshake request runs on a worker
 * thread. Then, on the UI thread, three lists are filled: environment info, pass/fail checks, and
 * issues. Each check is a label paired with problem text, where empty text means passed. The check
 * list, issue list, score and summary all come from those same pairs.
 */
package com.mivator.pan;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** 运行环境检测：权限、下载目录是否可写、服务器是否应答 app_handshake，给出得分；「修复」去权限页。 */
public class EnvActivity extends Activity {
    /**
     * Adapters for the info, check and issue lists, each bound by list().
     */
    private ArrayAdapter<String> info, checks, issues;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_env);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
        findViewById(R.id.btnRecheck).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { check(); } });
        findViewById(R.id.btnRepair).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { startActivity(new Intent(EnvActivity.this, PermissionActivity.class)); }
        });
        info = list(R.id.listInfo);
        checks = list(R.id.listExt);
        issues = list(R.id.listIssues);
        check();
    }

    private ArrayAdapter<String> list(int id) {
        ArrayAdapter<String> a = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(id)).setAdapter(a);
        return a;
    }

    private void check() {
        ((TextView) findViewById(R.id.tvSummary)).setText("正在检测…");
        // Resolved on the UI thread before the request starts. It is both shown as info and tested
        // for writability.
        final File dir = DownloadDir.dir(this, false);
        new Thread(new Runnable() { public void run() {
            final JSONObject hs = Api.call("app_handshake", "app", "yiyunchu");
            runOnUiThread(new Runnable() { public void run() {
                if (isFinishing()) return;
                info.clear();
                info.add("版本 v" + App.VERSION_NAME + " · build " + App.appVersionCode());
                info.add("系统 Android " + Build.VERSION.RELEASE + " · API " + Build.VERSION.SDK_INT);
                info.add("服务器 " + App.baseUrl());
                info.add("下载目录 " + dir.getAbsolutePath());
                List<String[]> items = new ArrayList<String[]>();
                items.add(new String[]{"存储权限", Perms.hasStorage(EnvActivity.this) ? "" : "没有存储权限，下载会存到应用目录"});
                items.add(new String[]{"通知权限", Perms.hasNotifications(EnvActivity.this) ? "" : "没有通知权限，看不到传输进度"});
                items.add(new String[]{"安装权限", Perms.canInstall(EnvActivity.this) ? "" : "没有「安装未知应用」权限，不能直接安装更新"});
                // A missing folder is created first; the check passes only for an existing,
                // writable directory.
                boolean writable = (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
                items.add(new String[]{"下载目录可写", writable ? "" : "下载目录不能写入"});
                items.add(new String[]{"服务器连接", hs.optBoolean("ok") ? "" : "服务器没有应答：" + hs.optString("msg", "连接失败")});
                checks.clear();
                issues.clear();
                int passed = 0;
                // A check with empty problem text is counted as passed. Otherwise its text goes to
                // the issue list, and the label is marked ✓ or ✗ either way.
                for (String[] it : items) {
                    boolean ok = it[1].length() == 0;
                    if (ok) passed++; else issues.add(it[1]);
                    checks.add((ok ? "✓ " : "✗ ") + it[0]);
                }
                // Integer percentage of checks passed. There are always five items, so 4 passed
                // gives 80 and 2 gives 40.
                int score = passed * 100 / items.size();
                ((TextView) findViewById(R.id.tvScore)).setText(String.valueOf(score));
                ((TextView) findViewById(R.id.tvSummary)).setText(issues.getCount() == 0 ? "一切正常" : issues.getCount() + " 项需要处理");
            }});
        }}).start();
    }
}
