/*
 * Renders Module rows in a list, reusing row views through a Holder stored in each view's tag. The
 * enabled state is read from Modules.isEnabled every time a row is bound. Chip taps and row taps
 * are handed to the Callback, which owns all changes.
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
import java.util.List;

public class ModuleAdapter extends BaseAdapter {

    public interface Callback {
        void onToggle(Module m, boolean on);
        void onOpen(Module m);
    }

    private final Context ctx;
    private final Callback cb;
    private List<Module> rows = new ArrayList<Module>();

    public ModuleAdapter(Context ctx, Callback cb) {
        this.ctx = ctx;
        this.cb = cb;
    }

    /**
     * The given list itself is kept, not copied, and null becomes an empty list.
     */
    public void replace(List<Module> list) {
        rows = list == null ? new ArrayList<Module>() : list;
        notifyDataSetChanged();
    }

    @Override public int getCount() { return rows.size(); }
    @Override public Object getItem(int pos) { return rows.get(pos); }
    /**
     * Ids are positions, so they identify a row only until the list is replaced.
     */
    @Override public long getItemId(int pos) { return pos; }

    @Override
    public View getView(int pos, View convert, ViewGroup parent) {
        Holder h;
        if (convert == null) {
            convert = LayoutInflater.from(ctx).inflate(R.layout.item_module, parent, false);
            h = new Holder();
            h.icon = convert.findViewById(R.id.ivMIcon);
            h.name = convert.findViewById(R.id.tvMName);
            h.desc = convert.findViewById(R.id.tvMDesc);
            h.group = convert.findViewById(R.id.tvMGroup);
            h.state = convert.findViewById(R.id.tvMState);
            convert.setTag(h);
        } else {
            h = (Holder) convert.getTag();
        }

        final Module m = rows.get(pos);
        // This value only drives the display. The chip's click handler reads the state again, so
        // the toggle flips the current state rather than the one seen at bind time.
        boolean on = Modules.isEnabled(ctx, m);

        h.icon.setImageResource(Icons.module(m.id));
        h.name.setText(m.name);
        // The module with id "vip" gets a separate name colour, and all others share one.
        h.name.setTextColor("vip".equals(m.id) ? 0xFFB8860B : 0xFF1F2430);
        h.desc.setText(m.desc);
        h.group.setText(m.group);

        // Locked modules always show the built-in label with the "on" styling, and their chip
        // ignores taps.
        h.state.setText(m.locked ? "内置" : (on ? "已启用" : "已停用"));
        h.state.setBackgroundResource(on || m.locked ? R.drawable.chip_bg_on : R.drawable.chip_soft);
        h.state.setTextColor(on || m.locked ? 0xFFFFFFFF : 0xFF7F869C);
        h.state.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (m.locked) return;
                cb.onToggle(m, !Modules.isEnabled(ctx, m));
            }
        });

        // Listeners are set again on every bind so a recycled view always refers to the module at
        // its current position.
        convert.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { cb.onOpen(m); }
        });
        return convert;
    }

    private static class Holder {
        ImageView icon;
        TextView name, desc, group, state;
    }
}
