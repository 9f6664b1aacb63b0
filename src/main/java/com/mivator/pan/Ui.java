package com.mivator.pan;

import android.content.Context;

/** 界面小工具。 */
public final class Ui {
    private Ui() {}

    /** dp 转像素，四舍五入。 */
    public static int dp(Context c, int v) { return (int) (v * c.getResources().getDisplayMetrics().density + 0.5f); }
}
