/*
 * Binds a text field to a small avatar box. The box shows the input's first letter at once and
 * swaps in the Gravatar image once it has loaded. The refresh runs immediately on bind, then again
 * after each edit, debounced through the field's own message queue.
 */
package com.mivator.pan;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

/** 输入框旁的实时头像：输入邮箱时显示对应 Gravatar，否则显示首字母。 */
public final class AvatarPreview {
    private AvatarPreview() {}

    public static void bind(final EditText src, final View box, final ImageView iv, final TextView letter) {
        // If any of the views is null, binding does nothing.
        if (src == null || box == null || iv == null || letter == null) return;
        final Runnable apply = new Runnable() { public void run() {
            String text = src.getText().toString().trim();
            box.setVisibility(text.length() == 0 ? View.GONE : View.VISIBLE);
            if (text.length() == 0) return;
            letter.setText(text.substring(0, 1).toUpperCase(Locale.ROOT));
            // The letter is shown again on every refresh, so an image loaded for an earlier
            // address never stays visible while the new one loads.
            letter.setVisibility(View.VISIBLE);
            iv.setVisibility(View.GONE);
            final String url = App.gravatarUrl(text);
            // An empty URL from App.gravatarUrl skips loading, and the letter stays.
            if (url.length() == 0) return;
            AvatarLoader.load(iv, url, new AvatarLoader.Callback() {
                public void onLoaded(boolean ok) {
                    // 只在输入框仍是这个邮箱时换成头像
                    if (!ok || !url.equals(App.gravatarUrl(src.getText().toString().trim()))) return;
                    iv.setVisibility(View.VISIBLE);
                    letter.setVisibility(View.GONE);
                }
            });
        }};
        src.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int c, int d) { }
            public void onTextChanged(CharSequence s, int a, int c, int d) { }
            // 停顿 500ms 再刷新，避免逐字请求头像
            public void afterTextChanged(Editable s) { src.removeCallbacks(apply); src.postDelayed(apply, 500); }
        });
        // Runs once now, so a prefilled field shows its avatar without waiting for an edit.
        apply.run();
    }
}
