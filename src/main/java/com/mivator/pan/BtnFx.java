/*
 * Static helpers for small button feedback: a press bounce, enabling a button only when every
 * required field has text, a busy state with swapped label, and a sideways failure shake. The
 * helpers that take a single view return quietly when it is null.
 */
package com.mivator.pan;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/** 按钮小动效：点按回弹、输入齐全才可点、忙碌态、失败抖动。 */
public final class BtnFx {
    private BtnFx() {}

    /** 点按回弹 */
    public static void tap(View v) {
        if (v == null) return;
        // Cancelling first makes rapid taps restart the bounce from 0.94 instead of stacking
        // animations.
        v.animate().cancel();
        v.setScaleX(0.94f); v.setScaleY(0.94f);
        v.animate().scaleX(1f).scaleY(1f).setDuration(160).start();
    }

    /** 所有输入框都非空时按钮才可点，输入变化时自动刷新。 */
    public static void bindReady(final Button b, final EditText... fields) {
        // One watcher is shared by all fields. Any edit re-checks every field, not just the one
        // that changed.
        TextWatcher w = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int c, int d) { }
            public void onTextChanged(CharSequence s, int a, int c, int d) { }
            public void afterTextChanged(Editable s) { refresh(b, fields); }
        };
        for (EditText f : fields) if (f != null) f.addTextChangedListener(w);
        refresh(b, fields);
    }

    public static void refresh(Button b, EditText... fields) {
        if (b == null) return;
        boolean ready = true;
        // A null field, or one holding only whitespace (after trim), counts as unfilled and keeps
        // the button disabled.
        for (EditText f : fields) if (f == null || f.getText().toString().trim().length() == 0) ready = false;
        b.setEnabled(ready);
        // A disabled button is drawn at 55% opacity, so the ready state can be seen.
        b.setAlpha(ready ? 1f : 0.55f);
    }

    /** 忙碌时禁用并换文案，结束后恢复 */
    public static void busy(Button b, boolean busy, String idle, String busyText) {
        if (b == null) return;
        b.setEnabled(!busy);
        b.setText(busy ? busyText : idle);
        b.setAlpha(busy ? 0.75f : 1f);
    }

    /** 左右抖动，提示失败 */
    public static void shake(View v) {
        if (v == null) return;
        // 10dp is converted to pixels so the shake looks the same on every screen. For example,
        // density 3 gives 30px.
        float d = 10 * v.getResources().getDisplayMetrics().density;
        v.animate().cancel();
        v.setTranslationX(0);
        // Chained end actions move right by d in 50ms, to -d in 80ms, then back to 0 in 50ms,
        // 180ms in total.
        v.animate().translationX(d).setDuration(50).withEndAction(() ->
                v.animate().translationX(-d).setDuration(80).withEndAction(() ->
                        v.animate().translationX(0).setDuration(50).start()).start()).start();
    }
}
