/*
 * Backs a file list that can render as rows or as a grid. replace() dedupes incoming JSON records
 * into rows, getCount() caps how many are shown, and getView() binds each record to a reusable
 * Holder. Records with a parent_id are drawn as folders; the rest are drawn as files with an icon,
 * a star and a metadata line. Grid mode and selection mode are adapter state, and changing either
 * one refreshes every visible row. Star, swipe-delete and row clicks go to listeners that look up
 * the record by the holder's current position, so they stay correct after a view is reused.
 */
package com.mivator.pan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/** 文件列表：支持列表/网格两种形态（item_file / item_file_grid） */
public class FileAdapter extends BaseAdapter {
    /**
     * Used for inflating layouts and for reading the screen density in dp().
     */
    private Context ctx;
    /**
     * Public and assigned directly by replace(); assigning it from outside skips both the dedupe
     * and the refresh.
     */
    public JSONArray rows = new JSONArray();
    private boolean selecting;
    /**
     * Lookups are linear and compare boxed Integer values with equals().
     */
    private final ArrayList<Integer> selectedIds = new ArrayList<>();

    /**
     * Compared with Holder.grid in getView() to decide whether a reused view has the wrong layout.
     */
    private boolean gridMode;

    /**
     * The refresh makes getView() rebind every row; views inflated for the other layout fail the
     * grid check and are inflated again.
     */
    public void setGridMode(boolean grid) {
        this.gridMode = grid;
        notifyDataSetChanged();
    }

    /**
     * Copies the given ids rather than keeping the caller's list; passing null just clears the
     * selection.
     */
    public void setSelectionMode(boolean s, ArrayList<Integer> ids) {
        selecting = s;
        selectedIds.clear();
        if (ids != null) selectedIds.addAll(ids);
        notifyDataSetChanged();
    }
    public boolean isSelecting() { return selecting; }
    public boolean isSelected(int id) { return selectedIds.contains(id); }
    /**
     * Returns a copy, so callers cannot change the selection except through setSelectionMode().
     */
    public ArrayList<Integer> selectedIds() { return new ArrayList<>(selectedIds); }

    public FileAdapter(Context c) { ctx = c; }

    // 左滑删除回调
    private OnSwipeDeleteListener swipeDelete;
    /**
     * Every listener starts as null, and each callback checks for null, so an unset listener does
     * nothing.
     */
    private OnRowInteractionListener rowInteraction;
    private OnStarClickListener starClick;
    public interface OnStarClickListener { void onStarClick(JSONObject item); }
    public void setOnStarClickListener(OnStarClickListener l) { starClick = l; }
    public interface OnRowInteractionListener {
        void onRowClick(JSONObject item);
        boolean onRowLongClick(JSONObject item);
    }
    public void setOnRowInteractionListener(OnRowInteractionListener l) { rowInteraction = l; }
    public interface OnSwipeDeleteListener { void onSwipeDelete(JSONObject item); }
    public void setOnSwipeDeleteListener(OnSwipeDeleteListener l) { swipeDelete = l; }

    public void replace(JSONArray a) {
        rows = dedupe(a);
        notifyDataSetChanged();
    }

    // 兜底去重：目录按 id+名称，文件按 hash 或 名称+大小+时间
    private JSONArray dedupe(JSONArray a) {
        JSONArray out = new JSONArray();
        if (a == null) return out;
        HashSet<String> seen = new HashSet<>();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            String key;
            // A folder's key is its id plus name; for example {parent_id, id 5, name "a"} becomes
            // "d:5:a".
            if (o.has("parent_id")) {
                key = "d:" + o.optInt("id") + ":" + o.optString("name", "");
            } else {
                String hash = o.optString("hash", "").trim();
                String name = o.optString("name", "");
                String size = o.optString("size", "");
                String created = o.optString("created_at", "");
                // Key priority is hash, then created_at, then id. Two files with hash "x", name
                // "a.txt" and size 10 share a key, so the second is dropped. The same hash with a
                // different name keeps both.
                if (hash.length() > 0) key = "h:" + hash + ":" + name + ":" + size;
                else if (created.length() > 0) key = "t:" + name + ":" + size + ":" + created;
                else key = "i:" + o.optInt("id");
            }
            // add() returns false for a key already seen, so the first occurrence wins and the
            // input order is kept.
            if (seen.add(key)) out.put(o);
        }
        return out;
    }

    private int maxVisible = Integer.MAX_VALUE;

    /** 只展示前 max 条，不删除数据；max <= 0 表示不限制 */
    public void setMaxVisible(int max) {
        // For example, setMaxVisible(20) on 50 rows makes getCount() 20 while totalCount() stays
        // 50. The early return avoids a refresh when nothing changed.
        int m = max <= 0 ? Integer.MAX_VALUE : max;
        if (m == maxVisible) return;
        maxVisible = m;
        notifyDataSetChanged();
    }

    /** 总条数（含未展示部分） */
    public int totalCount() { return rows.length(); }

    @Override public int getCount() { return Math.min(rows.length(), maxVisible); }
    public JSONObject item(int pos) { return rows.optJSONObject(pos); }
    @Override public Object getItem(int p) { return item(p); }
    /**
     * The position doubles as the id, so ids change whenever rows are replaced or reordered.
     */
    @Override public long getItemId(int p) { return p; }

    /**
     * Rounds to the nearest pixel; at density 2.75, dp(4) is 11.0 + 0.5, which truncates to 11.
     */
    private int dp(int v) { return (int) (v * ctx.getResources().getDisplayMetrics().density + 0.5f); }

    @Override public View getView(int pos, View cv, ViewGroup parent) {
        Holder h;
        // A new view is inflated when there is nothing to reuse, when the reused view has no
        // Holder tag, or when its layout does not match the current grid mode.
        if (cv == null || !(cv.getTag() instanceof Holder) || ((Holder) cv.getTag()).grid != gridMode) {
            cv = LayoutInflater.from(ctx).inflate(gridMode ? R.layout.item_file_grid : R.layout.item_file, parent, false);
            h = new Holder();
            h.grid = gridMode;
            h.icon = cv.findViewById(R.id.ivIcon);
            h.star = cv.findViewById(R.id.ivStar);
            h.name = cv.findViewById(R.id.tvName);
            h.meta = cv.findViewById(R.id.tvMeta);
            h.select = cv.findViewById(R.id.ivSelect);
            // Swipe features are set up only when the inflated root is a SwipeItemLayout;
            // otherwise swipe stays null and all swipe steps are skipped.
            h.swipe = cv instanceof SwipeItemLayout ? (SwipeItemLayout) cv : null;

            cv.setTag(h);
             // 星标点击更容易命中，并保留简单反馈
             h.star.setClickable(true);
             h.star.setFocusable(true);
             h.star.setPadding(dp(4), dp(4), dp(4), dp(4));
             h.star.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                 // Reads h.position when the click happens, not when the listener is created, so a
                 // reused view reports the record it currently shows.
                 JSONObject it = item(h.position);
                 if (it == null || starClick == null) return;
                 // Plays a short pop from 1.22x back to 1x over 160 ms, only when there is a
                 // record and a listener.
                 v.setScaleX(1.22f); v.setScaleY(1.22f);
                 v.animate().scaleX(1f).scaleY(1f).setDuration(160).start();
                 starClick.onStarClick(it);
             }});
            // 滑动删除按钮点击
            if (h.swipe != null) {
                // Installed once per inflated view; later binds only update h.position.
                h.swipe.setOnDeleteClickListener(new SwipeItemLayout.OnDeleteClickListener() { @Override public void onDelete() {
                    JSONObject it = item(h.position);
                    if (it != null && swipeDelete != null) swipeDelete.onSwipeDelete(it);
                }});
                h.swipe.setOnContentClickListener(new SwipeItemLayout.OnContentClickListener() {
                    @Override public void onClick() {
                        JSONObject it = item(h.position);
                        if (it != null && rowInteraction != null) rowInteraction.onRowClick(it);
                    }
                    @Override public boolean onLongClick() {
                        JSONObject it = item(h.position);
                        // Reports false when there is no record or no listener.
                        return it != null && rowInteraction != null && rowInteraction.onRowLongClick(it);
                    }
                });
            }

        } else h = (Holder) cv.getTag();

        JSONObject it = item(pos);
        // A missing record returns the view as it is, without updating the holder's position.
        if (it == null) return cv;
        h.position = pos;

        // Uses the same folder test as dedupe().
        boolean folder = it.has("parent_id");
        String name = Formats.prettyName(it.optString("name", ""));
        boolean isNote = "1".equals(it.optString("is_note"));
        // 星标仅文件可用，文件夹隐藏但保留占位
        h.star.setVisibility(folder ? View.INVISIBLE : View.VISIBLE);

        if (folder) {
            // A sentinel tag makes a later file bind on this view see a changed tag and load its
            // icon again.
            h.icon.setTag("__folder__");
            h.icon.setImageResource(Icons.folder());
            h.star.setText("");
            h.meta.setText("文件夹 · 点开查看");
        } else {
            String mime = it.optString("mime", "");
            String thumb = it.optString("thumb_url", "");
            String icon = it.optString("icon_url", "");
            if (thumb.length() > 0) {
                h.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The tag stores the current image source, so rebinding the same URL skips a
                // reload. The type icon is shown first as a placeholder until ThumbLoader.load
                // sets the image.
                if (!thumb.equals(h.icon.getTag())) {
                    h.icon.setTag(thumb);
                    h.icon.setImageResource(Icons.file(name, mime, isNote));
                    ThumbLoader.load(h.icon, thumb);
                }
            } else if (icon.length() > 0) {
                // thumb_url takes priority over icon_url; icons use FIT_CENTER instead of the
                // thumbnail's CENTER_CROP.
                h.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                if (!icon.equals(h.icon.getTag())) {
                    h.icon.setTag(icon);
                    h.icon.setImageResource(Icons.file(name, mime, isNote));
                    ThumbLoader.load(h.icon, icon);
                }
            } else {
                // The tag combines name, mime and note flag, so a change in any of them resets the
                // local icon.
                String tag = "__local__" + name + "|" + mime + "|" + isNote;
                if (!tag.equals(h.icon.getTag())) {
                    h.icon.setTag(tag);
                    // The scale type is reset only when the tag changes; any earlier thumbnail or
                    // folder bind leaves a different tag, so it is always reset when switching
                    // sources.
                    h.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    h.icon.setImageResource(Icons.file(name, mime, isNote));
                }
            }
            boolean starred = "1".equals(it.optString("starred"));
            h.star.setText(starred ? "★" : "☆");
            // Orange for starred and grey for unstarred, as ARGB values.
            h.star.setTextColor(starred ? 0xFFF5A623 : 0xFFC9CDDA);
            long size = 0L;
            // A missing or non-numeric size falls back to 0.
            try { size = Long.parseLong(it.optString("size", "0")); } catch (Exception ignored) {}
            h.meta.setText(Formats.typeLabel(mime, name, isNote) + " · " + Formats.human(size)
                    + " · " + Formats.shortTime(it.optString("created_at", "")));
        }

        // 选择模式下仅文件条目显示勾选角标
        boolean selectable = selecting && !folder;
        h.select.setVisibility(selectable ? View.VISIBLE : View.GONE);
        if (selectable) {
            // A record without an id is checked against 0.
            boolean checked = isSelected(it.optInt("id"));
            h.select.setText(checked ? "✓" : "");
            h.select.setBackgroundResource(checked ? R.drawable.select_circle_on : R.drawable.select_circle);
            // Unchecked circles make the text transparent instead of hiding it.
            h.select.setTextColor(checked ? 0xFFFFFFFF : 0x00000000);
        }

        h.name.setText(name);

        // 选择模式下禁用滑动删除
        if (h.swipe != null) {
            // Swipe-delete is off while selecting; closeImmediate() keeps a reused row from
            // showing as swiped open.
            h.swipe.setSwipeEnabled(!selecting);
            h.swipe.closeImmediate();
        }
        return cv;
    }
    /**
     * Caches a row's child views plus the layout kind and position it was last bound for.
     */
    private static class Holder {
        boolean grid;
        int position;
        TextView name, meta;
        TextView star, select;
        ImageView icon;
        SwipeItemLayout swipe;
    }

    /**
     * Static shortcuts that forward to Formats.
     */
    public static String iconFor(String mime, String name) { return Formats.iconFor(mime, name); }
    public static String human(long b) { return Formats.human(b); }
    public static String timeOf(String t) { return Formats.time(t); }
}
