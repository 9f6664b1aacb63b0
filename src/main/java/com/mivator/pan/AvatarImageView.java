/*
 * Draws its image cropped to a circle and measures itself square when both dimensions are bounded.
 * The circle is applied in two ways. One is an oval outline with outline clipping, set up in init.
 * The other is a circle path rebuilt from the current size and clipped before each draw.
 * onSizeChanged refreshes both the path and the outline.
 */
package com.mivator.pan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

/** 圆形头像视图：同时用圆形 outline 和 clipPath 把内容裁成圆形。 */
public class AvatarImageView extends ImageView {
    private final Path circle = new Path();

    public AvatarImageView(Context c) { super(c); init(); }
    public AvatarImageView(Context c, AttributeSet a) { super(c, a); init(); }
    public AvatarImageView(Context c, AttributeSet a, int d) { super(c, a, d); init(); }

    private void init() {
        setScaleType(ScaleType.CENTER_CROP);
        setClipToOutline(true);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View v, Outline o) {
                // Until the view has a positive size, the outline is left unset.
                if (v.getWidth() > 0 && v.getHeight() > 0) o.setOval(0, 0, v.getWidth(), v.getHeight());
            }
        });
    }

    // 宽高都有限定时保持正方形
    @Override protected void onMeasure(int wSpec, int hSpec) {
        int wm = MeasureSpec.getMode(wSpec), hm = MeasureSpec.getMode(hSpec);
        int w = MeasureSpec.getSize(wSpec), h = MeasureSpec.getSize(hSpec);
        // EXACTLY or AT_MOST in both directions gives a square of the smaller side, so 48x64
        // measures as 48x48; any other case uses normal measuring.
        if (wm != MeasureSpec.UNSPECIFIED && hm != MeasureSpec.UNSPECIFIED && w > 0 && h > 0) {
            int s = Math.min(w, h);
            setMeasuredDimension(s, s);
        } else {
            super.onMeasure(wSpec, hSpec);
        }
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        rebuildCircle(w, h);
        invalidateOutline();
    }

    private void rebuildCircle(int w, int h) {
        circle.reset();
        // The circle is centred with half the smaller side as radius, so a non-square view is
        // clipped to its inscribed circle.
        if (w > 0 && h > 0) circle.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
    }

    @Override protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) { super.onDraw(canvas); return; }
        rebuildCircle(w, h);
        int save = canvas.save();
        canvas.clipPath(circle);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
