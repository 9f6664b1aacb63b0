/*
 * Admin console screen that closes unless the stored role is admin, then shows one list whose
 * source, row layout and tap actions depend on the selected tab. The fields tab, q, page and
 * fileUserId decide what load() requests. Each change (chip tap, menu pick, search, paging,
 * per-user file filter) first resets those fields and then calls load(), which fetches on a worker
 * thread and applies the reply on the UI thread. A reply is applied only if it belongs to the
 * newest load. Replies for settings, app update and PHP update are not lists, so helpers reshape
 * them into the same paged shape. Row dialogs send their changes through act(), which reloads the
 * list after a successful call.
 */
package com.mivator.pan;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 管理后台，按标签区分多个子栏目：概览 / 用户 / 文件 / 分享 / 订单 / 加速节点 / 设置 / 更新 / 日志 / 通知。
 */
public class AdminActivity extends Activity {

    /**
     * Keys that load(), style() and MyAdapter branch on. Index i pairs with TAB_LABELS[i], so both
     * arrays must keep the same length and order, because buildTabBar reads TAB_LABELS[i] for
     * every key.
     */
    private static final String[] TAB_KEYS = new String[]{
        "overview", "users", "files", "shares", "orders",
        "nodes", "settings", "appupdate", "phpupdate", "crash", "notices"
    };
    /**
     * Chip texts, in the same order as TAB_KEYS. A missing entry here makes buildTabBar throw, and
     * an inserted one shifts every later label onto the wrong tab.
     */
    private static final String[] TAB_LABELS = new String[]{
        "概览", "用户", "文件", "分享", "会员 / 支付",
        "加速节点", "设置", "APP 更新", "PHP 更新", "错误日志", "通知"
    };

    /**
     * Selected tab key. Chips and menus only ever set it to a key from TAB_KEYS; anything else
     * would fall into load's shares branch.
     */
    private String tab = "overview";
    private TextView tvStats, tvPageInfo;
    private TextView btnMore;
    private Button btnPrev, btnNext;
    private EditText etSearch;
    private LinearLayout tabBar;
    /**
     * One entry per chip, rebuilt by buildTabBar; style() walks it to highlight the chip whose key
     * equals tab.
     */
    private final List<TabChip> chips = new ArrayList<>();

    /**
     * page is the 1-based page asked for, and it is then overwritten by the page the reply
     * reports; pages and total also come from the reply and drive updatePage and the prev/next
     * guards.
     */
    private int page = 1, pages = 1, total = 0;
    /**
     * Trimmed search text. Only the users, files, orders and shares requests pass it on; the other
     * tabs ignore it.
     */
    private String q = "";
    /**
     * Set from the user menu's "view all files" option; cleared by switchTab and by tapping the
     * page-info line.
     */
    private int fileUserId = 0; // >0 时文件列表只看某用户

    /**
     * List shown by MyAdapter. It is replaced, not edited, and only on the UI thread, when a reply
     * is applied or a load fails.
     */
    private JSONArray rows = new JSONArray();
    private MyAdapter adapter;
    /**
     * Bumped by every load(); a reply whose captured number no longer matches is discarded.
     */
    private int loadSeq = 0;

    /**
     * Wiring must happen in this order: buildTabBar creates the chips before style() recolors
     * them, and the first load() runs last, once every view it touches has been found.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 非管理员直接关闭
        if (!"admin".equals(App.prefs().getString("role", "user"))) { finish(); return; }
        // Reached only for the admin role; the early finish-and-return above skips every view
        // lookup.
        setContentView(R.layout.activity_admin);
        adapter = new MyAdapter();
        ListView list = findViewById(R.id.list);
        list.setAdapter(adapter);
        // The empty view appears whenever rows has length zero, for example after a failed load
        // clears it.
        list.setEmptyView(findViewById(R.id.tvEmpty));
        tvStats = findViewById(R.id.tvStats);
        tvPageInfo = findViewById(R.id.tvPageInfo);
        tabBar = findViewById(R.id.adminTabBar);
        btnMore = findViewById(R.id.btnMore);
        btnPrev = findViewById(R.id.btnPrev); btnNext = findViewById(R.id.btnNext);
        etSearch = findViewById(R.id.etAdminSearch);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); }});
        findViewById(R.id.btnRefresh).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { load(); }});
        btnMore.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showMoreMenu(); }});
        findViewById(R.id.btnAdminSearch).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { doSearch(); }});
        // The keyboard's search key acts like the search button; returning true consumes it, while
        // other editor actions fall through to default handling.
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent e) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) { doSearch(); return true; }
                return false;
            }
        });

        buildTabBar();

        // Guards keep page within 1..pages before reloading; updatePage disables the same buttons
        // at the ends.
        btnPrev.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { if (page > 1) { page--; load(); } }});
        btnNext.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { if (page < pages) { page++; load(); } }});
        // Acts only in the files tab while a user filter is set. It drops the filter, the query
        // and the page together, so the reload lists every user's files from page 1; updatePage
        // shows the "点此看全部" hint in exactly this state.
        tvPageInfo.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            if ("files".equals(tab) && fileUserId > 0) { fileUserId = 0; q = ""; page = 1; if (etSearch != null) etSearch.setText(""); load(); }
        }});

        // Highlights the default overview chip and sets its hint before the first fetch.
        style();
        load();
    }

    /** 「管理」下拉菜单，列出所有子栏目 */
    private void showMoreMenu() {
        // Positions matter: the click handler maps each index to an action, so reordering this
        // array needs the same change below.
        String[] items = new String[]{
            "👥 用户管理", "📁 文件管理", "🔗 分享管理", "💰 订单 / 支付",
            "⚡ 加速节点", "📣 通知公告", "🐞 错误日志", "⚙ 站点设置",
            "🚀 APP 更新", "➕ 新增加速节点", "📣 发布通知",
            "💰 会员 / 支付配置（网页）", "🧩 PHP 更新 / 安装修复（网页）",
            "🌐 全功能网页后台（同 PHP 后台）"
        };
        new GlassDialog.Builder(this).setTitle("管理模块").setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int i) {
                // Indexes 0–8 switch tabs, 9 and 10 open blank create dialogs for a node and a
                // notice, and 11, 12 and 13 all open the web console. Overview and phpupdate are
                // reached only through the chips.
                if (i == 0) switchTab("users");
                else if (i == 1) switchTab("files");
                else if (i == 2) switchTab("shares");
                else if (i == 3) switchTab("orders");
                else if (i == 4) switchTab("nodes");
                else if (i == 5) switchTab("notices");
                else if (i == 6) switchTab("crash");
                else if (i == 7) switchTab("settings");
                else if (i == 8) switchTab("appupdate");
                else if (i == 9) editNode(null);
                else if (i == 10) editNotice(null);
                else openWebAdmin();
            }
        }).show();
    }

    /** 打开完整网页管理后台 */
    private void openWebAdmin() {
        // Every caller opens the same target page; the extras carry that page name and the screen
        // title.
        Intent it = new Intent(this, WebConsoleActivity.class);
        it.putExtra("to", "admin.php");
        it.putExtra("title", "全功能管理后台");
        startActivity(it);
    }

    private void switchTab(String k) {
        // Clears the per-user filter, query and page so the new tab starts unfiltered at page 1;
        // style() then updates the highlight and hint before load().
        tab = k; fileUserId = 0; page = 1; q = "";
        if (etSearch != null) etSearch.setText("");
        style(); load();
    }

    private void doSearch() {
        // Page returns to 1 because the old page number may exceed the filtered result's page
        // count.
        q = etSearch.getText().toString().trim(); page = 1;
        // 收起软键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the keyboard using the search field's window token; skipped when the service is
        // unavailable.
        if (imm != null) imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
        load();
    }

    /** 动态构建子栏目标签 */
    private void buildTabBar() {
        // Without the bar, chips stays empty and style() only updates the hint.
        if (tabBar == null) return;
        // Clearing both together keeps chips aligned with the views if the bar is rebuilt.
        tabBar.removeAllViews(); chips.clear();
        for (int i = 0; i < TAB_KEYS.length; i++) {
            // A final copy of the key, so each listener switches to its own tab instead of sharing
            // the loop variable.
            final String k = TAB_KEYS[i];
            TextView b = new TextView(this);
            b.setText(TAB_LABELS[i]);
            b.setTextSize(11.5f);
            b.setTypeface(null, android.graphics.Typeface.BOLD);
            b.setGravity(android.view.Gravity.CENTER);
            b.setSingleLine(true);
            // Padding in dp converted to pixels; at density 3.0, dp(12) gives 36 px on each side.
            b.setPadding(dp(12), 0, dp(12), 0);
            b.setBackgroundResource(R.drawable.chip_bg);
            b.setTextColor(getResources().getColor(R.color.primary));
            // Fixed 34 dp height with wrap-content width, so chips grow only sideways with their
            // label.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(34));
            lp.leftMargin = dp(4); lp.rightMargin = dp(4);
            b.setLayoutParams(lp);
            b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { switchTab(k); } });
            tabBar.addView(b);
            chips.add(new TabChip(k, b));
        }
    }

    /**
     * The selected chip gets chip_bg_on with white text; every other chip goes back to chip_bg
     * with the primary color.
     */
    private void style() {
        for (TabChip c : chips) {
            boolean on = c.key.equals(tab);
            c.view.setBackgroundResource(on ? R.drawable.chip_bg_on : R.drawable.chip_bg);
            c.view.setTextColor(on ? 0xFFFFFFFF : getResources().getColor(R.color.primary));
        }
        // 搜索框提示随子栏目变化；不支持搜索的栏目给出说明
        if (etSearch != null) {
            // Nested conditionals pick a hint per tab; users, the only key not named here, gets
            // the final default. Only the hint changes, and the field stays editable on tabs whose
            // requests ignore q.
            String hint = "overview".equals(tab) ? "概览 · 最近注册用户"
                : "files".equals(tab) ? "搜索文件名 / 上传用户"
                  : "shares".equals(tab) ? "搜索分享名 / 用户名"
                    : "orders".equals(tab) ? "搜索订单号 / 用户"
                      : "nodes".equals(tab) ? "加速节点（搜索不可用）"
                        : "notices".equals(tab) ? "通知公告（搜索不可用）"
                          : "crash".equals(tab) ? "错误日志（搜索不可用）"
                            : "settings".equals(tab) ? "站点设置（点条目修改）"
                              : "appupdate".equals(tab) ? "APP 更新（点条目进网页后台）"
                                : "phpupdate".equals(tab) ? "PHP 更新（点条目进网页后台）"
                                  : "搜索用户名 / 昵称 / 邮箱";
            etSearch.setHint(hint);
        }
    }

    /**
     * Pairs a tab key with its chip view so style() can match chips against tab.
     */
    private static final class TabChip {
        String key; TextView view;
        TabChip(String k, TextView v) { key = k; view = v; }
    }

    /**
     * Copies tab, q, page and fileUserId into finals before starting the thread, so later taps
     * cannot change what this request asks for; the applied reply then rewrites page, pages, total
     * and rows.
     */
    private void load() {
        final String t = tab, qq = q; final int p = page; final int fid = fileUserId;
        // Only the latest load may apply its reply; an older one that arrives later is dropped.
        final int seq = ++loadSeq;
        new Thread(new Runnable() { public void run() {
            // Stats are requested on every load, whatever the tab, so the header refreshes with
            // each list change; both calls run one after the other on this worker thread.
            JSONObject stats = Api.call("admin_stats");
            JSONObject res;
            if ("overview".equals(t)) {
                // Overview ignores search and paging: it always asks for the first five users with
                // an empty query.
                res = Api.call("admin_user_list", "q", "", "page", "1", "limit", "5");
            } else if ("users".equals(t)) {
                res = Api.call("admin_user_list", "q", qq, "page", String.valueOf(p), "limit", "30");
            } else if ("files".equals(t)) {
                List<String> pa = new ArrayList<>();
                // Alternating name/value pairs, built as a list so user_id can be appended, then
                // passed as the String[] varargs.
                pa.add("q"); pa.add(qq); pa.add("page"); pa.add(String.valueOf(p)); pa.add("limit"); pa.add("30"); pa.add("state"); pa.add("all");
                // user_id is sent only while a filter is set; with fid 0 the request covers all
                // users.
                if (fid > 0) { pa.add("user_id"); pa.add(String.valueOf(fid)); }
                res = Api.call("admin_file_list", pa.toArray(new String[0]));
            } else if ("orders".equals(t)) {
                res = Api.call("admin_order_list", "q", qq, "status", "all", "page", String.valueOf(p), "limit", "30");
            } else if ("nodes".equals(t)) {
                res = Api.call("admin_node_list");
            } else if ("notices".equals(t)) {
                res = Api.call("notice_list");
            } else if ("crash".equals(t)) {
                res = Api.call("admin_crash_list");
            } else if ("settings".equals(t)) {
                // Settings and PHP update both read config_get but reshape it differently; each
                // helper returns data as {items,total,page,pages}, the same shape paged lists
                // have.
                res = settingsAsList(Api.call("config_get"));
            } else if ("appupdate".equals(t)) {
                res = appAsList(Api.call("admin_app_get"));
            } else if ("phpupdate".equals(t)) {
                res = phpAsList(Api.call("config_get"));
            } else {
                // The only key left for this branch is shares.
                res = Api.call("admin_share_list", "q", qq, "page", String.valueOf(p), "limit", "30");
            }
            runOnUiThread(new Runnable() { public void run() {
                if (seq != loadSeq) return;
                // The header changes only on an ok reply that carries data; otherwise the previous
                // text stays. Revenue is in cents: 123456 becomes "¥1234.56", and Locale.US keeps
                // the decimal point a dot.
                if (stats.optBoolean("ok")) {
                    JSONObject d = stats.optJSONObject("data");
                    if (d != null) tvStats.setText(
                        "用户 " + d.optInt("users", 0) + " · 文件 " + d.optInt("files", 0) + " · 回收站 " + d.optInt("trash", 0) + "\n"
                        + "容量 " + FileAdapter.human(d.optLong("size", 0)) + " · 分享 " + d.optInt("shares", 0) + " · 今日上传 " + d.optInt("today_files", 0) + "\n"
                        + "营收 ¥" + String.format(Locale.US, "%.2f", d.optLong("paid_total_cents", 0) / 100.0)
                        + " · 待处理订单 " + d.optInt("pending_orders", 0) + " · VIP " + d.optInt("vip_users", 0));
                }
                // On failure the list is emptied, so rows from the previous tab are not drawn with
                // this tab's layout. Page info is left unchanged and the server's msg, or 加载失败, is
                // shown.
                if (!res.optBoolean("ok")) {
                    rows = new JSONArray(); adapter.notifyDataSetChanged();
                    toast(res.optString("msg", "加载失败")); return;
                }
                // Two response shapes are accepted. In the first, data is an object with
                // items/page/pages/total (a paged list). In the second, data is a bare array;
                // there it is one page (page and pages become 1), and total becomes the array length.
                JSONObject d = res.optJSONObject("data");
                // Example: data {items:[30 rows], page:2, pages:5, total:140} sets page 2, pages
                // 5, total 140. A bare 8-element array sets page 1, pages 1, total 8.
                JSONArray arr = null;
                if (d != null) {
                    arr = d.optJSONArray("items");
                    page = d.optInt("page", p); pages = d.optInt("pages", 1);
                    total = d.optInt("total", arr != null ? arr.length() : 0);
                } else { arr = res.optJSONArray("data"); page = 1; pages = 1; if (arr != null) total = arr.length(); }
                rows = arr != null ? arr : new JSONArray();
                // updatePage runs after the new values are set, so the label and button states
                // match the reply.
                adapter.notifyDataSetChanged(); updatePage();
            }});
        }}).start();
    }

    /** 设置接口返回 {key:value} 字典，转成列表结构供通用列表展示/点击 */
    private JSONObject settingsAsList(JSONObject obj) {
        // A failed reply is passed through unchanged, so load() shows its msg.
        if (!obj.optBoolean("ok")) return obj;
        JSONObject d = obj.optJSONObject("data");
        JSONArray arr = new JSONArray();
        try {
            if (d != null) {
                // Keys are copied and sorted so rows appear in a stable alphabetical order;
                // {"site_name":…, "allow_reg":…} lists allow_reg first.
                Iterator<String> it = d.keys();
                List<String> ks = new ArrayList<>();
                while (it.hasNext()) ks.add(it.next());
                Collections.sort(ks);
                for (String k : ks) {
                    JSONObject o = new JSONObject();
                    // optString turns numbers and booleans into text, so every value shows as a
                    // string and is edited as one.
                    o.put("key", k); o.put("value", d.optString(k, ""));
                    arr.put(o);
                }
            }
            JSONObject wrap = new JSONObject();
            // One page holding every item: page 1, pages 1, total = item count, so load() takes
            // its object branch.
            wrap.put("items", arr); wrap.put("total", arr.length()); wrap.put("page", 1); wrap.put("pages", 1);
            JSONObject r = new JSONObject();
            r.put("ok", true); r.put("data", wrap);
            return r;
        } catch (Exception e) {
            JSONObject r = new JSONObject();
            try { r.put("ok", false); r.put("msg", "设置读取失败"); } catch (Exception ignore) {}
            return r;
        }
    }

    /**
     * Turns the app-update object into eight fixed key/value rows in a fixed order: size is
     * formatted by FileAdapter.human and force becomes 是 or 否. If data is missing, the reply is
     * still ok with an empty list.
     */
    private JSONObject appAsList(JSONObject obj) {
        if (!obj.optBoolean("ok")) return obj;
        JSONObject d = obj.optJSONObject("data");
        JSONArray arr = new JSONArray();
        try {
            if (d != null) {
                String[][] items = new String[][]{
                    {"版本号", String.valueOf(d.optInt("version_code", 0))},
                    {"版本名", d.optString("version_name", "")},
                    {"安装包", d.optString("apk_name", "")},
                    {"大小", FileAdapter.human(d.optLong("size", 0))},
                    {"SHA-256", d.optString("sha256", "")},
                    {"下载次数", String.valueOf(d.optInt("downloads", 0))},
                    {"强制更新", d.optBoolean("force", false) ? "是" : "否"},
                    {"更新说明", d.optString("notes", "")}
                };
                for (String[] it : items) {
                    JSONObject o = new JSONObject();
                    o.put("key", it[0]); o.put("value", it[1]);
                    arr.put(o);
                }
            }
            JSONObject wrap = new JSONObject();
            wrap.put("items", arr); wrap.put("total", arr.length()); wrap.put("page", 1); wrap.put("pages", 1);
            JSONObject r = new JSONObject();
            r.put("ok", true); r.put("data", wrap);
            return r;
        } catch (Exception e) {
            JSONObject r = new JSONObject();
            try { r.put("ok", false); r.put("msg", "更新信息读取失败"); } catch (Exception ignore) {}
            return r;
        }
    }

    /** PHP 更新栏目：从 config_get 取当前 PHP 版本，其余为固定说明条目。 */
    private JSONObject phpAsList(JSONObject obj) {
        if (!obj.optBoolean("ok")) return obj;
        JSONObject d = obj.optJSONObject("data");
        JSONArray arr = new JSONArray();
        try {
            // Only the first row comes from the reply, and it is empty if data is missing; the
            // other four rows are fixed text, so the list always has five rows.
            String[][] items = new String[][]{
                {"当前 PHP 版本", d != null ? d.optString("php_version", "") : ""},
                {"在线更新方式", "网页后台上传 ZIP / 远程 ZIP"},
                {"安装 / 修复结构", "升级覆盖文件后执行一次安装修复，可补新列，不删数据"},
                {"备份位置", "服务器 data/php_update_backup/ 时间戳目录"},
                {"提示", "点任意条目进入全功能网页后台的 PHP 更新面板"}
            };
            for (String[] it : items) {
                JSONObject o = new JSONObject();
                o.put("key", it[0]); o.put("value", it[1]);
                arr.put(o);
            }
            JSONObject wrap = new JSONObject();
            wrap.put("items", arr); wrap.put("total", arr.length()); wrap.put("page", 1); wrap.put("pages", 1);
            JSONObject r = new JSONObject();
            r.put("ok", true); r.put("data", wrap);
            return r;
        } catch (Exception e) {
            JSONObject r = new JSONObject();
            try { r.put("ok", false); r.put("msg", "PHP 更新信息读取失败"); } catch (Exception ignore) {}
            return r;
        }
    }

    /**
     * Example: page 2, pages 5, total 140 gives "第 2 / 5 页 · 共 140 条"; overview replaces this with
     * a count, and an active user filter adds its id and the tap hint.
     */
    private void updatePage() {
        String info = "第 " + page + " / " + pages + " 页 · 共 " + total + " 条";
        if ("overview".equals(tab)) info = "最近注册用户 · 共 " + total + " 条";
        if (fileUserId > 0) info += " · 用户 #" + fileUserId + "（点此看全部）";
        tvPageInfo.setText(info);
        // Mirrors the click guards: prev is off on page 1, next is off on the last page.
        btnPrev.setEnabled(page > 1); btnNext.setEnabled(page < pages);
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    // ---------- 文件 ----------

    /** 文件操作菜单 */
    private void fileMenu(final JSONObject f) {
        // uid is the owner's id, which moveFile uses to list that user's folders.
        final int id = f.optInt("id"); final int uid = f.optInt("user_id");
        final String fn = f.optString("name", "未命名");
        // A non-empty deleted_at marks a file in the trash; only then is the restore option added.
        // The list row uses the same test.
        boolean inTrash = f.optString("deleted_at", "").length() > 0;
        String[] items = inTrash
            ? new String[]{"⬇ 下载到手机", "✏ 重命名", "📁 移动到文件夹", "♻ 恢复文件", "🗑 彻底删除"}
            : new String[]{"⬇ 下载到手机", "✏ 重命名", "📁 移动到文件夹", "🗑 彻底删除"};
        new GlassDialog.Builder(this).setTitle(fn)
            .setMessage("所属用户：" + f.optString("username", "?") + "\n文件夹：" + f.optString("folder_name", "根目录") + " · "
                + FileAdapter.human(f.optLong("size", 0)) + "\n上传：" + f.optString("created_at", "—"))
            .setItems(items, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int i) {
                // The inTrash guard keeps index 3 meaning "restore" only in the trash menu. In
                // the normal menu, index 3 is delete and reaches the final else.
                if (i == 0) downloadFile(id, fn);
                else if (i == 1) renameFile(id, fn);
                else if (i == 2) moveFile(id, uid, fn);
                else if (inTrash && i == 3) act("admin_file_restore", "id", String.valueOf(id));
                else confirmDeleteFile(id, fn);
            }}).show();
    }

    /** 管理端下载：令牌通过 x_token 参数传递 */
    private void downloadFile(final int id, final String name) {
        // The token is URL-encoded because it is placed directly in the query string.
        String tok = "";
        try { tok = URLEncoder.encode(App.token(), "UTF-8"); } catch (Exception ignore) {}
        // The id and the encoded token are appended to the endpoint URL as extra query parameters.
        String u = Api.url("admin_file_download") + "&id=" + id + "&x_token=" + tok;
        toast("开始下载：" + name);
        // Whatever err string the callback gives is shown, after switching to the UI thread.
        Api.downloadFile(this, u, name, new Api.DownloadCallback() {
            public void onDone(final String err, final File file) { runOnUiThread(new Runnable() { public void run() { toast(err); } }); }
        });
    }

    private void renameFile(final int id, String cur) {
        // Prefilled with the current name; a name that is blank after trimming is rejected with a
        // toast before any request.
        final EditText et = new EditText(this); et.setHint("新的文件名"); et.setText(cur);
        et.setInputType(InputType.TYPE_CLASS_TEXT);
        new GlassDialog.Builder(this).setTitle("重命名文件").setView(et)
            .setPositiveButton("保存", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                String n = et.getText().toString().trim();
                if (n.length() == 0) { toast("文件名不能为空"); return; }
                act("admin_file_rename", "id", String.valueOf(id), "name", n);
            }}).setNegativeButton("取消", null).show();
    }

    /** 拉取该用户的文件夹列表，选择后移动 */
    private void moveFile(final int id, final int uid, final String fn) {
        // Folders are fetched per owner on a worker thread; the picker is built on the UI thread.
        new Thread(new Runnable() { public void run() {
            final JSONObject res = Api.call("admin_folder_list", "user_id", String.valueOf(uid));
            runOnUiThread(new Runnable() { public void run() {
                // On failure there is only a toast and no picker.
                if (!res.optBoolean("ok")) { toast(res.optString("msg", "加载文件夹失败")); return; }
                JSONArray arr = res.optJSONArray("data");
                List<String> labels = new ArrayList<>(); final List<Integer> ids = new ArrayList<>();
                // Root goes first with id 0. Example: folders [{id:7, name:"Docs"}] give labels
                // [根目录, Docs (#7)] and ids [0, 7], so picking index 1 sends folder_id 7.
                labels.add("📁 根目录"); ids.add(0);
                if (arr != null) for (int i = 0; i < arr.length(); i++) {
                    JSONObject fo = arr.optJSONObject(i);
                    // Null entries are skipped in both lists together, keeping labels and ids
                    // index-aligned.
                    if (fo != null) { labels.add("📁 " + fo.optString("name", "文件夹") + " (#" + fo.optInt("id") + ")"); ids.add(fo.optInt("id")); }
                }
                String[] la = labels.toArray(new String[0]);
                // Copied into a final int array so the dialog listener can capture it.
                final int[] idar = new int[ids.size()];
                for (int i = 0; i < ids.size(); i++) idar[i] = ids.get(i);
                new GlassDialog.Builder(AdminActivity.this).setTitle("移动 · " + fn)
                    .setMessage("选择目标文件夹，根目录表示不放进任何文件夹。")
                    .setItems(la, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int i) {
                        act("admin_file_move", "id", String.valueOf(id), "folder_id", String.valueOf(idar[i]));
                    }}).show();
            }});
        }}).start();
    }

    /**
     * Deletion needs a second confirmation; only the positive button calls the server.
     */
    private void confirmDeleteFile(final int id, String name) {
        new GlassDialog.Builder(this).setTitle("彻底删除文件")
            .setMessage("「" + name + "」的磁盘文件、分享链接都会被清除，不可恢复。")
            .setPositiveButton("删除", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                act("admin_file_delete", "id", String.valueOf(id));
            }}).setNegativeButton("取消", null).show();
    }

    /** 调用无返回列表的管理接口，成功后刷新 */
    private void act(final String fun, final String... p) {
        // p holds alternating name/value pairs. The call runs on a worker thread, and an ok reply
        // triggers load() with the current tab, page and filter, so the list shows the change.
        new Thread(new Runnable() { public void run() {
            final JSONObject res = Api.call(fun, p);
            runOnUiThread(new Runnable() { public void run() {
                // Shows the server's msg if present; otherwise 完成 for ok or 失败, so {ok:false} with
                // no msg gives 失败.
                toast(res.optString("msg", res.optBoolean("ok") ? "完成" : "失败"));
                if (res.optBoolean("ok")) load();
            }});
        }}).start();
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, dp(34) is 93.5 + 0.5 = 94 px.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }

    /**
     * Reads rows and tab directly from the activity, so the row count always equals rows.length()
     * and the layout follows whichever tab is selected when a row is bound.
     */
    class MyAdapter extends BaseAdapter {
        @Override public int getCount() { return rows.length(); }
        /**
         * optJSONObject gives null for entries that are not objects; getView then returns the view
         * without rebinding it.
         */
        @Override public Object getItem(int p) { return rows.optJSONObject(p); }
        /**
         * Position doubles as the id; the server id is read inside getView instead.
         */
        @Override public long getItemId(int p) { return p; }
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            View v; Holder h;
            // Inflates once per new row and caches its child lookups in the view's tag; recycled
            // rows reuse the cached Holder.
            if (convertView == null) {
                v = LayoutInflater.from(AdminActivity.this).inflate(R.layout.item_msg, parent, false);
                h = new Holder();
                h.avatar = v.findViewById(R.id.tvMAvatar); h.avImg = v.findViewById(R.id.ivMAvatar);
                h.u = v.findViewById(R.id.tvUser); h.t = v.findViewById(R.id.tvTime);
                h.c = v.findViewById(R.id.tvContent); h.f = v.findViewById(R.id.tvFile); h.admin = v.findViewById(R.id.tvAdmin);
                v.setTag(h);
            } else { v = convertView; h = (Holder) v.getTag(); }
            final JSONObject it = rows.optJSONObject(position);
            if (it == null) return v;
            // Recycled rows may carry visibility set while binding another tab or user, so the
            // optional parts are reset on every bind.
            h.f.setVisibility(View.GONE); h.admin.setVisibility(View.GONE);
            // The image view may be absent from the layout; its tag is cleared so a recycled row
            // does not keep the previous avatar URL.
            if (h.avImg != null) { h.avImg.setTag(""); h.avImg.setVisibility(View.GONE); }
            h.avatar.setVisibility(View.VISIBLE);

            final int id = it.optInt("id");
            // Overview and users share one layout, because both come from admin_user_list.
            if ("users".equals(tab) || "overview".equals(tab)) {
                String u = it.optString("username", "?");
                // First character of the name, uppercased: "alice" shows "A"; an empty name shows
                // "?".
                h.avatar.setText(u.length() > 0 ? u.substring(0, 1).toUpperCase() : "?");
                // avatar_url is preferred, with avatar as the fallback; an empty result keeps the
                // letter badge.
                String av = it.optString("avatar_url", it.optString("avatar", ""));
                if (av.length() > 0 && h.avImg != null) {
                    h.avatar.setVisibility(View.GONE);
                    // The image view is tagged with the prefixed URL and shown before the load
                    // starts; the callback below restores the badge if loading fails.
                    h.avImg.setTag("adminava:" + av); h.avImg.setVisibility(View.VISIBLE);
                    // If the image fails to load, the row falls back to the letter badge.
                    AvatarLoader.load(h.avImg, av, new AvatarLoader.Callback() { public void onLoaded(boolean ok) { if (!ok) { h.avImg.setVisibility(View.GONE); h.avatar.setVisibility(View.VISIBLE); } }});
                }
                h.u.setText(u);
                // Status "1", or a missing status, reads as normal; any other value reads as
                // disabled.
                h.t.setText("1".equals(it.optString("status", "1")) ? "正常" : "已禁用");
                h.admin.setVisibility("admin".equals(it.optString("role", "user")) ? View.VISIBLE : View.GONE);
                String nick = it.optString("nickname", ""), em = it.optString("email", "");
                // Three lines: id, nickname and email; file count, size, points and level;
                // registration date, plus last login only when one is present.
                h.c.setText("ID #" + id + " · "
                    + (nick.length() > 0 ? "昵称：" + nick + " · " : "")
                    + (em.length() > 0 ? em : "未填邮箱") + "\n"
                    + "文件 " + it.optInt("file_cnt", 0) + " 个 / " + FileAdapter.human(it.optLong("file_size", 0))
                    + " · 积分 " + it.optInt("points", 0) + " · Lv." + it.optInt("level", 1) + "\n"
                    + "注册 " + it.optString("created_at", "—")
                    + (it.optString("last_login_at", "").length() > 0 ? " · 最后登录 " + it.optString("last_login_at") : ""));
                // The listener is reset on every bind because the row view is recycled; it
                // captures this row's object.
                v.setOnClickListener(new View.OnClickListener() { public void onClick(View x) { userMenu(it); } });
            } else if ("files".equals(tab)) {
                h.avatar.setText("文");
                h.u.setText(it.optString("name", "?"));
                h.t.setText(it.optString("username", ""));
                String folder = it.optString("folder_name", "根目录");
                // A missing folder_name shows 根目录; the second line marks trash and, when is_note
                // is 1, a note.
                h.c.setText("文件夹：" + folder + " · " + FileAdapter.human(it.optLong("size", 0))
                    + " · " + FileAdapter.timeOf(it.optString("created_at", ""))
                    + "\n" + (it.optString("deleted_at", "").length() > 0 ? "回收站" : "正常")
                    + (it.optInt("is_note", 0) == 1 ? " · 笔记" : ""));
                v.setOnClickListener(new View.OnClickListener() { public void onClick(View x) { fileMenu(it); } });
            } else if ("shares".equals(tab)) {
                h.avatar.setText("享");
                h.u.setText(it.optString("name", "文件"));
                h.t.setText(it.optString("username", ""));
                // A positive expires_at means a time limit; 0 or missing shows permanent.
                h.c.setText(it.optString("type", "file") + " · " + it.optInt("views", 0) + " 次浏览\n"
                    + "有效期：" + (it.optLong("expires_at", 0) > 0 ? "限时" : "永久"));
                // Tapping a share only offers to revoke it, after a confirmation.
                v.setOnClickListener(new View.OnClickListener() { public void onClick(View x) {
                    new GlassDialog.Builder(AdminActivity.this).setTitle("取消该分享？").setMessage(it.optString("name", ""))
                        .setPositiveButton("取消分享", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                            act("admin_share_revoke", "id", String.valueOf(id));
                        }}).setNegativeButton("保留", null).show();
                }});
            } else if ("orders".equals(tab)) {
                h.avatar.setText("¥");
                // Falls back to order_no when there is no title, and to 订单 when both are missing.
                h.u.setText(it.optString("title", it.optString("order_no", "订单")));
                h.t.setText(it.optString("status", "pending"));
                // Amounts are in cents: 990 shows as ¥9.90.
                h.c.setText("订单号：" + it.optString("order_no", "—") + "\n"
                    + "用户：" + it.optString("username", "—") + " · ¥" + String.format(Locale.US, "%.2f", it.optLong("amount_cents", 0) / 100.0)
                    + " · " + it.optString("created_at", "—") + "\n"
                    + "通道：" + it.optString("plugin", "—") + " / " + it.optString("channel", "—"));
                v.setOnClickListener(new View.OnClickListener() { public void onClick(View x) { orderMenu(it); } });
            } else if ("nodes".equals(tab)) {
                h.avatar.setText("⚡");
                // Falls back to the base URL when the node has no name.
                h.u.setText(it.optString("name", it.optString("base_url", "节点")));
                h.t.setText(it.optInt("enabled", 0) == 1 ? "已启用" : "已停用");
                h.c.setText(it.optString("base_url", "") + "\n"
                    + "角色：" + it.optString("role", "both") + " · 地区：" + it.optString("region", "未填") + " · 优先级 " + it.optInt("priority", 0));
                v.setOnClickListener(new View.OnClickListener() { public void onClick(View x) { nodeMenu(it); } });
            } else if ("notices".equals(tab)) {
                h.avatar.setText("📣");
                h.u.setText(it.optString("title", "通知"));
                h.t.setText(it.optInt("enabled", 0) == 1 ? "已启用" : "已停用");
                // Newlines in the notice are flattened to spaces so the content stays on one line,
                // with the date on the next.
                h.c.setText(it.optString("content", "").replace("\n", " ") + "\n"
                    + "发布：" + it.optString("created_at", "—"));
                v.setOnClickListener(new View.OnClickListener() { public void onClick(View x) { noticeMenu(it); } });
            } else if ("crash".equals(tab)) {
                h.avatar.setText("🐞");
                h.u.setText(it.optString("page", "错误日志"));
                h.t.setText(it.optString("app_version", "") + " / " + it.optInt("version_code", 0));
                String stack = it.optString("stack", "");
                // Keeps only the first stack line; a stack that starts with a newline has nl == 0
                // and is kept whole.
                int nl = stack.indexOf('\n'); if (nl > 0) stack = stack.substring(0, nl);
                h.c.setText("用户：" + it.optString("username", "—") + " · " + it.optString("created_at", "—") + "\n" + stack);
                v.setOnClickListener(new View.OnClickListener() { public void onClick(View x) { crashMenu(it); } });
            } else if ("settings".equals(tab) || "appupdate".equals(tab) || "phpupdate".equals(tab)) {
                h.avatar.setText("settings".equals(tab) ? "⚙" : "appupdate".equals(tab) ? "🚀" : "🧩");
                h.u.setText(it.optString("key", ""));
                h.t.setText("");
                h.c.setText(it.optString("value", ""));
                // Only settings rows can be edited here; the other two open the web console.
                v.setOnClickListener(new View.OnClickListener() { public void onClick(View x) {
                    if ("settings".equals(tab)) editSetting(it.optString("key", ""), it.optString("value", ""));
                    else openWebAdmin();
                }});
            }
            return v;
        }
        /**
         * Cached child views of item_msg; avImg may be null when the layout lacks it.
         */
        private class Holder { TextView avatar; ImageView avImg; TextView u, t, c, f, admin; }
    }

    // ---------- 交互：加速节点 / 通知 / 错误日志 / 设置 ----------

    /** 节点操作菜单 */
    private void nodeMenu(final JSONObject n) {
        // The toggle label depends on enabled == 1, but both labels call the same toggle endpoint.
        final int id = n.optInt("id"); final int en = n.optInt("enabled", 0);
        new GlassDialog.Builder(this).setTitle(n.optString("name", "加速节点"))
            .setMessage(n.optString("base_url", "") + "\nToken：" + n.optString("token", "")
                + "\n角色：" + n.optString("role", "both") + " · 地区：" + n.optString("region", "—")
                + " · 优先级：" + n.optInt("priority", 10))
            .setItems(new String[]{"✏ 编辑节点", "🔍 检测连通", (en == 1 ? "⏻ 停用" : "⏻ 启用"), "🗑 删除节点"},
            new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int i) {
                // Index 3, the last item, is delete, which still asks for confirmation.
                if (i == 0) editNode(n);
                else if (i == 1) act("admin_node_check", "id", String.valueOf(id));
                else if (i == 2) act("admin_node_toggle", "id", String.valueOf(id));
                else confirmDeleteNode(id);
            }}).show();
    }

    /** 新增/编辑节点对话框 */
    private void editNode(final JSONObject n) {
        // A null node means create: an empty object supplies the defaults and sends id 0.
        final JSONObject o = n == null ? new JSONObject() : n;
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(4), dp(2), dp(4), 0);
        final EditText eName = new EditText(this); eName.setHint("节点名称"); eName.setText(o.optString("name", "")); eName.setSingleLine(true);
        final EditText eUrl = new EditText(this); eUrl.setHint("https://节点域名"); eUrl.setText(o.optString("base_url", "")); eUrl.setSingleLine(true);
        final EditText eTok = new EditText(this); eTok.setHint("Token（留空自动生成）"); eTok.setText(o.optString("token", "")); eTok.setSingleLine(true);
        final EditText eReg = new EditText(this); eReg.setHint("地区（如 香港）"); eReg.setText(o.optString("region", "")); eReg.setSingleLine(true);
        // Defaults are priority 10 and enabled 1. Both fields accept digits only, and their values
        // are sent as text.
        final EditText ePri = new EditText(this); ePri.setHint("优先级（数字）"); ePri.setInputType(InputType.TYPE_CLASS_NUMBER); ePri.setText(String.valueOf(o.optInt("priority", 10)));
        final EditText eEn = new EditText(this); eEn.setHint("启用 1 / 停用 0"); eEn.setInputType(InputType.TYPE_CLASS_NUMBER); eEn.setText(String.valueOf(o.optInt("enabled", 1)));
        box.addView(eName); box.addView(eUrl); box.addView(eTok); box.addView(eReg); box.addView(ePri); box.addView(eEn);
        new GlassDialog.Builder(this).setTitle(n == null ? "新增加速节点" : "编辑加速节点").setView(box)
            .setPositiveButton("保存", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                // Every field is sent as trimmed text. Role has no field here, so it keeps the
                // node's current value, or both for a new node.
                act("admin_node_save", "id", String.valueOf(o.optInt("id", 0)),
                    "name", eName.getText().toString().trim(),
                    "base_url", eUrl.getText().toString().trim(),
                    "token", eTok.getText().toString().trim(),
                    "role", o.optString("role", "both"),
                    "region", eReg.getText().toString().trim(),
                    "priority", ePri.getText().toString().trim(),
                    "enabled", eEn.getText().toString().trim());
            }}).setNegativeButton("取消", null).show();
    }

    /**
     * Deletion needs this confirmation; only the positive button sends the request.
     */
    private void confirmDeleteNode(final int id) {
        new GlassDialog.Builder(this).setTitle("删除加速节点").setMessage("删除后使用该节点的传输会立即失效。")
            .setPositiveButton("删除", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                act("admin_node_delete", "id", String.valueOf(id));
            }}).setNegativeButton("取消", null).show();
    }

    /** 通知条目操作菜单（编辑 / 启停 / 删除） */
    private void noticeMenu(final JSONObject n) {
        final int id = n.optInt("id"); final int en = n.optInt("enabled", 0);
        new GlassDialog.Builder(this).setTitle(n.optString("title", "通知"))
            .setMessage(n.optString("content", "") + "\n\n发布：" + n.optString("created_at", "—"))
            .setItems(new String[]{"✏ 编辑通知", (en == 1 ? "⏻ 停用" : "⏻ 启用"), "🗑 删除"},
            new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int i) {
                // Index 2 deletes right away, with no confirmation step.
                if (i == 0) editNotice(n);
                else if (i == 1) act("notice_toggle", "id", String.valueOf(id));
                else act("notice_delete", "id", String.valueOf(id));
            }}).show();
    }

    /** 发布 / 编辑通知对话框 */
    private void editNotice(final JSONObject n) {
        // Same null-means-create pattern as editNode, with enabled defaulting to 1.
        final JSONObject o = n == null ? new JSONObject() : n;
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(4), dp(2), dp(4), 0);
        final EditText eTitle = new EditText(this); eTitle.setHint("通知标题"); eTitle.setText(o.optString("title", "")); eTitle.setSingleLine(true);
        // Multi-line input with at least three lines; its text is sent untrimmed.
        final EditText eCont = new EditText(this); eCont.setHint("通知内容"); eCont.setText(o.optString("content", "")); eCont.setMinLines(3); eCont.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        final EditText eEn = new EditText(this); eEn.setHint("启用 1 / 停用 0"); eEn.setInputType(InputType.TYPE_CLASS_NUMBER); eEn.setText(String.valueOf(o.optInt("enabled", 1)));
        box.addView(eTitle); box.addView(eCont); box.addView(eEn);
        new GlassDialog.Builder(this).setTitle(n == null ? "发布通知" : "编辑通知").setView(box)
            .setPositiveButton("保存", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                // Only the title is required; an empty title is rejected before any request.
                String t = eTitle.getText().toString().trim();
                if (t.length() == 0) { toast("标题不能为空"); return; }
                // A new notice uses notice_add without an id; an existing one uses notice_save
                // with its id.
                String fun = n == null ? "notice_add" : "notice_save";
                if (n == null) act(fun, "title", t, "content", eCont.getText().toString(), "enabled", eEn.getText().toString());
                else act(fun, "id", String.valueOf(o.optInt("id")), "title", t, "content", eCont.getText().toString(), "enabled", eEn.getText().toString());
            }}).setNegativeButton("取消", null).show();
    }

    /** 错误日志详情 */
    private void crashMenu(final JSONObject c) {
        final int id = c.optInt("id");
        String stack = c.optString("stack", "");
        // Caps the dialog text: a 2500-character stack shows its first 1800 characters followed by
        // "…".
        String stackShort = stack.length() > 1800 ? stack.substring(0, 1800) + "…" : stack;
        new GlassDialog.Builder(this).setTitle("错误日志")
            .setMessage("用户：" + c.optString("username", "—") + " · " + c.optString("created_at", "—") + "\n"
                + "设备：" + c.optString("device", "—") + "\n\n" + stackShort)
            .setItems(new String[]{"🗑 删除本条", "🧹 清空全部日志"},
            new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int i) {
                // Index 0 deletes this entry; index 1 clears every log entry with no extra
                // confirmation.
                if (i == 0) act("admin_crash_delete", "id", String.valueOf(id));
                else act("admin_crash_clear");
            }}).show();
    }

    /** 编辑系统设置项 */
    private void editSetting(final String key, String current) {
        // Single-line editor prefilled with the current value as shown in the list.
        final EditText et = new EditText(this); et.setHint("新的值"); et.setText(current); et.setSingleLine(true);
        new GlassDialog.Builder(this).setTitle("修改配置 · " + key)
            .setMessage("部分密钥和支付配置建议在网页后台修改；保存后所有端立即生效。")
            .setView(et)
            .setPositiveButton("保存", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                // Sends the key unchanged with the trimmed value; a successful reply reloads the
                // settings list.
                act("config_set", "key", key, "value", et.getText().toString().trim());
            }}).setNegativeButton("取消", null).show();
    }

    // ---------- 交互：用户 / 订单 ----------

    /** 用户操作菜单（拉取详情后弹出） */
    private void userMenu(final JSONObject base) {
        // Fetches the user's details on a worker thread before showing the menu.
        final int id = base.optInt("id");
        new Thread(new Runnable() { public void run() {
            final JSONObject res = Api.call("admin_user_detail", "id", String.valueOf(id));
            runOnUiThread(new Runnable() { public void run() {
                // Any failure gives a null detail, and showUserMenu then falls back to the list
                // row.
                JSONObject u = res.optBoolean("ok") ? res.optJSONObject("data") : null;
                showUserMenu(base, u);
            }});
        }}).start();
    }

    /**
     * Builds the user dialog from the detail reply where present and from the list row otherwise,
     * then maps each option to an action for this id.
     */
    private void showUserMenu(final JSONObject base, JSONObject detail) {
        final int id = base.optInt("id");
        // Fallbacks: no detail uses base, and a detail without a user object also uses base.
        JSONObject u = detail == null ? base : detail.optJSONObject("user");
        if (u == null) u = base;
        JSONObject stats = detail == null ? null : detail.optJSONObject("stats");
        JSONArray recent = detail == null ? null : detail.optJSONArray("recent_files");

        // Captured once, so both the labels and the toggles below use the same role and status.
        final String r = u.optString("role", "user"), st = u.optString("status", "1");
        StringBuilder msg = new StringBuilder();
        msg.append("ID #").append(id).append("\n");
        msg.append("昵称：").append(u.optString("nickname", "未填")).append("\n");
        msg.append("邮箱：").append(u.optString("email", "未填")).append("\n");
        msg.append("角色：").append("admin".equals(r) ? "管理员" : "普通用户").append(" · 状态：").append("1".equals(st) ? "正常" : "已禁用").append("\n");
        // The detail stats include trash, folder and share views; without them only the list row's
        // counts are shown.
        if (stats != null) {
            msg.append("文件：").append(stats.optInt("file_cnt", 0)).append(" 个 / ").append(FileAdapter.human(stats.optLong("file_size", 0))).append("\n");
            msg.append("回收站：").append(stats.optInt("trash_cnt", 0)).append(" 个 · 文件夹 ").append(stats.optInt("folder_cnt", 0)).append(" 个\n");
            msg.append("分享：").append(stats.optInt("share_cnt", 0)).append(" 条 · 浏览 ").append(stats.optInt("share_views", 0)).append(" 次\n");
        } else {
            msg.append("文件：").append(base.optInt("file_cnt", 0)).append(" 个 / ").append(FileAdapter.human(base.optLong("file_size", 0)))
               .append(" · 分享 ").append(base.optInt("share_cnt", 0)).append(" 条\n");
        }
        msg.append("积分：").append(u.optInt("points", 0)).append(" · Lv.").append(u.optInt("level", 1)).append("\n");
        msg.append("注册：").append(u.optString("created_at", "—")).append("\n");
        if (u.optString("last_login_at", "").length() > 0) msg.append("最后登录：").append(u.optString("last_login_at")).append("\n");
        // At most five recent uploads are listed, whatever the reply holds.
        if (recent != null && recent.length() > 0) {
            msg.append("最近上传：");
            for (int i = 0; i < recent.length() && i < 5; i++) {
                JSONObject f = recent.optJSONObject(i);
                if (f != null) msg.append("\n· ").append(f.optString("name", "未命名")).append("（").append(FileAdapter.human(f.optLong("size", 0))).append("）");
            }
        }

        final JSONObject user = u;
        // trim() removes the trailing newline left by the last appended line.
        GlassDialog.Builder db = new GlassDialog.Builder(this).setTitle(user.optString("username", "?")).setMessage(msg.toString().trim());
        // Items 4 and 5 flip their labels by role and status, and their actions send the opposite
        // value: admin becomes user, status 1 becomes 0, and the other way round.
        db.setItems(new String[]{
            "📁 查看他的全部文件",
            "✏ 修改用户名 / 昵称 / 邮箱",
            "🔑 重置密码",
            "⭐ 调整积分",
            "admin".equals(r) ? "⬇ 降为普通用户" : "⬆ 设为管理员",
            "1".equals(st) ? "🚫 禁用账号" : "✅ 启用账号",
            "🗑 删除用户（连带全部数据）"
        }, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int i) {
            // Sets the fields directly instead of calling switchTab, which would reset fileUserId
            // to 0; style() and load() then run, and updatePage shows the filter suffix.
            if (i == 0) {
                fileUserId = id; tab = "files"; page = 1; q = "";
                if (etSearch != null) etSearch.setText("");
                style(); load();
            } else if (i == 1) editUser(user);
            else if (i == 2) resetPassword(id, user.optString("username", ""));
            else if (i == 3) changePoints(id, user.optString("username", ""), user.optInt("points", 0));
            else if (i == 4) act("admin_user_update", "id", String.valueOf(id), "role", "admin".equals(r) ? "user" : "admin");
            else if (i == 5) act("admin_user_update", "id", String.valueOf(id), "status", "1".equals(st) ? "0" : "1");
            else confirmDeleteUser(id, user.optString("username", ""));
        }}).show();
    }

    /** 编辑用户名 / 昵称 / 邮箱 */
    private void editUser(final JSONObject u) {
        // Edits username, nickname and email together; each one is sent trimmed.
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(2), dp(2), dp(2), 0);
        final EditText eName = new EditText(this); eName.setHint("用户名（登录账号）"); eName.setText(u.optString("username", "")); eName.setInputType(InputType.TYPE_CLASS_TEXT);
        final EditText eNick = new EditText(this); eNick.setHint("昵称（最多 20 字）"); eNick.setText(u.optString("nickname", "")); eNick.setInputType(InputType.TYPE_CLASS_TEXT);
        final EditText eEmail = new EditText(this); eEmail.setHint("邮箱（可留空）"); eEmail.setText(u.optString("email", "")); eEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        box.addView(eName); box.addView(eNick); box.addView(eEmail);
        new GlassDialog.Builder(this).setTitle("修改用户资料").setMessage("用户名和邮箱会校验重复；昵称可以为空。").setView(box)
            .setPositiveButton("保存", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                String name = eName.getText().toString().trim();
                // Only the username is required; nickname and email may be sent empty.
                if (name.length() == 0) { toast("用户名不能为空"); return; }
                act("admin_user_update", "id", String.valueOf(u.optInt("id")),
                    "username", name,
                    "nickname", eNick.getText().toString().trim(),
                    "email", eEmail.getText().toString().trim());
            }}).setNegativeButton("取消", null).show();
    }

    /**
     * The password is sent exactly as typed, untrimmed, so leading or trailing spaces are kept.
     */
    private void resetPassword(final int id, String name) {
        final EditText et = new EditText(this); et.setHint("新密码（至少 6 位）"); et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new GlassDialog.Builder(this).setTitle("重置密码 · " + name).setView(et)
            .setPositiveButton("确定", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                act("admin_user_resetpass", "id", String.valueOf(id), "password", et.getText().toString());
            }}).setNegativeButton("取消", null).show();
    }

    private void changePoints(final int id, String name, int cur) {
        // Digits-only field prefilled with the current points; the trimmed text is sent as the new
        // value.
        final EditText et = new EditText(this); et.setHint("输入新的积分数值"); et.setInputType(InputType.TYPE_CLASS_NUMBER); et.setText(String.valueOf(cur));
        new GlassDialog.Builder(this).setTitle("调整积分 · " + name).setView(et)
            .setPositiveButton("保存", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                act("admin_user_points", "id", String.valueOf(id), "points", et.getText().toString().trim());
            }}).setNegativeButton("取消", null).show();
    }

    /**
     * Account deletion needs this confirmation; only the positive button sends it.
     */
    private void confirmDeleteUser(final int id, String name) {
        new GlassDialog.Builder(this).setTitle("删除用户").setMessage("将彻底删除「" + name + "」的账号、文件、分享、回收站数据，且不可恢复。")
            .setPositiveButton("删除", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                act("admin_user_delete", "id", String.valueOf(id));
            }}).setNegativeButton("取消", null).show();
    }

    /** 订单操作菜单：待处理可手动确认到账或关闭，其余查看或进网页后台 */
    private void orderMenu(final JSONObject o) {
        // Orders are identified by order_no, not by a numeric id.
        final String no = o.optString("order_no", ""), st = o.optString("status", "pending");
        String msg = "订单号：" + no + "\n用户：" + o.optString("username", "—")
            + "\n金额：¥" + String.format(Locale.US, "%.2f", o.optLong("amount_cents", 0) / 100.0)
            + "\n状态：" + st + "\n通道：" + o.optString("plugin", "—") + "\n创建：" + o.optString("created_at", "—");
        // Only pending orders get confirm and close actions, both sent through act() with
        // order_no.
        if ("pending".equals(st)) {
            new GlassDialog.Builder(this).setTitle("订单详情").setMessage(msg)
                .setItems(new String[]{"✅ 确认已到账", "✖ 关闭未支付订单", "🌐 打开网页后台"}, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int i) {
                        if (i == 0) act("admin_order_confirm", "order_no", no);
                        else if (i == 1) act("admin_order_close", "order_no", no);
                        else openWebAdmin();
                    }}).show();
        } else {
            // Orders in any other status are read-only here; the neutral button opens the web
            // console.
            new GlassDialog.Builder(this).setTitle("订单详情").setMessage(msg)
                .setPositiveButton("关闭", null)
                .setNeutralButton("网页后台", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) { openWebAdmin(); }})
                .show();
        }
    }
}
