/*
 * Shows the user's share links and the total view count. load() first shows the cached JSON from
 * Db, then fetches "share_list" on a background thread. A successful reply is cached under a
 * per-user key and applied on the UI thread. apply() fills the adapter and sums the views for the
 * summary line. Tapping a row opens a detail dialog; its buttons copy the link, or go through a
 * confirmation to revoke, which calls "share_revoke" and reloads the list on success.
 */
package com.mivator.pan;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 「我的分享」页面：
 * <ul>
 *   <li>读取服务器返回的分享列表，本地 {@link com.mivator.pan.Db}
 *       直接缓存，再次进入可离线查看。</li>
 *   <li>每行包括：文件名 / 创建时间 / 浏览次数。</li>
 *   <li>点击一行弹出详情：复制链接、取消分享。</li>
 * </ul>
 */
public class SharesActivity extends Activity {

    private TextView tvSummary;
    private TextView tvEmpty;
    private ShareAdapter adapter;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        if (!App.isLogin()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_shares);

        adapter = new ShareAdapter(this);
        ListView list = findViewById(R.id.list);
        list.setAdapter(adapter);
        // The ListView shows tvEmpty whenever the adapter count is zero.
        list.setEmptyView(findViewById(R.id.tvEmpty));

        tvEmpty = findViewById(R.id.tvEmpty);
        tvSummary = findViewById(R.id.tvSummary);
        tvEmpty.setText("还没有分享\n在云盘文件菜单里点「生成分享链接」");

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                detail(adapter.item(position));
            }
        });

        load();
    }

    private String cacheKey() {
        // Includes the stored username so each account on the device keeps its own cached list,
        // e.g. "u:demo|shares".
        return "u:" + App.prefs().getString("username", "") + "|shares";
    }

    private void load() {
        // 先用本地库展示
        String cached = Db.get(cacheKey());
        // A cache entry that fails to parse is ignored; the network fetch below still runs.
        if (cached != null) { try { apply(new JSONObject(cached)); } catch (Exception ignore) {} }
        // Captured before the thread starts; it decides which message a failed fetch shows.
        final boolean hadCache = cached != null;
        new Thread(new Runnable() {
            @Override public void run() {
                final JSONObject r = Api.call("share_list");
                // Only successful replies are cached, so a failed request never overwrites a good
                // cache.
                if (r.optBoolean("ok")) { try { Db.put(cacheKey(), r.toString()); } catch (Exception ignore) {} }
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // The activity may be closing by the time the reply arrives; the UI update
                        // is skipped then.
                        if (isFinishing()) return;
                        // On failure with no cache, the server's message is shown; with a cache,
                        // the user is told the cached list is on screen.
                        if (r.optBoolean("ok")) apply(r);
                        else if (!hadCache) toast(r.optString("msg", "加载失败"));
                        else toast("当前离线，显示的是缓存分享");
                    }
                });
            }
        }).start();
    }

    private void apply(JSONObject r) {
        JSONArray arr = r.optJSONArray("data");
        adapter.replace(arr);
        // For example, 3 rows with views 2, 0 and 5 give "3 条分享 · 共 7 次浏览".
        int n = arr == null ? 0 : arr.length();
        long views = 0L;
        for (int i = 0; i < n; i++) views += arr.optJSONObject(i).optInt("views", 0);
        tvSummary.setText(n == 0 ? "暂无分享" : (n + " 条分享 · 共 " + views + " 次浏览"));
    }

    private void detail(JSONObject s) {
        if (s == null) return;
        final int id = s.optInt("id");
        final String token = s.optString("token", "");
        String shortUrl = s.optString("short", "");
        // Without a short link, the URL is built from the base URL, "s.php?" and the token, e.g.
        // token abc gives baseUrl + "s.php?abc".
        if (shortUrl.length() == 0) shortUrl = App.baseUrl() + "s.php?" + token;
        final String link = shortUrl;
        String msg = "链接：" + link + "\n\n浏览 " + s.optInt("views", 0) + " 次 · " + Formats.time(s.optString("created_at", ""));
        new GlassDialog.Builder(this)
            .setTitle(s.optString("file_name", s.optString("name", "分享")))
            .setMessage(msg)
            .setPositiveButton("复制链接", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) { copy(link); }
            })
            .setNeutralButton("取消分享", new DialogInterface.OnClickListener() {
                // The neutral button opens a confirmation first instead of revoking right away.
                @Override public void onClick(DialogInterface d, int w) { confirmRevoke(id); }
            })
            .setNegativeButton("关闭", null)
            .show();
    }

    private void confirmRevoke(final int id) {
        new GlassDialog.Builder(this)
            .setTitle("取消分享？")
            .setMessage("取消后这条链接立刻失效，文件本身不会被删除。")
            .setPositiveButton("取消分享", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) { revoke(id); }
            })
            .setNegativeButton("再想想", null)
            .show();
    }

    private void revoke(final int id) {
        new Thread(new Runnable() {
            @Override public void run() {
                // The network call runs off the UI thread; the id is sent as a string parameter.
                final JSONObject r = Api.call("share_revoke", "id", String.valueOf(id));
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // Prefers the server's message and falls back to a default chosen by the
                        // ok flag.
                        toast(r.optString("msg", r.optBoolean("ok") ? "已取消" : "失败"));
                        // Reloading shows the cached list first, then replaces it with the fresh
                        // list that no longer has the revoked share.
                        if (r.optBoolean("ok")) load();
                    }
                });
            }
        }).start();
    }

    private void copy(String text) {
        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
            .setPrimaryClip(ClipData.newPlainText("link", text));
        toast("链接已复制");
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
