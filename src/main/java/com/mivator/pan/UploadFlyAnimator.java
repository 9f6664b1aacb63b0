/*
 * Adds a temporary icon view to the activity's content root and moves it along a quadratic Bézier
 * curve over 680 ms. It starts at the source's centre, or at the bottom centre of the root, and
 * ends at the target's centre. The view fades in, shrinks and tilts on the way, then is removed
 * and the target pulses. fly and flyDownload differ only in the icon and the badge colour.
 */
package com.mivator.pan;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/** 传输任务的飞入动画：图标从来源视图沿曲线飞向目标按钮。 */
public final class UploadFlyAnimator {

    private UploadFlyAnimator() {}

    public static void fly(final Activity act, View source, final View target, final int count) {
        flyInternal(act, source, target, count, R.drawable.ic_file_other, 0xFF6C63FF);
    }

    public static void flyDownload(final Activity act, View source, final View target,
                                   final int count, boolean fromSave) {
        flyInternal(act, source, target, count, R.drawable.ic_action_download,
                fromSave ? 0xFFC79A3B : 0xFF6C63FF);
    }

    private static void flyInternal(final Activity act, View source, final View target,
                                    final int count, int iconRes, int badgeColor) {
        // A missing activity, a finishing activity or a null target returns silently with no
        // animation.
        if (act == null || act.isFinishing() || target == null) return;
        final ViewGroup root = act.findViewById(android.R.id.content);
        if (root == null) return;
        // A count below 1 is treated as 1, and the count badge appears only for 2 or more.
        int num = Math.max(1, count);
        int sizePx = dp(act, 46);

        final FrameLayout fly = new FrameLayout(act);
        fly.setBackgroundResource(R.drawable.fly_file_bg);
        fly.setElevation(dp(act, 12));
        // The view starts fully transparent; the update listener fades it in over the first
        // quarter of the run.
        fly.setAlpha(0f);

        ImageView icon = new ImageView(act);
        icon.setImageResource(iconRes);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(sizePx, sizePx);
        ip.gravity = Gravity.CENTER;
        fly.addView(icon, ip);
        if (num > 1) {
            TextView badge = new TextView(act);
            badge.setText(String.valueOf(num));
            badge.setTextSize(9f);
            badge.setTextColor(Color.WHITE);
            badge.setGravity(Gravity.CENTER);
            badge.setTypeface(Typeface.DEFAULT_BOLD);
            GradientDrawable bb = new GradientDrawable();
            bb.setShape(GradientDrawable.OVAL);
            bb.setColor(badgeColor);
            badge.setBackground(bb);
            FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(dp(act, 17), dp(act, 17));
            bp.gravity = Gravity.TOP | Gravity.RIGHT;
            bp.topMargin = dp(act, 1);
            bp.rightMargin = dp(act, 1);
            fly.addView(badge, bp);
        }
        root.addView(fly, new FrameLayout.LayoutParams(sizePx, sizePx));

        int[] start = new int[2];
        int[] end = new int[2];
        int[] rootLoc = new int[2];
        // With no source view, the start point is the bottom centre of the root.
        if (source != null) source.getLocationInWindow(start);
        else {
            // 根视图底部正中，和其余各点一样取窗口坐标
            root.getLocationInWindow(start);
            start[0] += root.getWidth() / 2;
            start[1] += root.getHeight();
        }
        target.getLocationInWindow(end);
        root.getLocationInWindow(rootLoc);
        // Subtracting the root's window position turns window coordinates into root-relative ones
        // for setX/setY. The half width and height move the point to the view's centre, while the
        // no-source case already holds its centre point.
        final float sx = start[0] - rootLoc[0]
                + (source == null ? 0 : source.getWidth() / 2f);
        final float sy = start[1] - rootLoc[1]
                + (source == null ? 0 : source.getHeight() / 2f);
        final float ex = end[0] - rootLoc[0] + target.getWidth() / 2f;
        final float ey = end[1] - rootLoc[1] + target.getHeight() / 2f;
        // setX/setY place the top-left corner, so half the icon size is subtracted to centre the
        // view on the curve point.
        fly.setX(sx - sizePx / 2f);
        fly.setY(sy - sizePx / 2f);

        // 二次贝塞尔曲线的控制点，让轨迹向上拱起
        final float cx = (sx + ex) / 2f + dp(act, 20);
        // The control point sits 20 dp right of the midpoint and 72 dp above the higher end point,
        // but no closer than 18 dp to the root's top. At density 1 with sy 800 and ey 100, cy =
        // max(18, 28) = 28; with ey 50 it is clamped to 18.
        final float cy = Math.max(dp(act, 18), Math.min(sy, ey) - dp(act, 72));
        ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
        va.setDuration(680);
        va.setInterpolator(new AccelerateDecelerateInterpolator());
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator anim) {
                float t = ((Float) anim.getAnimatedValue()).floatValue();
                float inv = 1f - t;
                // At t = 0 this gives (sx, sy), and at t = 1 it gives (ex, ey).
                float x = inv * inv * sx + 2f * inv * t * cx + t * t * ex;
                float y = inv * inv * sy + 2f * inv * t * cy + t * t * ey;
                fly.setX(x - sizePx / 2f);
                fly.setY(y - sizePx / 2f);
                // Alpha reaches 1 at t = 0.25, the scale ends at 0.78 and the rotation ends at 10
                // degrees.
                fly.setAlpha(Math.min(1f, t * 4f));
                float scale = 1f - 0.22f * t;
                fly.setScaleX(scale);
                fly.setScaleY(scale);
                fly.setRotation(t * 10f);
            }
        });
        va.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                // A TransferCenterButton uses its own arrival pulse; any other target scales to
                // 1.06 over 120 ms, then back to 1 over 160 ms.
                root.removeView(fly);
                if (target instanceof TransferCenterButton) {
                    ((TransferCenterButton) target).pulseArrival();
                } else {
                    target.animate().scaleX(1.06f).scaleY(1.06f).setDuration(120)
                            .withEndAction(new Runnable() {
                                @Override public void run() {
                                    target.animate().scaleX(1f).scaleY(1f).setDuration(160).start();
                                }
                            }).start();
                }
            }
        });
        va.start();
    }

    private static int dp(Activity act, int dp) {
        // The cast truncates the result: 46 dp at density 2.75 gives 126.5, which becomes 126 px.
        return (int) (dp * act.getResources().getDisplayMetrics().density);
    }
}
