/*
 * Holds the share list as one JSONArray and renders each entry as a row with its name, creation
 * time and view count. replace() swaps in the whole array and tells the list to redraw. item() is
 * the single lookup used by getItem, by getView and by the activity's click handler.
 */
package com.mivator.pan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的分享列表的简单适配器：列表本身只负责展示，点击由外层
 * {@link SharesActivity} 绑定到 ListView 上。
 */
public class ShareAdapter extends BaseAdapter {

    private final Context ctx;
    /**
     * Starts as an empty array so getCount is 0 before the first replace().
     */
    private JSONArray rows = new JSONArray();

    public ShareAdapter(Context ctx) {
        this.ctx = ctx;
    }

    public void replace(JSONArray array) {
        // A null array becomes an empty list, so getCount and item never see null.
        rows = array != null ? array : new JSONArray();
        notifyDataSetChanged();
    }

    public JSONObject item(int position) {
        // optJSONObject returns null for a position out of range or a non-object entry; callers
        // check for null.
        return rows.optJSONObject(position);
    }

    @Override public int getCount() { return rows.length(); }
    @Override public Object getItem(int position) { return item(position); }
    /**
     * The position serves as the id, so ids are not stable across replace().
     */
    @Override public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder h;
        // Inflates and looks up the views once per row view, then reuses them through the tag when
        // the view is recycled.
        if (convertView == null) {
            convertView = LayoutInflater.from(ctx).inflate(R.layout.item_share, parent, false);
            h = new Holder();
            h.icon = convertView.findViewById(R.id.ivSIcon);
            h.name = convertView.findViewById(R.id.tvSName);
            h.meta = convertView.findViewById(R.id.tvSMeta);
            h.views = convertView.findViewById(R.id.tvSViews);
            convertView.setTag(h);
        } else {
            h = (Holder) convertView.getTag();
        }
        JSONObject s = item(position);
        // A non-object entry returns the row without rebinding its text.
        if (s == null) return convertView;

        String fileName = s.optString("file_name", "");
        // Falls back to "name" when "file_name" is missing or empty, and to "分享" when both are
        // missing.
        if (fileName.length() <= 0) fileName = s.optString("name", "分享");
        h.name.setText(Formats.prettyName(fileName));

        // 列表只显示创建时间与浏览数，完整链接在详情弹窗里。
        String meta = Formats.time(s.optString("created_at", "")) + " · 永久有效";
        h.meta.setText(meta);
        // For example, views 5 shows "5 次浏览"; a missing field shows 0.
        h.views.setText(s.optInt("views", 0) + " 次浏览");
        h.icon.setImageResource(R.drawable.ic_mod_shares);
        return convertView;
    }

    private static class Holder {
        ImageView icon;
        TextView name, meta, views;
    }
}
