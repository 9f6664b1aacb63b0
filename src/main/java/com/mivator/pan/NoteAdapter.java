/*
 * Binds a JSONArray of note records to rows showing each note's name, age and size, and routes
 * taps on a row's link view to NotesActivity.shareNote. replace swaps in a new array and refreshes
 * the list. Rows are looked up by position each time.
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

public class NoteAdapter extends BaseAdapter {
    private final Context ctx;
    private JSONArray rows = new JSONArray();

    public NoteAdapter(Context ctx) { this.ctx = ctx; }

    public void replace(JSONArray data) {
        // A null array becomes empty, so getCount and item never see null.
        rows = data == null ? new JSONArray() : data;
        notifyDataSetChanged();
    }

    /**
     * optJSONObject returns null for an out-of-range position or a non-object entry.
     */
    public JSONObject item(int pos) { return rows.optJSONObject(pos); }
    @Override public int getCount() { return rows.length(); }
    @Override public Object getItem(int position) { return item(position); }
    @Override public long getItemId(int position) { return position; }

    @Override public View getView(final int pos, View convertView, ViewGroup parent) {
        Holder h;
        if (convertView == null) {
            convertView = LayoutInflater.from(ctx).inflate(R.layout.item_note, parent, false);
            h = new Holder();
            h.icon = convertView.findViewById(R.id.ivNIcon);
            h.title = convertView.findViewById(R.id.tvNTitle);
            h.meta = convertView.findViewById(R.id.tvNMeta);
            h.link = convertView.findViewById(R.id.tvNLink);
            convertView.setTag(h);
        } else h = (Holder) convertView.getTag();

        JSONObject o = item(pos);
        // A missing record leaves the recycled view showing whatever it held before.
        if (o == null) return convertView;
        String name = o.optString("name", "笔记");
        // Drops a .txt ending regardless of case, so "Idea.TXT" shows as "Idea".
        String display = name.toLowerCase().endsWith(".txt") ? name.substring(0, name.length() - 4) : name;
        h.title.setText(display);
        long size = 0;
        // A size that cannot be parsed as a long falls back to 0.
        try { size = Long.parseLong(o.optString("size", "0")); } catch (Exception ignored) {}
        h.meta.setText("笔记 · " + Formats.ago(o.optString("created_at", "")) + " · " + Formats.human(size));
        h.icon.setImageResource(R.drawable.ic_file_note);
        h.link.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // Looked up again at tap time, so after replace the click uses the record now at this
            // position rather than the one bound earlier.
            JSONObject current = item(pos);
            if (current == null) return;
            int id = current.optInt("id");
            String currentName = current.optString("name", "笔记");
            if (ctx instanceof NotesActivity) ((NotesActivity) ctx).shareNote(id, currentName);
        }});
        return convertView;
    }

    private static class Holder { ImageView icon; TextView title; TextView meta; TextView link; }
}
