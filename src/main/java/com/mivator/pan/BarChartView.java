/*
 * Draws one rounded bar per label, scaled against the largest value, with the formatted value
 * above each non-zero bar and the label underneath. setData keeps the caller's arrays as given and
 * requests a redraw. onDraw lays the bars out in equal slots across the width.
 */
package com.mivator.pan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** 轻量柱状图：彩色圆角柱 + 标签。 */
public class BarChartView extends View {
    private final Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint base = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint value = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private String[] labels = new String[]{"图片","视频","音频","文档","笔记"};
    private long[] values = new long[]{0,0,0,0,0};
    // 每根柱一种颜色，按下标循环使用
    private final int[] colors = new int[]{0xFF2F5BFF, 0xFF5B8CFF, 0xFFF4405E, 0xFFF59E0B, 0xFF10B981};

    public BarChartView(Context context) { super(context); init(); }
    public BarChartView(Context context, AttributeSet attrs) { super(context, attrs); init(); }

    private void init() {
        base.setColor(0xFFEEF0F8);
        label.setColor(0xFF7F869C);
        label.setTextSize(dp(11));
        label.setTextAlign(Paint.Align.CENTER);
        value.setColor(0xFF14172A);
        value.setTextSize(dp(10.5f));
        value.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Null arrays or arrays of different lengths are ignored and the previous data stays, though a
     * redraw is still requested.
     */
    public void setData(String[] labels, long[] values) {
        if (labels != null && values != null && labels.length == values.length) {
            this.labels = labels; this.values = values;
        }
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        float pad = dp(10), bottom = h - dp(24), top = dp(18);
        float maxBarH = bottom - top;
        // max starts at 1, so all-zero data divides by 1 rather than 0 and every ratio is zero.
        long max = 1; for (long v : values) if (v > max) max = v;
        int n = labels.length;
        float slot = (w - pad * 2f) / n;
        // The bar width is the smaller of 26dp and 52% of the slot, which leaves gaps between bars
        // even in narrow views.
        float bw = Math.min(dp(26), slot * 0.52f);
        for (int i = 0; i < n; i++) {
            float cx = pad + slot * i + slot / 2f;
            float ratio = values[i] / (float) max;
            float barH = ratio * maxBarH;
            // Example with values {0, 5, 1000} and a 200px plot height: 0 is drawn 2dp tall at
            // alpha 90, the 1px bar for 5 is raised to the 4dp minimum, and 1000 fills the full
            // height.
            if (values[i] > 0 && barH < dp(4)) barH = dp(4);
            if (barH <= 0) barH = dp(2);
            bar.setColor(colors[i % colors.length]);
            bar.setAlpha(values[i] > 0 ? 255 : 90);
            rect.set(cx - bw / 2f, bottom - barH, cx + bw / 2f, bottom);
            canvas.drawRoundRect(rect, bw / 2f, bw / 2f, bar);
            if (values[i] > 0) canvas.drawText(Formats.human(values[i]), cx, bottom - barH - dp(6), value);
            canvas.drawText(labels[i], cx, h - dp(6), label);
        }
    }

    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }
}
