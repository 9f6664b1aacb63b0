/*
 * Runs the home screen of the file store. onCreate shows the cached root listing, then starts
 * background calls for the file list, the header and the update status, and each call posts its
 * result back with runOnUiThread. Browsing state sits in fields: tab, folderId with its folderPath
 * breadcrumb, query, sort, the paging cap and the selected ids. Most changes end in reload(),
 * which resets paging and selection before load() fetches rows that apply() sorts into
 * FileAdapter. Changes to files go through act(), which refreshes the list and the header on
 * success.
 */
package com.mivator.pan;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首页（模块 cloud）：问候与容量、公告、传输状态、常用模块，以及当前目录的文件列表。
 * 三个页签：全部文件（按文件夹浏览）、收藏、回收站；支持搜索、排序、列表/网格、多选和长按菜单。
 */
public class MainActivity extends Activity implements AiOrganizer.Host {
    /**
     * PAGE is both the starting row cap and the step added by "load more", so the cap goes 30, 60,
     * 90 and so on.
     */
    private static final int PAGE = 30;
    /**
     * Request codes that let onActivityResult recognise the two pickers started by pick().
     */
    private static final int REQ_FILE = 41, REQ_IMAGE = 42;
    /**
     * Indexed by tab; used in the path line and in the search dialog title.
     */
    private static final String[] TAB_NAMES = {"全部文件", "收藏", "回收站"};
    /**
     * Indexed by sort; the sort button cycles 0 → 1 → 2 → 0.
     */
    private static final String[] SORT_NAMES = {"按时间", "按名称", "按大小"};

    private FileAdapter adapter;
    private ListView list;
    private GridView grid;
    private TextView tvPath, tvSort, tvSelected, tvAiFooter, btnViewToggle;
    private View emptyBox, btnLoadMore, selectionBar, btnClearSearch, transferBar, noticeBanner, btnUploadFab;
    private LinearLayout tabs;
    private PullRefreshLayout pullRefresh;
    private TransferCenterButton btnTransferCenter;
    private ModuleTiles moduleTiles;

    /**
     * 0 is the root. It is sent as folder_id on tab 0 and used as the upload target there.
     */
    private int folderId = 0;
    /** 从根目录到当前目录的文件夹行（id、name） */
    private final ArrayList<JSONObject> folderPath = new ArrayList<JSONObject>();
    private int tab = 0;    // 0=全部文件 1=收藏 2=回收站
    private int sort = 0;   // 0=时间 1=名称 2=大小
    private String query = "";
    /**
     * Grows by PAGE with each "load more" tap and goes back to PAGE in reload(); it only limits
     * how many rows are shown, never what is fetched.
     */
    private int maxVisible = PAGE;
    private boolean gridMode = false;
    /**
     * Holds file ids. Because the list is typed Integer, toggleSelected removes by value and not
     * by index.
     */
    private final ArrayList<Integer> selected = new ArrayList<Integer>();
    /**
     * The last response given to apply(), kept so a sort change can re-sort locally without a new
     * request.
     */
    private JSONObject lastResult;
    /**
     * Raised by every load(). A reply whose captured seq no longer equals loadSeq is dropped.
     * Example: loads 3 and 4 are in flight and load 3 answers last; its rows are ignored, so the
     * older list cannot overwrite the newer one.
     */
    private int loadSeq = 0;
    /** 已为其刷新过列表的上传任务，每个任务只刷新一次 */
    private final HashSet<Long> refreshedFor = new HashSet<Long>();

    /**
     * onUpdate hands off to the UI thread because onTransfer changes views.
     */
    private final TransferManager.Listener transferListener = new TransferManager.Listener() {
        @Override public void onUpdate(final TransferTask task) {
            runOnUiThread(new Runnable() { public void run() { onTransfer(task); } });
        }
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // 未登录（或登录已失效被清掉）直接回登录页
        if (!App.isLogin()) { startActivity(new Intent(this, LoginActivity.class)); finish(); return; }
        setContentView(R.layout.activity_main);
        ((TextView) findViewById(R.id.tvGreeting)).setText(greeting() + "，" + App.prefs().getString("username", ""));
        tvPath = findViewById(R.id.tvPath);
        tvSort = findViewById(R.id.tvSort);
        tvSelected = findViewById(R.id.tvSelected);
        tvAiFooter = findViewById(R.id.tvAiFooter);
        btnViewToggle = findViewById(R.id.btnViewToggle);
        emptyBox = findViewById(R.id.emptyBox);
        btnLoadMore = findViewById(R.id.btnLoadMore);
        selectionBar = findViewById(R.id.selectionBar);
        btnClearSearch = findViewById(R.id.btnClearSearch);
        transferBar = findViewById(R.id.transferBar);
        noticeBanner = findViewById(R.id.noticeBanner);
        btnUploadFab = findViewById(R.id.btnUploadFab);
        tabs = findViewById(R.id.tabs);
        pullRefresh = findViewById(R.id.pullRefresh);
        btnTransferCenter = findViewById(R.id.btnTransferCenter);

        // One adapter feeds both the ListView and the GridView; setGridMode only switches which of
        // the two is visible.
        adapter = new FileAdapter(this);
        adapter.setMaxVisible(PAGE);
        list = findViewById(R.id.list);
        grid = findViewById(R.id.grid);
        list.setAdapter(adapter);
        grid.setAdapter(adapter);
        bindFileEvents();
        bindButtons();
        showAvatar();
        // The tile adapter doubles as the grid's click listener. Its rows are filled in onResume
        // through reload(), not here.
        moduleTiles = new ModuleTiles();
        ((GridView) findViewById(R.id.moduleBox)).setAdapter(moduleTiles);
        ((GridView) findViewById(R.id.moduleBox)).setOnItemClickListener(moduleTiles);
        styleTabs();

        // 先显示本地缓存，再向服务器拉最新列表
        JSONObject cached = Api.cached("file_list", "folder_id", String.valueOf(folderId));
        if (cached != null) apply(cached);
        load();
        loadHeader();
        checkForcedUpdate();
        // 桌面快捷方式「上传文件 / 上传图片」直接打开选择器
        String sc = getIntent().getStringExtra("shortcut");
        if ("upload_file".equals(sc)) pick(false);
        else if ("upload_image".equals(sc)) pick(true);
    }

    @Override protected void onResume() {
        super.onResume();
        // adapter is still null only when onCreate took the early not-logged-in exit, so nothing
        // here may touch the views.
        if (adapter == null) return;  // 未登录时 onCreate 已结束页面
        // 强制更新没装完：回到更新页，不能继续用
        if (UpdateGuard.active()) startActivity(new Intent(this, UpdateActivity.class));
        // Registered here and removed in onPause, so updates reach the screen only while it is in
        // the foreground.
        TransferManager.get().addListener(transferListener);
        AiOrganizer.attach(this);
        moduleTiles.reload();
        // A null task refreshes the transfer bar from the manager's current state without taking
        // the upload-finished branch, which needs a non-null task.
        onTransfer(null);
        loadLobbyBadge();
    }

    /** 大厅未读角标：比本机已读到的 id 新、且不是自己发的消息 */
    private void loadLobbyBadge() {
        final TextView badge = findViewById(R.id.badgeLobby);
        if (!App.lobbyEnabled()) { badge.setVisibility(View.GONE); return; }
        // The read position is captured on the UI thread before the request thread starts.
        final String since = String.valueOf(App.lastReadLobbyId());
        new Thread(new Runnable() { public void run() {
            final JSONObject r = Api.call("lobby_list", "since_id", since, "limit", "50");
            runOnUiThread(new Runnable() { public void run() {
                if (isFinishing()) return;
                // A failed call leaves rows null, so n stays 0 and the badge is hidden.
                JSONArray rows = r.optBoolean("ok") ? r.optJSONArray("data") : null;
                String me = App.prefs().getString("username", "");
                int n = 0;
                for (int i = 0; rows != null && i < rows.length(); i++) if (!me.equals(rows.optJSONObject(i).optString("username"))) n++;
                // The request asks for at most 50 rows, so n reaches 50 only when every returned
                // row came from other users, and the badge then shows "50+".
                badge.setText(n >= 50 ? "50+" : String.valueOf(n));
                badge.setVisibility(n > 0 ? View.VISIBLE : View.GONE);
            }});
        }}).start();
    }

    @Override protected void onPause() {
        super.onPause();
        TransferManager.get().removeListener(transferListener);
        AiOrganizer.detach(this);
    }

    /**
     * Maps the local hour to a greeting: hours 0–5, 6–11, 12–17 and 18–23 each get their own text.
     * For example, hour 17 passes h < 18 and gets "下午好".
     */
    private static String greeting() {
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return h < 6 ? "夜深了" : h < 12 ? "上午好" : h < 18 ? "下午好" : "晚上好";
    }

    private void click(int id, View.OnClickListener l) { findViewById(id).setOnClickListener(l); }

    private void bindButtons() {
        click(R.id.btnViewToggle, new View.OnClickListener() { public void onClick(View v) { setGridMode(!gridMode); } });
        click(R.id.btnSort, new View.OnClickListener() { public void onClick(View v) {
            // The modulo wraps the sort index: from 2 it goes back to 0.
            sort = (sort + 1) % SORT_NAMES.length;
            tvSort.setText(SORT_NAMES[sort]);
            // Before the first response arrives, only the label changes; the new order applies
            // once apply() runs.
            if (lastResult != null) apply(lastResult);
        }});
        click(R.id.btnLoadMore, new View.OnClickListener() { public void onClick(View v) {
            // All rows are already in the adapter, so raising the cap shows more of them without a
            // network call.
            maxVisible += PAGE;
            adapter.setMaxVisible(maxVisible);
            updateCounts();
        }});
        // goUp() does nothing off tab 0 or at the root.
        click(R.id.tvPath, new View.OnClickListener() { public void onClick(View v) { goUp(); } });
        click(R.id.btnSearchBar, new View.OnClickListener() { public void onClick(View v) { askSearch(); } });
        click(R.id.btnClearSearch, new View.OnClickListener() { public void onClick(View v) { query = ""; reload(); } });
        click(R.id.btnNewFolder, new View.OnClickListener() { public void onClick(View v) { askNewFolder(); } });
        click(R.id.btnUploadFab, new View.OnClickListener() { public void onClick(View v) {
            // Uploads go to folderId only on tab 0 and to the root on other tabs (see
            // onActivityResult), so the title names the folder only on tab 0.
            new GlassDialog.Builder(MainActivity.this).setTitle("上传到" + (tab == 0 ? currentFolderName() : "全部文件"))
                    .setItems(new String[]{"上传文件", "上传图片"}, new DialogInterface.OnClickListener() {
                        // which is the item index, so 1 is the second entry and opens the image
                        // picker.
                        public void onClick(DialogInterface d, int which) { pick(which == 1); }
                    }).show();
        }});
        click(R.id.btnNote, new View.OnClickListener() { public void onClick(View v) { startActivity(new Intent(MainActivity.this, NotesActivity.class)); } });
        click(R.id.btnSearch, new View.OnClickListener() { public void onClick(View v) { startActivity(new Intent(MainActivity.this, SearchActivity.class).putExtra("q", query)); } });
        click(R.id.btnScan, new View.OnClickListener() { public void onClick(View v) { startActivity(new Intent(MainActivity.this, ScanActivity.class)); } });
        View.OnClickListener openTransfers = new View.OnClickListener() { public void onClick(View v) { startActivity(new Intent(MainActivity.this, TransferActivity.class)); } };
        click(R.id.btnTransferCenter, openTransfers);
        click(R.id.transferBar, openTransfers);
        click(R.id.btnNoticeClose, new View.OnClickListener() { public void onClick(View v) {
            // showNotice stores the notice id as a Long tag. Saving it as the closed id hides only
            // that notice; a notice with a different id shows again.
            Object id = noticeBanner.getTag();
            if (id instanceof Long) App.prefs().edit().putLong("notice_closed_id", (Long) id).apply();
            noticeBanner.setVisibility(View.GONE);
        }});
        click(R.id.btnManageModules, new View.OnClickListener() { public void onClick(View v) { startActivity(new Intent(MainActivity.this, PluginActivity.class)); } });
        click(R.id.navFiles, new View.OnClickListener() { public void onClick(View v) {
            // Files navigation resets to the root of tab 0 with no search; selectTab then reloads.
            folderPath.clear(); folderId = 0; query = ""; selectTab(0);
            findViewById(R.id.pageScroll).scrollTo(0, 0);
        }});
        click(R.id.navGallery, new View.OnClickListener() { public void onClick(View v) { startActivity(new Intent(MainActivity.this, GalleryActivity.class)); } });
        click(R.id.navLobby, new View.OnClickListener() { public void onClick(View v) { startActivity(new Intent(MainActivity.this, LobbyActivity.class)); } });
        click(R.id.navMe, new View.OnClickListener() { public void onClick(View v) { startActivity(new Intent(MainActivity.this, ProfileActivity.class)); } });
        // Each chip's child index is used as the tab number, so the chip order must match
        // TAB_NAMES.
        for (int i = 0; i < tabs.getChildCount(); i++) {
            final int t = i;
            tabs.getChildAt(i).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { selectTab(t); } });
        }
        pullRefresh.setIndicator(findViewById(R.id.refreshIndicator));
        // Pull to refresh reloads the list and the header; load() stops the indicator when its
        // reply arrives.
        pullRefresh.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() { public void onRefresh() { load(); loadHeader(); } });
        // 多选操作条
        click(R.id.btnSelAll, new View.OnClickListener() { public void onClick(View v) {
            // Select-all takes every loaded file row, including rows beyond the current cap, and
            // never folders, because fileRows skips them.
            selected.clear();
            for (JSONObject f : fileRows()) selected.add(f.optInt("id"));
            applySelection();
        }});
        click(R.id.btnSelCancel, new View.OnClickListener() { public void onClick(View v) { endSelection(); } });
        click(R.id.btnSelDownload, new View.OnClickListener() { public void onClick(View v) {
            List<JSONObject> rows = selectedRows();
            for (JSONObject f : rows) download(f, false);
            // The fly animation runs only when at least one download was added, but the toast
            // always shows the count.
            if (rows.size() > 0) UploadFlyAnimator.flyDownload(MainActivity.this, selectionBar, btnTransferCenter, rows.size(), false);
            toast("已加入 " + rows.size() + " 个下载任务");
            endSelection();
        }});
        // A null folder makes askMove move the selected files.
        click(R.id.btnSelMove, new View.OnClickListener() { public void onClick(View v) { if (needSelection()) askMove(null, selectedRows()); } });
        click(R.id.btnSelRename, new View.OnClickListener() { public void onClick(View v) {
            List<JSONObject> rows = selectedRows();
            // Renaming needs exactly one selected file; zero or several only shows a toast.
            if (rows.size() != 1) { toast("重命名一次只能选一个文件"); return; }
            askRename(rows.get(0));
        }});
        click(R.id.btnSelDelete, new View.OnClickListener() { public void onClick(View v) { if (needSelection()) confirmDelete(selectedRows()); } });
        click(R.id.btnSelDeleteAll, new View.OnClickListener() { public void onClick(View v) {
            // Delete-all covers every loaded file row in the current view; folders are not
            // included.
            List<JSONObject> rows = fileRows();
            if (rows.isEmpty()) { toast("当前没有文件"); return; }
            confirmDelete(rows);
        }});
    }

    private void bindFileEvents() {
        adapter.setOnRowInteractionListener(new FileAdapter.OnRowInteractionListener() {
            @Override public void onRowClick(JSONObject item) { rowClick(item); }
            @Override public boolean onRowLongClick(JSONObject item) {
                // While selecting, a long press acts like a tap and toggles the row, so the menu
                // opens only outside selection mode.
                if (adapter.isSelecting()) { rowClick(item); return true; }
                showMenu(item);
                return true;
            }
        });
        adapter.setOnStarClickListener(new FileAdapter.OnStarClickListener() {
            @Override public void onStarClick(JSONObject item) { toggleStar(item); }
        });
        adapter.setOnSwipeDeleteListener(new FileAdapter.OnSwipeDeleteListener() {
            // A swipe passes a one-row list, so confirmDelete names the item in its prompt.
            @Override public void onSwipeDelete(JSONObject item) { confirmDelete(Collections.singletonList(item)); }
        });
        // 网格格子没有滑动布局：点按和长按走 GridView 自己的回调
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> p, View v, int pos, long id) { JSONObject it = adapter.item(pos); if (it != null) rowClick(it); }
        });
        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> p, View v, int pos, long id) {
                JSONObject it = adapter.item(pos);
                // Folders cannot be selected, so their long press returns false and is not
                // consumed.
                if (it == null || isFolder(it)) return false;
                // In the grid, a long press starts or extends selection directly, while in the
                // list it opens the menu.
                toggleSelected(it);
                return true;
            }
        });
    }

    /**
     * Only folder rows carry parent_id, so the presence of that key tells the two row types apart.
     */
    private static boolean isFolder(JSONObject it) { return it.has("parent_id"); }

    // ───────── 列表 ─────────

    private void reload() {
        // Paging and selection are reset before fetching because the selected ids belong to the
        // old listing.
        maxVisible = PAGE;
        adapter.setMaxVisible(PAGE);
        endSelection();
        load();
    }

    private void load() {
        final int seq = ++loadSeq;
        final String fid = String.valueOf(folderId);
        // Tab 0 lists a folder by folder_id. Starred and trash send view instead and ignore the
        // current folder. q is always sent, even when empty.
        final String[] kv = tab == 0 ? new String[]{"folder_id", fid, "q", query}
                : new String[]{"view", tab == 1 ? "starred" : "trash", "q", query};
        // Only unfiltered folder listings are remembered, so the cache read in onCreate never
        // returns search, starred or trash results.
        final boolean plain = tab == 0 && query.length() == 0;
        new Thread(new Runnable() { public void run() {
            final JSONObject r = Api.call("file_list", kv);
            if (plain) Api.remember("file_list", r, "folder_id", fid);
            runOnUiThread(new Runnable() { public void run() {
                // A superseded or late reply is dropped. The refresh indicator is then left for
                // the newer load to stop.
                if (isFinishing() || seq != loadSeq) return;
                if (pullRefresh.isRefreshing()) pullRefresh.stopRefresh();
                // On failure the old rows stay on screen and only a toast appears.
                if (r.optBoolean("ok")) apply(r);
                else toast(r.optString("msg", "文件列表加载失败"));
            }});
        }}).start();
    }

    /** 目录在前、文件在后合成一个列表；目录行带 parent_id，FileAdapter 以此区分。 */
    private void apply(JSONObject r) {
        lastResult = r;
        JSONObject d = r.optJSONObject("data");
        // A missing data object yields two empty lists, so the adapter is cleared and the empty
        // view shows.
        List<JSONObject> folders = rowsOf(d == null ? null : d.optJSONArray("folders"));
        List<JSONObject> files = rowsOf(d == null ? null : d.optJSONArray("files"));
        Comparator<JSONObject> byName = new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) { return a.optString("name").compareToIgnoreCase(b.optString("name")); }
        };
        // Folders are always sorted by name, ignoring case, whatever sort is chosen; sort affects
        // files only.
        Collections.sort(folders, byName);
        if (sort == 1) Collections.sort(files, byName);
        else if (sort == 2) Collections.sort(files, new Comparator<JSONObject>() {
            // b is compared with a, so larger files come first: a 5 MB file lists before a 1 MB
            // file.
            public int compare(JSONObject a, JSONObject b) { return Long.compare(b.optLong("size"), a.optLong("size")); }
        });
        else Collections.sort(files, new Comparator<JSONObject>() {
            // Same reversed comparison on created_at, so the newest file comes first.
            public int compare(JSONObject a, JSONObject b) { return Long.compare(b.optLong("created_at"), a.optLong("created_at")); }
        });
        JSONArray rows = new JSONArray();
        for (JSONObject o : folders) rows.put(o);
        for (JSONObject o : files) rows.put(o);
        // Folders are placed before files in one array, so folder rows always sit at the top.
        adapter.replace(rows);
        updateCounts();
    }

    /**
     * Entries that are not JSON objects are skipped, and a null array gives an empty list.
     */
    private static List<JSONObject> rowsOf(JSONArray a) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        if (a != null) for (int i = 0; i < a.length(); i++) if (a.optJSONObject(i) != null) out.add(a.optJSONObject(i));
        return out;
    }

    private void updateCounts() {
        // totalCount covers every loaded row, not just the visible ones, so the item count ignores
        // paging.
        int n = adapter.totalCount();
        StringBuilder p = new StringBuilder(TAB_NAMES[tab]);
        // The breadcrumb appears only on tab 0. Example: inside A then B with 12 rows, the line
        // reads "全部文件 › A › B · 12 项".
        if (tab == 0) for (JSONObject f : folderPath) p.append(" › ").append(f.optString("name"));
        if (query.length() > 0) p.append(" · 搜索「").append(query).append("」");
        tvPath.setText(p.append(" · ").append(n).append(" 项").toString());
        emptyBox.setVisibility(n == 0 ? View.VISIBLE : View.GONE);
        // "Load more" shows only while the adapter reports fewer visible rows than loaded rows.
        btnLoadMore.setVisibility(adapter.totalCount() > adapter.getCount() ? View.VISIBLE : View.GONE);
        btnClearSearch.setVisibility(query.length() > 0 ? View.VISIBLE : View.GONE);
    }

    private List<JSONObject> fileRows() {
        List<JSONObject> out = new ArrayList<JSONObject>();
        // This walks totalCount instead of getCount, so rows hidden by the paging cap are
        // included.
        for (int i = 0; i < adapter.totalCount(); i++) { JSONObject o = adapter.item(i); if (o != null && !isFolder(o)) out.add(o); }
        return out;
    }

    private void setGridMode(boolean on) {
        gridMode = on;
        adapter.setGridMode(on);
        list.setVisibility(on ? View.GONE : View.VISIBLE);
        grid.setVisibility(on ? View.VISIBLE : View.GONE);
        // The button text names the mode a tap switches to, not the current one.
        btnViewToggle.setText(on ? "列表" : "网格");
    }

    private void selectTab(int t) {
        // folderPath and folderId are kept, so coming back to tab 0 shows the folder that was open
        // before.
        tab = t;
        styleTabs();
        reload();
    }

    private void styleTabs() {
        for (int i = 0; i < tabs.getChildCount(); i++) {
            TextView c = (TextView) tabs.getChildAt(i);
            c.setBackgroundResource(i == tab ? R.drawable.chip_bg_on : R.drawable.chip_bg);
            // The active chip gets white text on the "on" background; the others use the primary
            // color.
            c.setTextColor(i == tab ? 0xFFFFFFFF : getResources().getColor(R.color.primary));
        }
    }

    private String currentFolderName() {
        return folderPath.isEmpty() ? "全部文件" : folderPath.get(folderPath.size() - 1).optString("name");
    }

    private void openFolder(JSONObject f) {
        // The opened folder row is pushed onto the breadcrumb, and the query is cleared so the
        // folder opens unfiltered.
        folderPath.add(f);
        folderId = f.optInt("id");
        query = "";
        reload();
    }

    /** 回到上一级；已在根目录返回 false */
    private boolean goUp() {
        // Only tab 0 has folder levels. After popping, folderId becomes the new last entry's id,
        // or 0 once the path is empty.
        if (tab != 0 || folderPath.isEmpty()) return false;
        folderPath.remove(folderPath.size() - 1);
        folderId = folderPath.isEmpty() ? 0 : folderPath.get(folderPath.size() - 1).optInt("id");
        reload();
        return true;
    }

    @Override public void onBackPressed() {
        // Back undoes one layer at a time: first selection, then search, then one folder level,
        // then a non-default tab; only then does the activity close.
        if (adapter != null && adapter.isSelecting()) { endSelection(); return; }
        if (query.length() > 0) { query = ""; reload(); return; }
        if (goUp()) return;
        if (tab != 0) { selectTab(0); return; }
        super.onBackPressed();
    }

    private void rowClick(JSONObject item) {
        // In selection mode a folder tap does nothing, so folders never enter the selection.
        if (isFolder(item)) { if (!adapter.isSelecting()) openFolder(item); return; }
        if (adapter.isSelecting()) { toggleSelected(item); return; }
        // In the trash, tapping a file opens the restore and delete menu instead of opening the
        // file.
        if (tab == 2) { showMenu(item); return; }
        openFile(item);
    }

    /** 按文件类型打开：图片大图、文档在线查看、视频播放、压缩包浏览，其余下载 */
    private void openFile(JSONObject item) {
        int id = item.optInt("id");
        String name = item.optString("name");
        int kind = FileKinds.of(item.optString("mime"), name, "1".equals(item.optString("is_note")));
        Class<?> target = null;
        // All image rows in list order go to the viewer, and pos is the tapped one's index.
        // Example: rows [image A, doc, image B] and B is tapped → images [A, B], pos 1.
        if (kind == FileKinds.IMAGE) {
            JSONArray images = new JSONArray();
            int pos = 0;
            for (JSONObject f : fileRows()) {
                if (FileKinds.of(f.optString("mime"), f.optString("name"), "1".equals(f.optString("is_note"))) != FileKinds.IMAGE) continue;
                if (f.optInt("id") == id) pos = images.length();
                images.put(f);
            }
            startActivity(new Intent(this, PreviewActivity.class).putExtra("rows", images.toString()).putExtra("pos", pos));
            return;
        }
        if (FileKinds.isDoc(kind)) target = DocPreviewActivity.class;
        else if (kind == FileKinds.VIDEO) target = VideoActivity.class;
        else if (FileKinds.isArchive(kind)) target = ArchiveActivity.class;
        // Kinds with no in-app viewer are downloaded, and the transfer dialog is shown.
        if (target == null) { download(item, true); return; }
        startActivity(new Intent(this, target).putExtra("id", id).putExtra("name", name));
    }

    /**
     * dialog is true for single downloads; the multi-select download passes false so no dialog
     * opens per file.
     */
    private void download(JSONObject item, boolean dialog) {
        TransferTask t = TransferManager.get().download(this, Api.fileUrl("file_download", String.valueOf(item.optInt("id"))),
                Formats.prettyName(item.optString("name")), false);
        if (dialog) TransferDialog.show(this, t, true);
    }

    // ───────── 选择 ─────────

    private void toggleSelected(JSONObject item) {
        // Boxing to Integer here makes remove() below remove by value; remove(int) would remove by
        // index.
        Integer id = item.optInt("id");
        if (selected.contains(id)) selected.remove(id); else selected.add(id);
        // Removing the last id leaves selection mode altogether.
        if (selected.isEmpty()) endSelection(); else applySelection();
    }

    private void applySelection() {
        adapter.setSelectionMode(true, selected);
        selectionBar.setVisibility(View.VISIBLE);
        tvSelected.setText("已选 " + selected.size() + " 项");
    }

    private void endSelection() {
        selected.clear();
        // Selection mode is turned off only when it is on, but the bar is hidden in every case.
        if (adapter.isSelecting()) adapter.setSelectionMode(false, null);
        selectionBar.setVisibility(View.GONE);
    }

    private List<JSONObject> selectedRows() {
        List<JSONObject> out = new ArrayList<JSONObject>();
        // Rows come back in list order. Selected ids that are no longer in the loaded rows are
        // dropped.
        for (JSONObject f : fileRows()) if (selected.contains(f.optInt("id"))) out.add(f);
        return out;
    }

    private boolean needSelection() {
        if (!selected.isEmpty()) return true;
        toast("先选择文件");
        return false;
    }

    /**
     * Joins row ids with commas; rows with ids 3, 8 and 15 give "3,8,15", and an empty list gives
     * "".
     */
    private static String ids(List<JSONObject> rows) {
        StringBuilder sb = new StringBuilder();
        for (JSONObject o : rows) { if (sb.length() > 0) sb.append(','); sb.append(o.optInt("id")); }
        return sb.toString();
    }

    // ───────── 长按菜单 ─────────

    private void showMenu(final JSONObject item) {
        // Each action is {icon resource, label, background resource}. The label is also the key
        // menuAction switches on, so both places must use the same text.
        final boolean folder = isFolder(item);
        final Dialog d = new Dialog(this, R.style.SheetDialog);
        View root = LayoutInflater.from(this).inflate(R.layout.dialog_file_menu, null);
        d.setContentView(root);
        String name = Formats.prettyName(item.optString("name"));
        boolean note = "1".equals(item.optString("is_note"));
        ((ImageView) root.findViewById(R.id.tvMenuIcon)).setImageResource(folder ? Icons.folder() : Icons.file(name, item.optString("mime"), note));
        ((TextView) root.findViewById(R.id.tvMenuName)).setText(name);
        ((TextView) root.findViewById(R.id.tvMenuMeta)).setText(folder ? "文件夹" : Formats.typeLabel(item.optString("mime"), name, note) + " · " + Formats.human(item.optLong("size")));
        LinearLayout menuGrid = root.findViewById(R.id.menuGrid);
        List<Object[]> acts = new ArrayList<Object[]>();
        // The trash tab offers only restore and permanent delete.
        if (tab == 2) {
            acts.add(new Object[]{R.drawable.ic_action_restore, "还原", R.drawable.menu_tile_primary_bg});
            acts.add(new Object[]{R.drawable.ic_action_delete, "彻底删除", R.drawable.menu_tile_danger_bg});
        } else {
            acts.add(new Object[]{folder ? Icons.folder() : Icons.file(name, item.optString("mime"), note), "打开", R.drawable.menu_tile_primary_bg});
            // Folders get only open, rename, move and delete; the remaining actions need a file.
            if (!folder) acts.add(new Object[]{R.drawable.ic_action_download, "下载", R.drawable.menu_tile_bg});
            acts.add(new Object[]{R.drawable.ic_action_note, "重命名", R.drawable.menu_tile_bg});
            acts.add(new Object[]{R.drawable.ic_file_folder, "移动", R.drawable.menu_tile_bg});
            if (!folder) {
                acts.add(new Object[]{R.drawable.ic_action_share, "分享", R.drawable.menu_tile_bg});
                acts.add(new Object[]{R.drawable.ic_action_info, "标签备注", R.drawable.menu_tile_bg});
                acts.add(new Object[]{R.drawable.ic_action_list, "多选", R.drawable.menu_tile_bg});
                acts.add(new Object[]{R.drawable.ic_mod_vip, "会员工具", R.drawable.menu_tile_vip_bg});
            }
            acts.add(new Object[]{R.drawable.ic_action_delete, "删除", R.drawable.menu_tile_danger_bg});
        }
        LinearLayout row = null;
        for (int i = 0; i < acts.size(); i++) {
            // Tiles are placed two per row, and a new row starts at every even index, so row is
            // set before its first use. Example: a file menu has 9 tiles, giving 5 rows with one
            // tile in the last.
            if (i % 2 == 0) { row = new LinearLayout(this); menuGrid.addView(row); }
            final String label = (String) acts.get(i)[1];
            View tile = LayoutInflater.from(this).inflate(R.layout.item_menu_action, row, false);
            // Width 0 with weight 1 splits each row evenly, and a single tile fills its row.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            lp.setMargins(6, 6, 6, 6);
            tile.setLayoutParams(lp);
            tile.setBackgroundResource((Integer) acts.get(i)[2]);
            ((ImageView) tile.findViewById(R.id.tvActionIcon)).setImageResource((Integer) acts.get(i)[0]);
            ((TextView) tile.findViewById(R.id.tvActionLabel)).setText(label);
            // The sheet closes before the action runs, so any dialog the action opens does not sit
            // under it.
            tile.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { d.dismiss(); menuAction(item, label); } });
            row.addView(tile);
        }
        View.OnClickListener close = new View.OnClickListener() { public void onClick(View v) { d.dismiss(); } };
        root.findViewById(R.id.btnMenuCancel).setOnClickListener(close);
        root.findViewById(R.id.tvMenuClose).setOnClickListener(close);
        d.show();
    }

    private void menuAction(JSONObject item, String label) {
        List<JSONObject> one = Collections.singletonList(item);
        switch (label) {
            // An unknown label matches the default case and does nothing.
            case "打开": if (isFolder(item)) openFolder(item); else openFile(item); break;
            case "下载": download(item, true); break;
            case "重命名": askRename(item); break;
            // A folder is moved as a whole; a file is passed as a one-row list.
            case "移动": askMove(isFolder(item) ? item : null, one); break;
            case "分享": share(item); break;
            case "标签备注":
                startActivity(new Intent(this, FileTagActivity.class).putExtra("id", item.optInt("id")).putExtra("name", item.optString("name")));
                break;
            case "多选": toggleSelected(item); break;
            case "会员工具":
                FileVipDialog.show(this, item, new FileVipDialog.Listener() { public void onAction(int a) { vipTool(item, a); } });
                break;
            case "删除": confirmDelete(one); break;
            case "还原": act("file_restore", "ids", ids(one)); break;
            // Permanent delete goes through confirmDelete, which sees tab 2 and sends permanent=1.
            case "彻底删除": confirmDelete(one); break;
            default: break;
        }
    }

    /** 高清压缩（JPEG 85%）或图片转 PDF（一页，页面与图片同大），在本机做完交给回调上传 */
    private void imageTool(final int id, final String name, final boolean pdf, final FileVipLocal.Callback done) {
        new Thread(new Runnable() { public void run() {
            try {
                // The whole job runs on a worker thread, and done is called on that thread, so
                // callers must switch to the UI thread themselves.
                Bitmap bmp = BitmapFactory.decodeFile(FileVipLocal.fetch(MainActivity.this, id, name).getAbsolutePath());
                if (bmp == null) throw new Exception("图片解码失败");
                // Only the last extension is cut off: "a.b.png" becomes "a.b", and the output
                // becomes "a.b.pdf" or "a.b_压缩.jpg".
                String base = Formats.prettyName(name).replaceAll("\\.[^.]*$", "");
                File out = new File(new File(getCacheDir(), "vip_tools"), base + (pdf ? ".pdf" : "_压缩.jpg"));
                FileOutputStream os = new FileOutputStream(out);
                try {
                    if (pdf) {
                        PdfDocument doc = new PdfDocument();
                        PdfLab.addBitmapPage(doc, bmp, 1);
                        try { doc.writeTo(os); } finally { doc.close(); }
                    } else {
                        bmp.compress(Bitmap.CompressFormat.JPEG, 85, os);
                    }
                } finally { os.close(); }
                done.onDone(out, pdf ? "已转成 PDF" : "已压缩", null);
            } catch (Exception e) {
                // Any failure reports null for the file, and the message may itself be null.
                done.onDone(null, null, e.getMessage());
            }
        }}).start();
    }

    // ───────── 文件操作 ─────────

    /** 调一个修改类接口，成功后提示并刷新列表 */
    private void act(final String action, final String... kv) {
        new Thread(new Runnable() { public void run() {
            final JSONObject r = Api.call(action, kv);
            runOnUiThread(new Runnable() { public void run() {
                if (isFinishing()) return;
                toast(r.optString("msg", r.optBoolean("ok") ? "已完成" : "操作失败"));
                if (r.optBoolean("ok")) { endSelection(); load(); loadHeader(); }
            }});
        }}).start();
    }

    private EditText input(String text, String hint) {
        EditText et = new EditText(this);
        et.setSingleLine(true);
        et.setText(text);
        et.setHint(hint);
        et.setSelectAllOnFocus(true);
        return et;
    }

    private void askNewFolder() {
        // A new folder's parent is folderId, which only has meaning on tab 0.
        if (tab != 0) { toast("请在「全部文件」里新建文件夹"); return; }
        final EditText et = input("", "文件夹名称");
        new GlassDialog.Builder(this).setTitle("新建文件夹").setView(et)
                .setPositiveButton("新建", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                    String n = et.getText().toString().trim();
                    // GlassDialog is already closed when this listener runs, so an empty name only
                    // shows a toast and the user must reopen the dialog.
                    if (n.length() == 0) { toast("名称不能为空"); return; }
                    act("folder_create", "name", n, "parent_id", String.valueOf(folderId));
                }}).setNegativeButton("取消", null).show();
    }

    private void askRename(final JSONObject item) {
        final EditText et = input(item.optString("name"), "新名称");
        new GlassDialog.Builder(this).setTitle("重命名").setView(et)
                .setPositiveButton("保存", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                    String n = et.getText().toString().trim();
                    if (n.length() == 0) { toast("名称不能为空"); return; }
                    // The endpoint depends on the row type: folders and files are renamed by
                    // separate calls.
                    act(isFolder(item) ? "folder_rename" : "file_rename", "id", String.valueOf(item.optInt("id")), "name", n);
                }}).setNegativeButton("取消", null).show();
    }

    /** 移动文件（rows）或一个文件夹（folder 不为 null）：先取文件夹列表再选目标 */
    private void askMove(final JSONObject folder, final List<JSONObject> rows) {
        new Thread(new Runnable() { public void run() {
            final JSONObject r = Api.call("folder_list");
            runOnUiThread(new Runnable() { public void run() {
                if (isFinishing()) return;
                if (!r.optBoolean("ok")) { toast(r.optString("msg", "读取文件夹失败")); return; }
                JSONArray all = r.optJSONArray("data");
                final List<Integer> targetIds = new ArrayList<Integer>();
                List<String> names = new ArrayList<String>();
                // The root goes in first at index 0, so the tapped item index maps straight into
                // targetIds.
                targetIds.add(0); names.add("根目录");
                for (int i = 0; all != null && i < all.length(); i++) {
                    JSONObject f = all.optJSONObject(i);
                    // Only the folder being moved is skipped; targetIds and names grow together so
                    // their indexes stay parallel.
                    if (f == null || (folder != null && f.optInt("id") == folder.optInt("id"))) continue;
                    targetIds.add(f.optInt("id")); names.add(f.optString("name"));
                }
                new GlassDialog.Builder(MainActivity.this).setTitle("移动到")
                        .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int which) {
                            String to = String.valueOf(targetIds.get(which));
                            if (folder != null) act("folder_move", "id", String.valueOf(folder.optInt("id")), "parent_id", to);
                            else act("file_move", "ids", ids(rows), "folder_id", to);
                        }}).setNegativeButton("取消", null).show();
            }});
        }}).start();
    }

    /** 删除：回收站里、或设置了不走回收站时彻底删除，否则移入回收站 */
    private void confirmDelete(final List<JSONObject> rows) {
        // rows must not be empty because of get(0); each caller checks this first. Tab 2, or the
        // no-recycle setting, makes the delete permanent.
        final boolean permanent = tab == 2 || App.noRecycle();
        final JSONObject first = rows.get(0);
        String what = rows.size() == 1 ? "「" + Formats.prettyName(first.optString("name")) + "」" : rows.size() + " 个文件";
        new GlassDialog.Builder(this).setTitle(permanent ? "彻底删除" : "删除")
                .setMessage(permanent ? "确定彻底删除" + what + "？删除后不能恢复。" : "确定删除" + what + "？可以在回收站里还原。")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                    String p = permanent ? "1" : "0";
                    // A folder row is deleted on its own by id. Folders reach this method only in
                    // one-row lists from the menu or a swipe.
                    if (isFolder(first)) act("folder_delete", "id", String.valueOf(first.optInt("id")), "permanent", p);
                    else act("file_delete", "ids", ids(rows), "permanent", p);
                }}).setNegativeButton("取消", null).show();
    }

    /** 会员工具动作：本机处理（结果传回当前文件夹）、查看信息、复制全文、打开对应页面或会员功能页 */
    private void vipTool(final JSONObject item, int act) {
        final int id = item.optInt("id");
        final String name = item.optString("name");
        final int kind = FileKinds.of(item.optString("mime"), name, "1".equals(item.optString("is_note")));
        // Result files are uploaded to the open folder on tab 0 and to the root elsewhere, the
        // same rule used for picked files.
        final int target = tab == 0 ? folderId : 0;
        // Shared by the local tools and imageTool. It switches to the UI thread, then starts an
        // upload of the produced file or shows the error.
        final FileVipLocal.Callback upload = new FileVipLocal.Callback() {
            public void onDone(final File out, final String msg, final String err) {
                runOnUiThread(new Runnable() { public void run() {
                    if (isFinishing()) return;
                    if (out == null) { toast(err == null ? "处理失败" : err); return; }
                    toast(msg + "，正在上传");
                    TransferManager.get().upload(MainActivity.this, Uri.fromFile(out), target);
                }});
            }
        };
        int[][] tools = {{FileVipDialog.ACT_VIDEO_COVER, FileVipLocal.TOOL_VIDEO_COVER}, {FileVipDialog.ACT_VIDEO_AUDIO, FileVipLocal.TOOL_VIDEO_AUDIO},
                {FileVipDialog.ACT_AUDIO_MP3, FileVipLocal.TOOL_AUDIO_TRACK}, {FileVipDialog.ACT_PDF_IMAGES, FileVipLocal.TOOL_PDF_IMAGES},
                {FileVipDialog.ACT_PDF_COVER, FileVipLocal.TOOL_PDF_COVER}, {FileVipDialog.ACT_IMAGE_WATERMARK, FileVipLocal.TOOL_IMAGE_WATERMARK},
                {FileVipDialog.ACT_APK_ICON, FileVipLocal.TOOL_APK_ICON}};
        // Each pair maps a dialog action to a FileVipLocal tool code, and the first match runs
        // locally and returns.
        for (int[] t : tools) if (t[0] == act) {
            toast("正在本机处理「" + Formats.prettyName(name) + "」…");
            FileVipLocal.run(this, id, name, kind, t[1], upload);
            return;
        }
        Object[][] features = {{FileVipDialog.ACT_DIRECT, "direct"}, {FileVipDialog.ACT_AI, "ai"}, {FileVipDialog.ACT_UNZIP, "unzip"},
                {FileVipDialog.ACT_APP_ADD, "app_hub"}, {FileVipDialog.ACT_SHARE_PRO, "share_pro"}, {FileVipDialog.ACT_VAULT, "vault"}};
        // These actions only open VipFeatureActivity with the paired key.
        for (Object[] f : features) if ((Integer) f[0] == act) {
            startActivity(new Intent(this, VipFeatureActivity.class).putExtra("key", (String) f[1]));
            return;
        }
        switch (act) {
            case FileVipDialog.ACT_DOC_VIEW: startActivity(new Intent(this, DocPreviewActivity.class).putExtra("id", id).putExtra("name", name)); return;
            case FileVipDialog.ACT_ARCHIVE_VIEW: startActivity(new Intent(this, ArchiveActivity.class).putExtra("id", id).putExtra("name", name)); return;
            case FileVipDialog.ACT_VIDEO_PLAY: startActivity(new Intent(this, VideoActivity.class).putExtra("id", id).putExtra("name", name)); return;
            case FileVipDialog.ACT_IMAGE_COMPRESS:
            case FileVipDialog.ACT_IMAGE_PDF:
                toast("正在本机处理「" + Formats.prettyName(name) + "」…");
                imageTool(id, name, act == FileVipDialog.ACT_IMAGE_PDF, upload);
                return;
            case FileVipDialog.ACT_TEXT_COPY:
            case FileVipDialog.ACT_NOTE_COPY:
                // The file is read on a worker thread, and the clipboard is set back on the UI
                // thread.
                new Thread(new Runnable() { public void run() {
                    String text = null, err = null;
                    try { text = FileVipLocal.readText(MainActivity.this, id, name); } catch (Exception e) { err = e.getMessage(); }
                    final String t = text, e = err;
                    runOnUiThread(new Runnable() { public void run() {
                        if (t == null) { toast(e == null ? "读取失败" : e); return; }
                        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("file_text", t));
                        toast("已复制全文");
                    }});
                }}).start();
                return;
            default:
                // 其余都是“信息”类：文件、文本统计、压缩包、APK、音视频、PDF、笔记
                FileVipLocal.inspect(this, id, name, kind, new FileVipLocal.InspectCallback() {
                    // inspect answers through this callback, so the info dialog is built only
                    // after switching to the UI thread.
                    public void onDone(final String info, final String err) {
                        runOnUiThread(new Runnable() { public void run() {
                            if (isFinishing()) return;
                            if (info == null) { toast(err == null ? "读取失败" : err); return; }
                            new GlassDialog.Builder(MainActivity.this).setTitle(Formats.prettyName(name)).setMessage(info).setPositiveButton("关闭", null).show();
                        }});
                    }
                });
        }
    }

    private void toggleStar(final JSONObject item) {
        new Thread(new Runnable() { public void run() {
            final JSONObject r = Api.call("star_toggle", "id", String.valueOf(item.optInt("id")));
            runOnUiThread(new Runnable() { public void run() {
                if (isFinishing()) return;
                if (!r.optBoolean("ok")) { toast(r.optString("msg", "操作失败")); return; }
                // The new state is flipped from the row's own starred flag, not read from the
                // reply, and the row object is updated in place for the redraw.
                boolean now = !"1".equals(item.optString("starred"));
                try { item.put("starred", now ? "1" : "0"); } catch (Exception ignored) {}
                adapter.notifyDataSetChanged();
                toast(now ? "已收藏" : "已取消收藏");
                // In the starred tab, unstarring reloads so the row leaves the list.
                if (tab == 1 && !now) load();
            }});
        }}).start();
    }

    private void share(final JSONObject item) {
        new Thread(new Runnable() { public void run() {
            final JSONObject r = Api.call("share_create", "id", String.valueOf(item.optInt("id")), "days", "0");
            runOnUiThread(new Runnable() { public void run() {
                if (isFinishing()) return;
                JSONObject d = r.optJSONObject("data");
                // The short link is preferred, then url. A missing data object gives "", which
                // counts as a failure below.
                String link = d == null ? "" : d.optString("short", d.optString("url", ""));
                if (!r.optBoolean("ok") || link.length() == 0) { toast(r.optString("msg", "生成链接失败")); return; }
                new GlassDialog.Builder(MainActivity.this).setTitle("分享 · " + Formats.prettyName(item.optString("name")))
                        .setMessage(link)
                        .setPositiveButton("复制链接", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dd, int w) {
                            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("share_link", link));
                            toast("链接已复制");
                        }}).setNegativeButton("关闭", null).show();
            }});
        }}).start();
    }

    private void askSearch() {
        final EditText et = input(query, "输入文件名关键字");
        new GlassDialog.Builder(this).setTitle("搜索" + TAB_NAMES[tab]).setView(et)
                .setPositiveButton("搜索", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                    // The query is trimmed, so an all-space search clears the filter.
                    query = et.getText().toString().trim();
                    reload();
                }}).setNegativeButton("取消", null).show();
    }

    // ───────── 上传 ─────────

    private void pick(boolean image) {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType(image ? "image/*" : "*/*");
        i.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(i, image ? "选择要上传的图片" : "选择要上传的文件"), image ? REQ_IMAGE : REQ_FILE);
    }

    @Override protected void onActivityResult(int req, int code, Intent data) {
        super.onActivityResult(req, code, data);
        // Other request codes, a cancelled picker, or a result without a Uri are ignored.
        if ((req != REQ_FILE && req != REQ_IMAGE) || code != RESULT_OK || data == null || data.getData() == null) return;
        TransferManager.get().upload(this, data.getData(), tab == 0 ? folderId : 0);
        UploadFlyAnimator.fly(this, btnUploadFab, btnTransferCenter, 1);
    }

    // ───────── 传输状态 ─────────

    private void onTransfer(TransferTask task) {
        if (isFinishing()) return;
        TransferManager tm = TransferManager.get();
        int active = tm.activeCount();
        TransferTask latest = tm.latestActive();
        // With no active task pct is -1, which makes the progress bar indeterminate and the label
        // "…".
        int pct = latest == null ? -1 : latest.percent();
        btnTransferCenter.setVipMode(App.isVipActive());
        btnTransferCenter.setTransferState(active > 0, pct, active);
        transferBar.setVisibility(latest == null ? View.GONE : View.VISIBLE);
        // dir 1 selects the upload icon and word. Example: three active tasks where the latest is
        // "a.txt" going up gives "上传 a.txt 等 3 个".
        if (latest != null) {
            ((ImageView) findViewById(R.id.ivTransferIcon)).setImageResource(latest.dir == 1 ? R.drawable.ic_action_upload : R.drawable.ic_action_download);
            ((TextView) findViewById(R.id.tvTransferTitle)).setText((latest.dir == 1 ? "上传 " : "下载 ") + latest.title() + (active > 1 ? " 等 " + active + " 个" : ""));
            ProgressBar pb = findViewById(R.id.pbTransfer);
            pb.setIndeterminate(pct < 0);
            if (pct >= 0) pb.setProgress(pct);
            ((TextView) findViewById(R.id.tvTransferPct)).setText(pct < 0 ? "…" : pct + "%");
        }
        // 上传完成：刷新一次列表和容量
        if (task != null && task.dir == 1 && task.status == 2 && refreshedFor.add(task.id)) {
            btnTransferCenter.pulseDone();
            load();
            loadHeader();
        }
    }

    /** 启动时查一次更新：有强制更新就记下并进更新页 */
    private void checkForcedUpdate() {
        new Thread(new Runnable() { public void run() {
            final JSONObject r = Api.call("app_check");
            runOnUiThread(new Runnable() { public void run() {
                JSONObject d = r.optBoolean("ok") ? r.optJSONObject("data") : null;
                // A failed check, a missing data object or has_apk false ends here with no change.
                if (isFinishing() || d == null || !d.optBoolean("has_apk")) return;
                // The update info is recorded first, and the update page opens only if UpdateGuard
                // then reports an active forced update.
                UpdateGuard.pending(d);
                if (UpdateGuard.active()) startActivity(new Intent(MainActivity.this, UpdateActivity.class));
            }});
        }}).start();
    }

    // ───────── 头部：头像、等级、容量、公告 ─────────

    private void showAvatar() {
        final TextView letter = findViewById(R.id.tvHeroAvatarLetter);
        final ImageView image = findViewById(R.id.ivHeroAvatar);
        String user = App.prefs().getString("username", "");
        // The letter avatar is the first character of the username, uppercased, or "?" when no
        // name is stored.
        letter.setText(user.length() > 0 ? user.substring(0, 1).toUpperCase() : "?");
        String url = App.effectiveAvatar();
        if (url.length() == 0) { image.setVisibility(View.GONE); letter.setVisibility(View.VISIBLE); return; }
        image.setVisibility(View.VISIBLE); letter.setVisibility(View.GONE);
        AvatarLoader.load(image, url, new AvatarLoader.Callback() {
            @Override public void onLoaded(boolean ok) {
                // A failed image load falls back to the letter; a success needs no change.
                if (isFinishing() || ok) return;
                image.setVisibility(View.GONE); letter.setVisibility(View.VISIBLE);
            }
        });
    }

    private void loadHeader() {
        new Thread(new Runnable() { public void run() {
            // The three calls run one after another on one thread, and each header section is
            // updated only when its own call succeeded.
            final JSONObject lv = Api.call("level_get");
            final JSONObject st = Api.call("storage_get");
            final JSONObject nt = Api.call("notice_list");
            runOnUiThread(new Runnable() { public void run() {
                if (isFinishing()) return;
                JSONObject l = lv.optJSONObject("data");
                if (lv.optBoolean("ok") && l != null) ((TextView) findViewById(R.id.tvHeroLevel)).setText("Lv." + l.optInt("level") + " · 积分 " + l.optInt("points"));
                JSONObject s = st.optJSONObject("data");
                if (st.optBoolean("ok") && s != null) {
                    // With a positive quota the bar shows percent clamped to 0–100 and truncated,
                    // so 123.4 becomes 100 and 57.9 becomes 57; otherwise the text says unlimited
                    // and the bar stays at 0.
                    long used = s.optLong("used"), quota = s.optLong("quota");
                    ((TextView) findViewById(R.id.tvHeroStorage)).setText("已用 " + Formats.human(used) + (quota > 0 ? " / " + Formats.human(quota) : " · 不限容量"));
                    ((ProgressBar) findViewById(R.id.pbStorage)).setProgress(quota > 0 ? (int) Math.max(0, Math.min(100, s.optDouble("percent", 0))) : 0);
                }
                if (nt.optBoolean("ok")) showNotice(nt);
            }});
        }}).start();
    }

    /** 公告横幅：最新一条启用的公告；没见过的公告再发一条系统通知 */
    private void showNotice(JSONObject r) {
        JSONArray arr = r.optJSONArray("data");
        // data may be the array itself or an object with an items array, and both shapes are
        // accepted.
        if (arr == null && r.optJSONObject("data") != null) arr = r.optJSONObject("data").optJSONArray("items");
        JSONObject newest = null;
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject n = arr.optJSONObject(i);
            // A notice without enabled counts as enabled; only the value 1 passes.
            if (n == null || n.optInt("enabled", 1) != 1) continue;
            // The enabled notice with the highest id counts as newest.
            if (newest == null || n.optLong("id") > newest.optLong("id")) newest = n;
        }
        if (newest == null) { noticeBanner.setVisibility(View.GONE); return; }
        long id = newest.optLong("id");
        String title = newest.optString("title", "公告"), content = newest.optString("content", "");
        // The system notification is posted only the first time an id goes above the stored seen
        // id, so later loads show the banner without notifying again.
        if (id > App.prefs().getLong("notice_seen_id", 0)) {
            App.prefs().edit().putLong("notice_seen_id", id).apply();
            NoticeAgent.post(this, (int) id, title, content);
        }
        // A notice closed by the user stays hidden, while the notification step above has already
        // run.
        if (id == App.prefs().getLong("notice_closed_id", 0)) { noticeBanner.setVisibility(View.GONE); return; }
        noticeBanner.setTag(id);
        ((TextView) findViewById(R.id.tvNoticeTitle)).setText(title);
        ((TextView) findViewById(R.id.tvNoticeContent)).setText(content);
        noticeBanner.setVisibility(View.VISIBLE);
    }

    // ───────── AI 整理 ─────────

    @Override public void onAiStarted() {
        tvAiFooter.setVisibility(View.VISIBLE);
        tvAiFooter.setText("AI 正在整理刚上传的文件…");
    }

    @Override public void onAiDone(String summary, boolean ok) {
        tvAiFooter.setVisibility(View.VISIBLE);
        tvAiFooter.setText(ok ? summary : "AI 整理没有完成：" + summary);
        // Only a successful run reloads the list; a failed run just shows its summary.
        if (ok) load();
    }

    // ───────── 常用模块 ─────────

    /** 已启用的模块（云盘本身除外），点开即进入 */
    private class ModuleTiles extends BaseAdapter implements AdapterView.OnItemClickListener {
        private final List<Module> rows = new ArrayList<Module>();
        void reload() {
            rows.clear();
            // The cloud module is skipped because this screen is that module, and disabled modules
            // are left out.
            for (Module m : Modules.all(MainActivity.this)) if (!"cloud".equals(m.id) && Modules.isEnabled(MainActivity.this, m)) rows.add(m);
            notifyDataSetChanged();
        }
        public int getCount() { return rows.size(); }
        public Object getItem(int p) { return rows.get(p); }
        public long getItemId(int p) { return p; }
        public View getView(int p, View cv, ViewGroup parent) {
            // A recycled tile view is reused, and only its icon and label are reset.
            if (cv == null) cv = LayoutInflater.from(MainActivity.this).inflate(R.layout.item_quick, parent, false);
            ((ImageView) cv.findViewById(R.id.ivQIcon)).setImageResource(Icons.module(rows.get(p).id));
            ((TextView) cv.findViewById(R.id.tvQLabel)).setText(rows.get(p).name);
            return cv;
        }
        public void onItemClick(AdapterView<?> parent, View v, int p, long id) {
            // Modules.open returns false when it cannot open the module, and the user then gets a
            // toast.
            if (!Modules.open(MainActivity.this, rows.get(p))) toast("这个模块暂时打不开");
        }
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
