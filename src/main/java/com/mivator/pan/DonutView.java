/*
 * Draws storage usage as a ring: a full-circle track with a gradient arc over it whose sweep is
 * proportional to used/quota, and size labels centred inside. setData stores the numbers, derives
 * the clamped percentage and triggers a redraw, so onDraw only reads fields. A quota of 0 or less
 * is treated as unlimited: no arc is drawn and different labels are shown.
 */
package com.mivator.pan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

public class DonutView extends View {
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint big = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint small = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();
    private long used, quota;
    /**
     * Percentage of quota in the range 0–100, set only by setData.
     */
    private float pct;

    public DonutView(Context c) { super(c); init(); }
    public DonutView(Context c, AttributeSet a) { super(c, a); init(); }

    private void init() {
        ring.setStyle(Paint.Style.STROKE); ring.setStrokeWidth(dp(13)); ring.setStrokeCap(Paint.Cap.ROUND);
        track.setStyle(Paint.Style.STROKE); track.setStrokeWidth(dp(13)); track.setColor(0xFFEEF0F8);
        big.setColor(0xFF14172A); big.setTextSize(dp(26)); big.setFakeBoldText(true); big.setTextAlign(Paint.Align.CENTER);
        small.setColor(0xFF7F869C); small.setTextSize(dp(11)); small.setTextAlign(Paint.Align.CENTER);
    }

    public void setData(long used, long quota) {
        this.used = used; this.quota = quota;
        // Example: used 3 GB of a 12 GB quota gives 25; usage over quota is clamped to 100; a
        // quota of 0 or less gives 0.
        this.pct = quota > 0 ? Math.min(100f, used * 100f / quota) : 0;
        invalidate();
    }

    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        float w = getWidth(), h = getHeight();
        float cx = w / 2f, cy = h / 2f;
        // Keeps a 16 dp margin; the 13 dp stroke is centred on the path, so the ring stays inside
        // the view.
        float r = Math.min(w, h) / 2f - dp(16);
        arc.set(cx - r, cy - r, cx + r, cy + r);
        c.drawArc(arc, 0, 360, false, track);
        int[] colors = {0xFF2F5BFF, 0xFF1D4ED8, 0xFF5B8CFF, 0xFF2F5BFF};
        float[] pos = {0f, .45f, .8f, 1f};
        // The gradient depends on the current centre, so it is rebuilt on each draw and cleared
        // afterwards.
        ring.setShader(new SweepGradient(cx, cy, colors, pos));
        // Starts at -90° (the top) and sweeps pct × 3.6 degrees, so 25% draws a 90° arc.
        c.drawArc(arc, -90, pct * 3.6f, false, ring);
        ring.setShader(null);
        String main = Formats.human(used);
        String sub = quota > 0 ? "共 " + Formats.human(quota) : "不限容量";
        // The labels are stacked from one baseline just below the centre, 20 dp and 38 dp apart.
        float ty = cy + dp(4);
        c.drawText(main, cx, ty, big);
        c.drawText(quota > 0 ? String.format(Locale.CHINA, "已用 %.0f%%", pct) : "已用文件累计", cx, ty + dp(20), small);
        c.drawText(sub, cx, ty + dp(38), small);
    }

    /**
     * Converts dp to pixels using the current display density on every call.
     */
    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }
}
