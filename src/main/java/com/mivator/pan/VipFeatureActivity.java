/*
 * Shows one VIP feature page chosen by the key and name extras. Logged-out users are first sent to
 * login and non-VIP users to the VIP page. The icon, name and description come from a feature
 * catalog cached as JSON in prefs. Only the keys search, backup and video get an action button,
 * which opens search, starts album backup (after asking for permissions if needed) or lists cloud
 * videos for playback.
 */
package com.mivator.pan;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 单个 VIP 功能页（extras key、name）：自己做会员检查（工作台的隐藏空间直接打开这里），
 * 显示功能目录里的图标、名称和说明；已有对应页面的功能直接进入那个页面。
 */
public class VipFeatureActivity extends Activity {
    private static final int GOLD = 0xffb8860b;
    private String key;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        if (!App.isLogin()) { startActivity(new Intent(this, LoginActivity.class)); finish(); return; }
        if (!App.isVipActive()) {
            Toast.makeText(this, "这是 VIP 专属功能，开通后使用", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, VipActivity.class)); finish(); return;
        }
        key = getIntent().getStringExtra("key");
        // A null key becomes empty so that the String switch statements and equals calls below do
        // not throw.
        if (key == null) key = "";
        String name = getIntent().getStringExtra("name");
        String icon = "👑", desc = "";
        // 功能目录是 VipActivity 同步后缓存的原始数组
        try {
            // A missing catalog parses as an empty array, and a broken one is swallowed by the
            // catch; either way the crown icon and empty description stay.
            JSONArray arr = new JSONArray(App.prefs().getString("vip_feature_catalog_v141", "[]"));
            // Every entry with a matching key is applied in turn, so with duplicates the last
            // one's icon and description win. An intent name is kept; only an empty one is filled
            // from the first matching entry.
            for (int i = 0; i < arr.length(); i++) {
                JSONObject f = arr.optJSONObject(i);
                if (f == null || !key.equals(f.optString("key"))) continue;
                if (name == null || name.length() == 0) name = f.optString("name", key);
                icon = f.optString("icon", icon);
                desc = f.optString("desc", "");
            }
        } catch (Exception ignored) {}
        // If neither the extra nor the catalog gave a name, the key itself is shown.
        if (name == null || name.length() == 0) name = key;

        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.WHITE);
        root.setPadding(WorkUi.dp(this, 16), WorkUi.dp(this, 10), WorkUi.dp(this, 16), WorkUi.dp(this, 16));
        TextView back = new TextView(this); back.setText("←"); back.setTextSize(21); back.setTextColor(0xff5b6473);
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
        root.addView(back, new LinearLayout.LayoutParams(WorkUi.dp(this, 40), WorkUi.dp(this, 44)));
        TextView tvIcon = new TextView(this); tvIcon.setText(icon); tvIcon.setTextSize(40); tvIcon.setGravity(Gravity.CENTER);
        root.addView(tvIcon, new LinearLayout.LayoutParams(-1, -2));
        TextView tvName = new TextView(this); tvName.setText(name); tvName.setTextSize(20); tvName.setTypeface(null, Typeface.BOLD);
        tvName.setTextColor(GOLD); tvName.setGravity(Gravity.CENTER); tvName.setPadding(0, WorkUi.dp(this, 8), 0, 0);
        root.addView(tvName, new LinearLayout.LayoutParams(-1, -2));
        TextView tvDesc = new TextView(this); tvDesc.setText(desc); tvDesc.setTextSize(13); tvDesc.setTextColor(0xff9b7b35);
        tvDesc.setGravity(Gravity.CENTER); tvDesc.setPadding(0, WorkUi.dp(this, 8), 0, WorkUi.dp(this, 16));
        root.addView(tvDesc, new LinearLayout.LayoutParams(-1, -2));
        // Keys with no existing page get only the info card and no button.
        String action = actionText();
        if (action != null) {
            TextView btn = new TextView(this); btn.setText(action); btn.setTextSize(15); btn.setTextColor(Color.WHITE);
            btn.setGravity(Gravity.CENTER); btn.setBackgroundResource(R.drawable.btn_primary);
            btn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { open(); } });
            root.addView(btn, new LinearLayout.LayoutParams(-1, WorkUi.dp(this, 46)));
        }
        setContentView(root);
    }

    /** 有现成页面的功能才有按钮 */
    private String actionText() {
        switch (key) {
            case "search": return "打开搜索";
            case "backup": return "立即备份相册";
            case "video": return "选择视频播放";
            default: return null;
        }
    }

    private void open() {
        switch (key) {
            case "search": startActivity(new Intent(this, SearchActivity.class)); break;
            case "backup": {
                // When Perms.corePermissions returns an empty array, the backup service starts
                // now. Otherwise the permissions are requested with code 70, and the start happens
                // in onRequestPermissionsResult.
                String[] perms = Perms.corePermissions(this);
                if (perms.length == 0) startService(new Intent(this, AlbumBackupService.class));
                else requestPermissions(perms, 70);
                break;
            }
            case "video": pickVideo(); break;
            default: break;
        }
    }

    @Override public void onRequestPermissionsResult(int c, String[] p, int[] r) {
        super.onRequestPermissionsResult(c, p, r);
        // Only request code 70, issued by open for the backup key, leads to starting the service
        // here.
        if (c == 70) startService(new Intent(this, AlbumBackupService.class));
    }

    /** 列出网盘里的视频，选一个用 VideoActivity 播放 */
    private void pickVideo() {
        // The network call runs off the UI thread. Its result returns via runOnUiThread and is
        // dropped if the activity is finishing by then.
        new Thread(new Runnable() { public void run() {
            final JSONObject r = Api.call("file_list", "type", "video", "folder_id", "0", "q", "");
            runOnUiThread(new Runnable() { public void run() {
                if (isFinishing()) return;
                JSONObject d = r.optJSONObject("data");
                final JSONArray files = d == null ? null : d.optJSONArray("files");
                // A successful reply with no files shows a no-videos toast. A failed one shows the
                // server's msg, or a generic read-failure text.
                if (!r.optBoolean("ok") || files == null || files.length() == 0) {
                    Toast.makeText(VipFeatureActivity.this, r.optBoolean("ok") ? "网盘里还没有视频" : r.optString("msg", "读取失败"), Toast.LENGTH_SHORT).show();
                    return;
                }
                List<String> names = new ArrayList<String>();
                // Only the displayed names go through Formats.prettyName. The tapped index maps
                // back to the same position in files, so the raw name and id are passed on.
                for (int i = 0; i < files.length(); i++) names.add(Formats.prettyName(files.optJSONObject(i).optString("name")));
                new GlassDialog.Builder(VipFeatureActivity.this).setTitle("选择视频")
                        .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dd, int which) {
                            JSONObject f = files.optJSONObject(which);
                            // VideoActivity reads the id extra as an int, which matches optInt
                            // here.
                            startActivity(new Intent(VipFeatureActivity.this, VideoActivity.class)
                                    .putExtra("id", f.optInt("id")).putExtra("name", f.optString("name")));
                        }}).setNegativeButton("取消", null).show();
            }});
        }}).start();
    }
}
