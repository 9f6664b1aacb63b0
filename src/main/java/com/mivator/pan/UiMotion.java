/*
 * Fades an activity's content view in from 24dp below over 220 ms. A null activity or a missing
 * content view is ignored.
 */
package com.mivator.pan;

import android.app.Activity;
import android.view.View;

/** 每个页面打开时的统一进场动效：内容轻微上浮 + 淡入。 */
public final class UiMotion {
    private UiMotion() {}

    public static void enter(Activity a) {
        if (a == null) return;
        final View content = a.findViewById(android.R.id.content);
        if (content == null) return;
        content.setAlpha(0f);
        content.setTranslationY(24 * a.getResources().getDisplayMetrics().density);
        content.animate().alpha(1f).translationY(0).setDuration(220).start();
    }
}
