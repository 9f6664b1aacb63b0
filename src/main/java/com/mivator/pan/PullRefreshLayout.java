/*
 * Turns a downward drag into a pull gesture when the first visible ScrollView or AbsListView
 * inside this FrameLayout is at its top. While dragging, the pull distance drives the indicator's
 * progress and slides the content down with growing resistance. Releasing past the trigger
 * distance starts a refresh and calls the listener. The owner must call stopRefresh when its work
 * ends; the spinner is then kept for at least MIN_SPIN_MS before the indicator and content are
 * reset. The dragging, refreshing and stopPending flags, shared by the touch handlers and the
 * refresh methods, keep these phases apart.
 */
package com.mivator.pan;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ScrollView;

/**
 * Small dependency-free pull-to-refresh container.
 */
public class PullRefreshLayout extends FrameLayout {
    private int touchSlop;
    /**
     * Pull distance in pixels at which a release starts a refresh (64 dp); maxPull (92 dp) caps
     * the pull.
     */
    private int trigger;
    private int maxPull;
    private float startY;
    private float startX;
    /**
     * Last damped pull distance; it is read on release to choose between refreshing and resetting.
     */
    private float lastPull;
    private RefreshIndicatorView indicator;
    /**
     * Scrolling child found on each ACTION_DOWN. It is both tested for being at its top and
     * translated during the pull.
     */
    private View activeTarget;
    /**
     * Set once the threshold haptic has fired, so it fires only once until the pull drops back.
     */
    private boolean thresholdHaptic;
    private long refreshStartedAt;
    /**
     * True while a delayed stopTask is posted, so repeated stopRefresh calls post it only once.
     */
    private boolean stopPending;
    private boolean dragging;
    private boolean refreshing;
    private OnRefreshListener listener;
    private final Runnable stopTask = new Runnable() {
        public void run() { stopNow(); }
    };
    private static final long MIN_SPIN_MS = 650;

    public interface OnRefreshListener { void onRefresh(); }

    public PullRefreshLayout(Context context) {
        super(context);
        init();
    }

    public PullRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        trigger = dp(64);
        maxPull = dp(92);
        setClipChildren(false);
        setClipToPadding(false);
    }

    public void setIndicator(RefreshIndicatorView view) {
        indicator = view;
    }

    /**
     * The first visible ScrollView or list is returned, the two kinds canChildScrollUp can judge.
     */
    private View findScroller(View view) {
        if ((view instanceof ScrollView || view instanceof AbsListView) && view.getVisibility() == VISIBLE) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first search for the first visible ScrollView or list.
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = findScroller(group.getChildAt(i));
                if (child != null) return child;
            }
        }
        return null;
    }

    public void setOnRefreshListener(OnRefreshListener l) { listener = l; }
    public boolean isRefreshing() { return refreshing; }

    /**
     * Reports whether the target is scrolled away from its top. A missing, hidden or other kind of
     * view, or an empty list, counts as at the top, so the pull is allowed.
     */
    private boolean canChildScrollUp(View target) {
        if (target == null || target.getVisibility() != VISIBLE) return false;
        if (target instanceof ScrollView) return ((ScrollView) target).getScrollY() > 0;
        if (target instanceof AbsListView) {
            AbsListView list = (AbsListView) target;
            if (list.getChildCount() == 0) return false;
            if (list.getFirstVisiblePosition() > 0) return true;
            View first = list.getChildAt(0);
            // The first row is still partly scrolled off when its top sits above the list's top
            // padding.
            return first != null && first.getTop() < list.getPaddingTop();
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // No new pull is intercepted while a refresh is running.
        if (!isEnabled() || refreshing) return false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = e.getY();
                startX = e.getX();
                dragging = false;
                thresholdHaptic = false;
                lastPull = 0;
                // The scroller is looked up again on every touch, so content swapped or hidden
                // between gestures is picked up.
                activeTarget = findScroller(this);
                return false;
            case MotionEvent.ACTION_MOVE:
                float dy = e.getY() - startY;
                float dx = Math.abs(e.getX() - startX);
                // Intercepts only a downward move beyond the touch slop, with the child at its top
                // and the move mostly vertical (dy more than 0.8 times dx). From then on the
                // events come to onTouchEvent.
                if (dy > touchSlop && !canChildScrollUp(activeTarget) && Math.abs(dy) > dx * 0.8f) {
                    dragging = true;
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!isEnabled()) return false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // A drag can also start here, for touches that reached this view directly with no
                // child consuming them.
                if (!dragging && !refreshing && e.getY() - startY > touchSlop
                        && !canChildScrollUp(activeTarget)) dragging = true;
                if (dragging && !refreshing) {
                    float delta = Math.max(0, e.getY() - startY);
                    // The finger distance is damped to 58% and capped at maxPull. For example, a
                    // 120 dp drag gives 69.6 dp, past the 64 dp trigger, and any drag beyond about
                    // 159 dp stays at 92 dp.
                    lastPull = Math.min(maxPull, delta * 0.58f);
                    showPull(lastPull);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging && !refreshing) {
                    // Only a release refreshes; a cancelled drag just resets the indicator.
                    if (lastPull >= trigger && e.getActionMasked() == MotionEvent.ACTION_UP) startRefresh();
                    else resetIndicator();
                }
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    private void showPull(float pull) {
        // Progress is 1 at the trigger distance; Math.max guards against a zero trigger.
        float progress = pull / Math.max(1, trigger);
        if (indicator != null) indicator.setPull(progress);
        if (activeTarget != null) {
            float resistance = 1f - Math.min(1f, pull / Math.max(1, maxPull));
            activeTarget.animate().cancel();
            // The content shift eases out with the pull. With r = 1 - pull/maxPull it is (1 - r²)
            // × 26 dp, so half of maxPull gives 19.5 dp and a full pull gives 26 dp.
            activeTarget.setTranslationY((1f - resistance * resistance) * dp(26));
        }
        if (progress >= 1f && !thresholdHaptic) {
            thresholdHaptic = true;
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        } else if (progress < 0.85f) {
            thresholdHaptic = false;
        }
    }

    private void startRefresh() {
        refreshing = true;
        dragging = false;
        stopPending = false;
        refreshStartedAt = SystemClock.uptimeMillis();
        if (indicator != null) indicator.beginRefresh();
        if (activeTarget != null) {
            activeTarget.animate().cancel();
            activeTarget.animate().translationY(dp(16)).setDuration(260)
                    .setInterpolator(new DecelerateInterpolator()).start();
        }
        // The listener runs after the state is set, so it may call stopRefresh at once and still
        // get the minimum spin.
        if (listener != null) listener.onRefresh();
    }

    public void stopRefresh() {
        // Without a running refresh, this only resets the indicator and content.
        if (!refreshing) {
            resetIndicator();
            return;
        }
        long elapsed = SystemClock.uptimeMillis() - refreshStartedAt;
        // An early stop is deferred. For example, a stop 200 ms after the start posts stopTask for
        // the remaining 450 ms.
        if (elapsed < MIN_SPIN_MS) {
            if (!stopPending) {
                stopPending = true;
                postDelayed(stopTask, MIN_SPIN_MS - elapsed);
            }
            return;
        }
        stopNow();
    }

    private void stopNow() {
        refreshing = false;
        dragging = false;
        stopPending = false;
        lastPull = 0;
        resetIndicator();
    }

    private void resetIndicator() {
        if (indicator != null) indicator.finishRefresh();
        if (activeTarget != null) {
            activeTarget.animate().cancel();
            activeTarget.animate().translationY(0).setDuration(260)
                    .setInterpolator(new DecelerateInterpolator()).start();
        }
    }

    private int dp(int v) {
        // Converts dp to pixels with rounding; at density 2.75, 64 dp becomes 176 px.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }
}
