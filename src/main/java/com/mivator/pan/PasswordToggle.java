/*
 * Adds an eye icon at the right edge of an EditText that switches its text between masked and
 * visible when tapped. attach installs the icon and a touch listener. The listener calls toggle
 * only when a finger lifts inside the icon area plus its padding. toggle changes the
 * transformation method, input type and icon together and keeps the cursor position.
 */
package com.mivator.pan;

import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * 密码输入框右侧的睁眼/闭眼开关，调 PasswordToggle.attach(et) 即生效。
 */
public final class PasswordToggle {
    private PasswordToggle() {}

    public static void attach(final EditText editText) {
        if (editText == null) return;
        editText.setCompoundDrawablePadding(toPx(editText, 8));
        editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_eye_open, 0);
        // This replaces any touch listener the field already had.
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent e) {
                if (e.getAction() != MotionEvent.ACTION_UP) return false;
                Drawable d = editText.getCompoundDrawables()[2];
                int w = d == null ? 0 : d.getIntrinsicWidth();
                // The hit area starts 8 dp left of the icon; a 300 px field with 20 px right
                // padding and a 48 px icon at density 2 gives 300 - 20 - 48 - 16 = 216 px.
                float left = editText.getWidth() - editText.getPaddingRight() - w - toPx(editText, 8);
                // Touches left of the area return false, so normal text editing handles them.
                if (e.getX() < left) return false;
                toggle(editText);
                return true;
            }
        });
    }

    private static void toggle(EditText et) {
        boolean shown = (et.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        int start = et.getSelectionStart();
        int end = et.getSelectionEnd();
        if (shown) {
            et.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            et.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }
        et.setInputType((shown ? InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                | InputType.TYPE_CLASS_TEXT);
        et.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                shown ? R.drawable.ic_eye_open : R.drawable.ic_eye_off, 0);
        // The saved selection is put back after the changes, clamped to the current text length; a
        // start below zero means there is nothing to restore.
        if (start >= 0) {
            int len = et.getText().length();
            et.setSelection(Math.min(start, len), Math.min(end, len));
        }
    }

    private static int toPx(View v, int dp) {
        // Rounds to the nearest pixel: 8 dp at density 2.75 gives 22.0, plus 0.5, truncated to 22.
        return (int) (dp * v.getResources().getDisplayMetrics().density + 0.5f);
    }
}
