/*
 * Flattens the filtered task list into rows for a ListView: String section headers and
 * TransferTask items. Unfinished tasks come first under one header in the order given, then
 * finished tasks newest first, grouped under month-day headers. getItemViewType keeps the two row
 * kinds apart so recycled views match. Item rows bind colours, meta text, progress and the cancel,
 * retry and open actions, which call TransferManager and TransferDialog. replace() swaps rows and
 * notifies, so it belongs on the UI thread.
 */
package com.mivator.pan;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** 传输列表：进行中排前；已完成按日期分组，带日期段头 */
public class TransferAdapter extends BaseAdapter {

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SECTION = 1;

    private final Activity act;
    /**
     * A String is a header and a TransferTask is an item. getItemViewType and getView both branch
     * on this type.
     */
    private List<Object> rows = new ArrayList<Object>();   // String = 段头, TransferTask = 行

    public TransferAdapter(Activity a) { act = a; }

    /** 把当前任务整理成「进行中 + 按日期分组的已完成」再刷新 */
    public void replace(List<TransferTask> input) {
        rows = new ArrayList<Object>();
        // A null input is treated as empty and produces no rows at all.
        if (input == null) input = new ArrayList<TransferTask>();
        // 进行中：保持传入顺序，不分组
        boolean headered = false;
        for (TransferTask t : input) {
            if (!t.finished()) {
                // The single header is added only when at least one unfinished task exists.
                if (!headered) { rows.add("进行中"); headered = true; }
                rows.add(t);
            }
        }
        // 已完成：按创建日期分组，新的在前
        List<TransferTask> done = new ArrayList<TransferTask>();
        for (TransferTask t : input) if (t.finished()) done.add(t);
        // Sorting here keeps each day's tasks adjacent whatever order the caller used, and the
        // grouping loop depends on that.
        Collections.sort(done, new Comparator<TransferTask>() {
            @Override public int compare(TransferTask a, TransferTask b) {
                if (a.createdAt < b.createdAt) return 1;
                if (a.createdAt > b.createdAt) return -1;
                return 0;
            }
        });
        SimpleDateFormat df = new SimpleDateFormat("MM-dd", Locale.CHINA);
        String cur = "";
        for (TransferTask t : done) {
            // A task with no createdAt is grouped under today. Such tasks sort last, so they can
            // form a second today header after older dates.
            long ms = t.createdAt > 0 ? t.createdAt : System.currentTimeMillis();
            String key = df.format(new Date(ms));
            // A header is emitted each time the MM-dd key differs from the previous row. For
            // example, dates 03-05, 03-05, 03-04 give headers 03-05 and 03-04.
            if (!key.equals(cur)) { cur = key; rows.add(cur); }
            rows.add(t);
        }
        notifyDataSetChanged();
    }

    @Override public int getCount() { return rows.size(); }
    @Override public Object getItem(int i) { return rows.get(i); }
    /**
     * The id is only the position, so ids change every time replace() rebuilds the rows.
     */
    @Override public long getItemId(int i) { return i; }
    @Override public int getViewTypeCount() { return 2; }
    @Override public int getItemViewType(int i) { return rows.get(i) instanceof String ? TYPE_SECTION : TYPE_ITEM; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object row = rows.get(position);
        if (row instanceof String) {
            View v = convertView;
            // Header views are tagged with their String and item views with a Holder, so a
            // recycled view of the other kind is inflated fresh. The cast below requires
            // item_section's root to be a TextView.
            if (v == null || !(v.getTag() instanceof String)) {
                v = LayoutInflater.from(act).inflate(R.layout.item_section, parent, false);
            }
            ((TextView) v).setText((String) row);
            v.setTag(row);
            return v;
        }

        Holder h;
        View v = convertView;
        if (v == null || !(v.getTag() instanceof Holder)) {
            v = LayoutInflater.from(act).inflate(R.layout.item_transfer, parent, false);
            h = new Holder();
            h.icon = v.findViewById(R.id.ivTIcon);
            h.name = v.findViewById(R.id.tvTName);
            h.meta = v.findViewById(R.id.tvTMeta);
            h.state = v.findViewById(R.id.tvTState);
            h.pb = v.findViewById(R.id.pbT);
            h.cancel = v.findViewById(R.id.btnTCancel);
            h.retry = v.findViewById(R.id.btnTRetry);
            v.setTag(h);
        } else h = (Holder) v.getTag();

        final TransferTask task = (TransferTask) row;
        // dir: 1=上传 2=下载；status: 1=进行中 3=失败
        h.icon.setImageResource(task.dir == 1 ? R.drawable.ic_action_upload : R.drawable.ic_action_download);
        // The else branch resets colours because a recycled view may still carry a VIP tint.
        if (task.vip) {
            h.icon.setColorFilter(0xFFB8860B, PorterDuff.Mode.SRC_IN);
            h.name.setTextColor(0xFFB8860B);
            h.meta.setTextColor(0xFFB17A12);
        } else {
            h.icon.clearColorFilter();
            h.name.setTextColor(act.getResources().getColor(R.color.text));
            h.meta.setTextColor(act.getResources().getColor(R.color.text_sub));
        }
        h.name.setText(task.name);
        // Size appears only when known, speed only while running, and the thread count only for
        // unfinished tasks using more than one thread. For downloads the count also requires VIP.
        h.meta.setText(task.modeLabel()
                + (task.total > 0 ? " · " + Formats.human(task.total) : "")
                + (task.status == 1 && task.speed > 0 ? " · " + Formats.speed(task.speed) : "")
                + (task.dir == 2 && task.vip && task.threads > 1 && !task.finished() ? " · " + task.threads + "线程加速" : "")
                + (task.dir == 1 && task.threads > 1 && !task.finished() ? " · " + task.threads + "路并发" : ""));
        h.state.setText(task.statusText());
        h.state.setTextColor(stateColor(task));

        final int pct = task.percent();
        // Progress bars are hidden for history rows. A negative percent on an unfinished task
        // makes the bar indeterminate and leaves its value alone; on a finished task it shows 100.
        // So -1 while running is indeterminate, -1 when finished is 100, and 40 shows 40.
        h.pb.setVisibility(task.fromHistory ? View.GONE : View.VISIBLE);
        h.pb.setIndeterminate(pct < 0 && !task.finished());
        if (pct >= 0 || task.finished()) h.pb.setProgress(pct < 0 ? (task.finished() ? 100 : 0) : pct);
        // Cancel is offered only for unfinished tasks that are not forced updates. The toast fires
        // only when cancel() returns false for a forced-update task.
        h.cancel.setVisibility(!task.finished() && !task.forceUpdate ? View.VISIBLE : View.GONE);
        // Listeners are reassigned on every bind so a recycled view never acts on the task it
        // showed before.
        h.cancel.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { if (!TransferManager.get().cancel(task.id) && task.forceUpdate) Toast.makeText(act, "强制更新不能取消", Toast.LENGTH_SHORT).show(); } });
        // Retry is shown only for failed tasks. A null result from retry() is reported as a task
        // that cannot be retried.
        h.retry.setVisibility(task.status == 3 ? View.VISIBLE : View.GONE);
        h.retry.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (TransferManager.get().retry(act, task.id) == null) Toast.makeText(act, "无法重试这个任务", Toast.LENGTH_SHORT).show();
                else Toast.makeText(act, "已重新加入队列", Toast.LENGTH_SHORT).show();
            }
        });
        // The click listener is removed here too, because a recycled view may still hold one from
        // a local task.
        if (task.fromHistory) { v.setOnClickListener(null); v.setClickable(false); }
        else v.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { TransferDialog.show(act, task, true, task.forceUpdate); } });
        return v;
    }

    /** 状态文字颜色：2=完成 3=失败 1=进行中，其余灰色 */
    private int stateColor(TransferTask t) {
        // Each status gets its own colour, running VIP tasks get a separate colour, and any other
        // status falls through to the last one.
        if (t.status == 2) return 0xFF12A150;
        if (t.status == 3) return 0xFFE5484D;
        if (t.status == 1) return t.vip ? 0xFFB8860B : 0xFF2F5BFF;
        return 0xFF7F869C;
    }

    /**
     * Caches the child views of an item row, stored as its tag, so rebinding skips findViewById.
     */
    private static class Holder {
        ImageView icon; TextView name, meta, state, cancel, retry; ProgressBar pb;
    }
}
