/*
 * Builds and shows a themed dialog from settings collected by a chained Builder. show() inflates
 * dialog_glass and fills in the title, the message, an optional custom view, an optional item list
 * and up to three buttons. Any part whose input is null or empty stays hidden. An item tap or a
 * button tap first dismisses the dialog, then calls the stored listener with the dialog and either
 * the item position or a DialogInterface.BUTTON_* value.
 */
package com.mivator.pan;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 毛玻璃风格对话框（dialog_glass）。和系统 AlertDialog 不同：消息可以和列表或自定义视图同时显示。
 * 按钮监听为 null 时只关闭对话框。
 */
public class GlassDialog extends Dialog {

    /**
     * Private so that instances come only from Builder.show(), which applies GlassDialogTheme
     * through this constructor.
     */
    private GlassDialog(Context c) { super(c, R.style.GlassDialogTheme); }

    public static class Builder {
        private final Context ctx;
        private CharSequence title, message;
        private View view;
        private CharSequence[] items;
        private DialogInterface.OnClickListener itemListener;
        /**
         * Slots 0, 1 and 2 hold the negative, neutral and positive button; a slot whose text stays
         * null leaves its button hidden.
         */
        private final CharSequence[] btnText = new CharSequence[3];
        private final DialogInterface.OnClickListener[] btnListener = new DialogInterface.OnClickListener[3];

        public Builder(Context c) { ctx = c; }

        public Builder setTitle(CharSequence t) { title = t; return this; }
        public Builder setMessage(CharSequence m) { message = m; return this; }
        public Builder setView(View v) { view = v; return this; }
        public Builder setItems(CharSequence[] list, DialogInterface.OnClickListener l) { items = list; itemListener = l; return this; }
        // 0=取消 1=中间 2=确定，与 DialogInterface.BUTTON_* 对应
        public Builder setNegativeButton(CharSequence t, DialogInterface.OnClickListener l) { btnText[0] = t; btnListener[0] = l; return this; }
        public Builder setNeutralButton(CharSequence t, DialogInterface.OnClickListener l) { btnText[1] = t; btnListener[1] = l; return this; }
        public Builder setPositiveButton(CharSequence t, DialogInterface.OnClickListener l) { btnText[2] = t; btnListener[2] = l; return this; }

        /**
         * Each call builds a new dialog from the current fields, so one builder can be shown more
         * than once. The list handler reads itemListener from the builder at tap time, so a later
         * setItems call on the same builder changes what an already open list calls.
         */
        public GlassDialog show() {
            final GlassDialog d = new GlassDialog(ctx);
            View root = LayoutInflater.from(ctx).inflate(R.layout.dialog_glass, null);
            d.setContentView(root);
            TextView tvTitle = root.findViewById(R.id.dglTitle);
            TextView tvMsg = root.findViewById(R.id.dglMessage);
            show(tvTitle, title);
            show(tvMsg, message);
            root.findViewById(R.id.dglClose).setOnClickListener(v -> d.dismiss());
            FrameLayout custom = root.findViewById(R.id.dglCustom);
            if (view != null) {
                // A view can have only one parent, and addView throws if it already has one. The
                // view is therefore detached first, for example from the dialog of an earlier
                // show() on the same builder.
                if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
                custom.addView(view);
            } else custom.setVisibility(View.GONE);
            ListView list = root.findViewById(R.id.dglList);
            if (items != null && items.length > 0) {
                list.setAdapter(new ArrayAdapter<CharSequence>(ctx, android.R.layout.simple_list_item_1, items));
                list.setOnItemClickListener((p, v, pos, id) -> {
                    d.dismiss();
                    if (itemListener != null) itemListener.onClick(d, pos);
                });
            } else list.setVisibility(View.GONE);
            // These two arrays run parallel to btnText and btnListener, so index 1 binds
            // dglNeutral to slot 1 and to BUTTON_NEUTRAL.
            int[] ids = {R.id.dglNegative, R.id.dglNeutral, R.id.dglPositive};
            int[] which = {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE};
            boolean any = false;
            for (int i = 0; i < 3; i++) {
                TextView b = root.findViewById(ids[i]);
                final DialogInterface.OnClickListener l = btnListener[i];
                final int w = which[i];
                // any becomes true for any non-null text, even an empty one, so "" keeps the
                // button bar visible while show() hides that single button.
                any |= btnText[i] != null;
                show(b, btnText[i]);
                b.setOnClickListener(v -> { d.dismiss(); if (l != null) l.onClick(d, w); });
            }
            root.findViewById(R.id.dglButtons).setVisibility(any ? View.VISIBLE : View.GONE);
            d.show();
            return d;
        }

        private static void show(TextView tv, CharSequence text) {
            tv.setText(text);
            tv.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
        }
    }
}
