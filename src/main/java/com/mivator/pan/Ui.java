package com.mivator.pan;

import android.content.Context;

/** 界面小工具。 */
public final class Ui {
    private Ui() {}

    /** dp 转像素，同 WorkUi.dp。 */
    public static int dp(Context c, int v) { return WorkUi.dp(c, v); }
}
