/*
 * Draws a small circular pull-to-refresh indicator and runs its three phases. setPull maps a drag
 * ratio to visibility, alpha, offset, scale and arc length. beginRefresh fades the view fully in
 * and starts an endless spinner that feeds rotation into onDraw. finishRefresh stops the spinner
 * and fades the view out, hiding it when the fade ends. The refreshing flag is shared by these
 * methods and the fade-out listener, so setPull is ignored while refreshing and a late fade end
 * cannot hide a view that has restarted.
 */
package com.mivator.pan;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

/**
 * 下拉刷新指示器——一圈会跟手扫出的进度弧，加载时匀速旋转，释放后平滑消失。
 */
public class RefreshIndicatorView extends View {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    private float pullRatio;     // 跟手拉动的比例，0~1.2
    private float rotation;      // 加载中的旋转角度
    private boolean refreshing;
    /**
     * Created lazily on the first beginRefresh and reused afterwards; it repeats until
     * finishRefresh or onDetachedFromWindow cancels it.
     */
    private ValueAnimator spin;

    public RefreshIndicatorView(Context context) {
        super(context);
        init();
    }

    public RefreshIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Starts GONE with alpha 0, so nothing shows until setPull or beginRefresh makes it visible.
     */
    private void init() {
        setWillNotDraw(false);
        setVisibility(GONE);
        setAlpha(0f);
        // 给指示器一个浮在列表之上的阴影抬升感
        setElevation(dp(3));

        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(Color.WHITE);
        bg.setStroke(dp(1), 0xFFE7E9F4);
        setBackground(bg);

        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(dp(1.8f));
        ringPaint.setColor(0xFF4C46C8);

        basePaint.setStyle(Paint.Style.STROKE);
        basePaint.setStrokeWidth(dp(1f));
        basePaint.setColor(0x1A4C46C8);

        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(0xFF4C46C8);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for a 26dp square; resolveSize lets an exact or smaller parent limit win.
        int size = dp(26);
        int w = resolveSize(size, widthMeasureSpec);
        int h = resolveSize(size, heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) return;

        float cx = w / 2f;
        float cy = h / 2f;
        // Insets the ring by 3.5dp so the stroke and the 2.2dp head dot stay inside the bounds; on
        // a 26dp view the ring radius is 9.5dp.
        float radius = Math.min(w, h) / 2f - dp(3.5f);

        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);

        // 底圈：淡淡的同心底环
        canvas.drawCircle(cx, cy, radius, basePaint);

        // 已转过的弧段
        float ratio = Math.min(1f, pullRatio);
        // The pull arc grows linearly from 18 degrees at ratio 0 toward 310 just below 1 (0.5
        // gives 164), then jumps to a full 360 once the pull reaches 1; while refreshing, a fixed
        // 300-degree arc spins instead.
        float sweep = refreshing ? 300f : (ratio >= 1f ? 360f : 292f * ratio + 18f);
        // -90 puts the arc start at twelve o'clock; while refreshing, the spinner angle turns that
        // start clockwise.
        float start = refreshing ? (int) (rotation - 90f) : -90f;
        canvas.drawArc(oval, start, sweep, false, ringPaint);

        // 头部那颗点，标出弧段的截止位置
        double headAngle = Math.toRadians(start + sweep);
        float px = cx + (float) Math.cos(headAngle) * radius;
        float py = cy + (float) Math.sin(headAngle) * radius;
        canvas.drawCircle(px, py, dp(2.2f), dotPaint);
    }

    /** 跟手阶段，按比例显示、提前淡入 */
    public void setPull(float ratio) {
        if (refreshing) return;
        // Pulls past 1 are kept up to 1.2, but every visual below caps them at 1.
        float clamped = Math.max(0f, Math.min(1.2f, ratio));
        pullRatio = clamped;
        rotation = Math.min(1f, clamped) * 360f;
        // Ratios at or below 0.02 hide the view instead of drawing an almost invisible dot.
        if (clamped <= 0.02f) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        // Cancels any running fade so these direct property writes are not overwritten. The fade-out's
        // end listener is dropped first, or the cancel would run it and hide the view just shown.
        animate().setListener(null).cancel();
        // Alpha rises faster than the other values: it reaches 1 at ratio 0.625. At 0.5 the alpha
        // is 0.8, the view sits 16dp above its rest position and its scale is 0.96.
        setAlpha(Math.min(1f, clamped * 1.6f));
        setTranslationY(-dp(32) * (1f - Math.min(1f, clamped)));
        setScaleX(0.92f + 0.08f * Math.min(1f, clamped));
        setScaleY(0.92f + 0.08f * Math.min(1f, clamped));
        invalidate();
    }

    /** 进入加载态：持续旋转扫弧 */
    public void beginRefresh() {
        // refreshing is set before animate().cancel(). If cancelling a running fade-out calls its
        // end listener, the listener's guard then keeps the view shown.
        refreshing = true;
        pullRatio = 1f;
        rotation = 0f;
        setVisibility(VISIBLE);
        animate().cancel();
        animate()
                .alpha(1f).scaleX(1f).scaleY(1f).translationY(0f)
                .setDuration(180)
                .setInterpolator(new DecelerateInterpolator())
                .start();
        if (spin == null) {
            // One full turn every 680ms; the linear interpolator keeps the speed constant.
            spin = ValueAnimator.ofFloat(0f, 360f);
            spin.setDuration(680);
            spin.setRepeatCount(ValueAnimator.INFINITE);
            spin.setInterpolator(new LinearInterpolator());
            spin.addUpdateListener(v -> {
                rotation = (float) v.getAnimatedValue();
                invalidate();
            });
        }
        // Skipping start while the spinner is running stops a repeated beginRefresh from
        // restarting the rotation at zero.
        if (!spin.isRunning()) spin.start();
        invalidate();
    }

    /** 加载结束：淡出收起 */
    public void finishRefresh() {
        refreshing = false;
        if (spin != null) spin.cancel();
        pullRatio = 0f;
        animate().cancel();
        animate()
                .alpha(0f).translationY(-dp(32))
                .scaleX(0.94f).scaleY(0.94f)
                .setDuration(220)
                .setInterpolator(new DecelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // A beginRefresh that arrives before the fade ends keeps the view visible.
                        if (refreshing) return;
                        setVisibility(GONE);
                    }
                })
                .start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the infinite spinner from invalidating a detached view.
        if (spin != null) spin.cancel();
    }

    private int dp(float v) {
        // Rounds to the nearest pixel: 26dp at density 2.75 is 71.5, plus 0.5 gives 72.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }
}
