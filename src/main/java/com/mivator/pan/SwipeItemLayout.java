/*
 * Implements a list row whose content view slides left over an action view. onInterceptTouchEvent
 * decides on a move whether the gesture is a horizontal drag. Only then does onTouchEvent move the
 * content, clamped between minus the action width and 0, and snap it open or shut on release. Taps
 * and long presses are passed to listeners set by the owner. The two children must carry the ids
 * swipeAction and swipeContent when inflation finishes.
 */
package com.mivator.pan;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * 左滑删除的列表行：swipeContent 盖在 swipeAction（删除按钮）上面，左滑露出删除。
 * 行的点击/长按也由这里转给 FileAdapter。
 */
public class SwipeItemLayout extends FrameLayout {
    public interface OnDeleteClickListener { void onDelete(); }
    public interface OnContentClickListener { void onClick(); boolean onLongClick(); }

    private View action, content;
    private OnDeleteClickListener deleteListener;
    private OnContentClickListener contentListener;
    private boolean swipeEnabled = true, dragging;
    /**
     * The touch point at ACTION_DOWN and the content offset at that moment, so a drag on a row
     * that is already open continues from its current offset.
     */
    private float downX, downY, startTx;
    /**
     * The minimum movement in pixels before a move counts as a drag.
     */
    private final int slop;

    public SwipeItemLayout(Context c, AttributeSet a) {
        super(c, a);
        slop = ViewConfiguration.get(c).getScaledTouchSlop();
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        action = findViewById(R.id.swipeAction);
        content = findViewById(R.id.swipeContent);
        // Tapping the action slides the row shut first, then calls the delete listener.
        action.setOnClickListener(v -> { close(); if (deleteListener != null) deleteListener.onDelete(); });
        content.setOnClickListener(v -> {
            // 已展开时点内容只收起
            if (content.getTranslationX() != 0) { close(); return; }
            if (contentListener != null) contentListener.onClick();
        });
        // Returns false when no listener is set, so the long press is not consumed.
        content.setOnLongClickListener(v -> contentListener != null && contentListener.onLongClick());
    }

    public void setOnDeleteClickListener(OnDeleteClickListener l) { deleteListener = l; }
    public void setOnContentClickListener(OnContentClickListener l) { contentListener = l; }
    /**
     * Turning swipe off also snaps an open row shut at once.
     */
    public void setSwipeEnabled(boolean on) { swipeEnabled = on; if (!on) closeImmediate(); }
    /**
     * Cancels any running slide first, so the animation can't move the content after the reset.
     */
    public void closeImmediate() { content.animate().cancel(); content.setTranslationX(0); }
    private void close() { content.animate().translationX(0).setDuration(160).start(); }

    @Override public boolean onInterceptTouchEvent(MotionEvent e) {
        if (!swipeEnabled) return false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture clears dragging; until a horizontal move is seen, touches go to
                // the children, so taps still reach the content.
                downX = e.getX(); downY = e.getY(); startTx = content.getTranslationX(); dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = e.getX() - downX, dy = e.getY() - downY;
                // 横向滑动才接管，并阻止外层滚动容器抢事件
                if (Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy)) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
        }
        // Returning true takes the rest of the gesture from the children, and the later events go
        // to onTouchEvent.
        return dragging;
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (!swipeEnabled || !dragging) return super.onTouchEvent(e);
        int w = action.getWidth();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The offset is the start offset plus the finger movement, clamped to [-w, 0].
                // With w = 200 and a start of 0, a drag of 250 px left gives -200 and any drag
                // right gives 0.
                content.setTranslationX(Math.max(-w, Math.min(0, startTx + e.getX() - downX)));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // UP and CANCEL both end the drag. With w = 200, an offset of -120 settles at -200
                // and one of -80 settles at 0.
                dragging = false;
                // 过半即展开，否则收起
                content.animate().translationX(content.getTranslationX() < -w / 2f ? -w : 0).setDuration(160).start();
                return true;
        }
        return true;
    }
}
