/*
 * Shows the signed-in user's transfer list by merging the live tasks held by TransferManager with
 * up to 120 server records fetched by TransferHistory on a background thread. Every trigger (task
 * updates, tab and filter chips, retry, clear, and history arrival) ends in refresh(). refresh()
 * rebuilds the merged newest-first list, applies the direction tab and the status filter, hands
 * the result to TransferAdapter and recomputes the summary line. remoteTasks and loadingHistory
 * are written only on the UI thread. The manager listener is registered only between onResume and
 * onPause.
 */
package com.mivator.pan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransferActivity extends Activity {

    private int tab = 0;    //0=全部 1=上传 2=下载
    private int filter = 0; //0=全部 1=成功 2=进行中 3=失败

    private TransferAdapter adapter;
    private TextView tvEmpty, tvSummary, tvTraffic, tabAll, tabUp, tabDown, filterAll, filterDone, filterActive, filterFail;
    private final List<TransferTask> remoteTasks = new ArrayList<TransferTask>();
    /**
     * Set while a history fetch is running so overlapping fetches are refused, and read by
     * refresh() to choose the loading empty text.
     */
    private boolean loadingHistory = false;
    /**
     * Start time of the last history fetch in milliseconds, used to allow at most one fetch every
     * 15 seconds; 0 means none yet.
     */
    private long lastHistoryLoad = 0;

    private final TransferManager.Listener listener = new TransferManager.Listener() {
        // refresh() touches views, so this callback has to arrive on the UI thread.
        @Override public void onUpdate(TransferTask task) { refresh(); }
    };

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // 页面式：必须已登录
        if (!App.isLogin()) { startActivity(new Intent(this, LoginActivity.class)); finish(); return; }
        setContentView(R.layout.activity_transfer);
        adapter = new TransferAdapter(this);
        ListView lv = findViewById(R.id.list);
        lv.setAdapter(adapter);
        lv.setEmptyView(findViewById(R.id.emptyBox));
        tvEmpty = findViewById(R.id.tvEmpty);
        tvSummary = findViewById(R.id.tvSummary);
        tvTraffic = findViewById(R.id.tvTraffic);

        tabAll  = findViewById(R.id.tabAll);
        tabUp   = findViewById(R.id.tabUp);
        tabDown = findViewById(R.id.tabDown);
        filterAll = findViewById(R.id.filterAll);
        filterDone = findViewById(R.id.filterDone);
        filterActive = findViewById(R.id.filterActive);
        filterFail = findViewById(R.id.filterFail);
        tabAll.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ selectTab(0); } });
        tabUp.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ selectTab(1); } });
        tabDown.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ selectTab(2); } });
        filterAll.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ selectFilter(0); } });
        filterDone.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ selectFilter(1); } });
        filterActive.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ selectFilter(2); } });
        filterFail.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ selectFilter(3); } });
        findViewById(R.id.btnRetryFailed).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // retryFailed reports how many tasks were queued again, and the toast wording
                // depends on whether that count is above zero.
                int n = TransferManager.get().retryFailed(TransferActivity.this);
                Toast.makeText(TransferActivity.this, n > 0 ? "已重新加入 " + n + " 个任务" : "没有失败任务", Toast.LENGTH_SHORT).show();
                refresh();
            }
        });
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
        findViewById(R.id.btnClear).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // Finished local tasks and the cached history are dropped at once so the list
                // empties immediately. The server-side clear runs on a worker thread with errors
                // swallowed, so records it fails to clear come back on a later history load.
                TransferManager.get().clearFinished();
                remoteTasks.clear();
                refresh();
                new Thread(new Runnable(){ public void run(){ try{ TransferHistory.clear(); }catch(Exception ignore){} } }).start();
            }
        });
        styleChips();
        // The first refresh shows local tasks only, then loadHistory sets loadingHistory and
        // refreshes again to show the loading text.
        refresh();
        loadHistory();
    }

    @Override protected void onResume() {
        super.onResume();
        TransferManager.get().addListener(listener);
        refresh();
        // On first start this repeats the calls made in onCreate, but the 15-second throttle makes
        // this second loadHistory return early.
        loadHistory();
    }
    @Override protected void onPause() {
        super.onPause();
        // While paused no updates reach refresh(), and the refresh in onResume brings the list
        // back up to date.
        TransferManager.get().removeListener(listener);
    }

    private void selectTab(int t) {
        tab = t;
        styleChips();
        refresh();
    }

    private void selectFilter(int f) {
        filter = f;
        styleChips();
        refresh();
    }

    private void styleChips() {
        style(tabAll, tab == 0);
        style(tabUp, tab == 1);
        style(tabDown, tab == 2);
        style(filterAll, filter == 0);
        style(filterDone, filter == 1);
        style(filterActive, filter == 2);
        style(filterFail, filter == 3);
    }

    private void style(TextView c, boolean on) {
        // Guards against an unbound chip view.
        if (c == null) return;
        c.setBackgroundResource(on ? R.drawable.chip_bg_on : R.drawable.chip_bg);
        // The selected chip gets white text and the others use the primary colour.
        c.setTextColor(on ? 0xFFFFFFFF : getResources().getColor(R.color.primary));
    }

    private void loadHistory() {
        if (loadingHistory || !App.isLogin()) return;
        long now = System.currentTimeMillis();
        // For example, a fetch at 0 s blocks a resume at 10 s, and a resume at 16 s fetches again.
        // The time is recorded before the result arrives, so a failed fetch is throttled as well.
        if (lastHistoryLoad > 0 && now - lastHistoryLoad < 15000) return;
        lastHistoryLoad = now;
        loadingHistory = true;
        // Refreshes so that an empty list shows the loading text while the fetch runs.
        refresh();

        new Thread(new Runnable() {
            @Override public void run() {
                final List<TransferTask> loaded = new ArrayList<TransferTask>();
                boolean got = false;
                try {
                    // The response is read as an ok flag plus data.items. A failed fetch or any
                    // exception leaves got false, so the UI callback only clears the flag and keeps
                    // the rows loaded before.
                    JSONObject r = TransferHistory.list(120);
                    if (r.optBoolean("ok")) {
                        JSONObject data = r.optJSONObject("data");
                        JSONArray items = data == null ? null : data.optJSONArray("items");
                        if (items != null) {
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject it = items.optJSONObject(i);
                                if (it == null) continue;
                                long rid = it.optLong("id", 0);
                                // Records without a positive id are skipped, since that id is what
                                // hasLocal matches on.
                                if (rid <= 0) continue;
                                // dir: 1=上传 2=下载
                                TransferTask t = new TransferTask(-rid, "down".equals(it.optString("dir")) ? 2 : 1, it.optString("name", "文件"));
                                t.remoteId = rid;
                                t.fromHistory = true;
                                t.total = it.optLong("size", 0);
                                // History records carry only a size, so done equals total and a
                                // record reads as fully transferred.
                                t.done = t.total;
                                // status: 1=进行中 2=完成 3=失败 4=取消
                                String st = it.optString("status", "done");
                                // Any status string not listed here, including a missing one, maps
                                // to completed (2).
                                if ("failed".equals(st)) t.status = 3;
                                else if ("canceled".equals(st)) t.status = 4;
                                else if ("running".equals(st)) t.status = 1;
                                else t.status = 2;
                                t.error = it.optString("message", "");
                                // created_at is in seconds and becomes milliseconds so it compares
                                // directly with local createdAt values.
                                t.createdAt = it.optLong("created_at", 0) * 1000L;
                                loaded.add(t);
                            }
                        }
                        got = true;
                    }
                } catch (Exception ignore) {}
                final boolean fetched = got;
                runOnUiThread(new Runnable() { public void run() {
                    loadingHistory = false;
                    // The whole list is swapped on the UI thread, so refresh() never sees a
                    // half-filled remoteTasks.
                    if (fetched) {
                        remoteTasks.clear();
                        remoteTasks.addAll(loaded);
                    }
                    refresh();
                }});
            }
        }).start();
    }

    private void refresh() {
        List<TransferTask> local = TransferManager.get().tasks();
        List<TransferTask> all = new ArrayList<TransferTask>();
        // Local tasks flagged fromHistory are left out, because history now comes only from
        // remoteTasks.
        for (TransferTask t : local) if (!t.fromHistory) all.add(t);
        // A remote record that hasLocal matches to a local task is dropped, so each transfer
        // appears once and the local copy wins.
        for (TransferTask t : remoteTasks) if (!hasLocal(local, t)) all.add(t);
        // Sorts newest first by createdAt. Collections.sort is stable, so ties keep merge order
        // with local tasks ahead.
        Collections.sort(all, new Comparator<TransferTask>() {
            @Override public int compare(TransferTask a, TransferTask b) {
                if (a.createdAt < b.createdAt) return 1;
                if (a.createdAt > b.createdAt) return -1;
                return 0;
            }
        });

        List<TransferTask> shown = new ArrayList<TransferTask>();
        for (TransferTask t : all) {
            if (tab == 1 && t.dir != 1) continue;
            if (tab == 2 && t.dir != 2) continue;
            if (filter == 1 && t.status != 2) continue;
            // The active filter keeps anything not finished(). The done and failed filters test
            // status 2 and 3 exactly, so canceled (4) records show only under the all filter.
            if (filter == 2 && t.finished()) continue;
            if (filter == 3 && t.status != 3) continue;
            shown.add(t);
        }
        adapter.replace(shown);

        // Counts run over all rather than shown, so the summary ignores the tab and the filter. A
        // finished task that is neither done nor failed, such as a canceled one, is counted
        // nowhere.
        int active = 0, done = 0, failed = 0;
        for (TransferTask t : all) {
            if (t.status == 2) done++;
            else if (t.status == 3) failed++;
            else if (!t.finished()) active++;
        }
        tvSummary.setText("进行中 " + active + " 个 · 已完成 " + done + " 个" + (failed > 0 ? " · 失败 " + failed + " 个" : ""));
        if (tvTraffic != null) tvTraffic.setText(App.trafficSummary());
        // There are three texts: loading while the merged list is empty and a fetch runs, no
        // records at all, and records that exist but are all filtered out.
        if (shown.size() == 0) tvEmpty.setText(all.size() == 0 ? (loadingHistory ? "正在读取传输记录…" : "还没有传输记录\n上传或下载文件后，这里会显示进度") : "没有符合筛选条件的记录\n切换上方「上传 / 下载」或状态筛选看看");
        else tvEmpty.setText("");
    }

    /** 远端记录是否已有对应的本地任务（同一 remoteId，或同方向、同名同大小且两小时内完成） */
    private boolean hasLocal(List<TransferTask> local, TransferTask remote) {
        // The first rule matches a local task whose own remoteId is positive and equal to the
        // record's. The second requires the same direction, a completed local task (remote status
        // unchecked), equal size, an equal name, and creation times within 7200 s after truncating
        // to seconds. For example, local 10:00:00 matches remote 11:59:59 but not 12:00:01.
        for (TransferTask t : local) {
            if (t.remoteId > 0 && t.remoteId == remote.remoteId) return true;
            if (t.dir == remote.dir && t.status == 2 && t.total == remote.total &&
                t.name != null && t.name.equals(remote.name) && Math.abs(t.createdAt / 1000L - remote.createdAt / 1000L) <= 7200) return true;
        }
        return false;
    }
}
