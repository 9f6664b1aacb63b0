/*
 * A ListView that sets its height to the sum of all item heights plus the dividers between them,
 * so every item is laid out at once rather than scrolled.
 */
package com.mivator.pan;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class NonScrollListView extends ListView {

    public NonScrollListView(Context context) {
        super(context);
    }

    public NonScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonScrollListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int totalHeight = getPaddingTop() + getPaddingBottom();
        if (getAdapter() != null) {
            int count = getAdapter().getCount();
            for (int i = 0; i < count; i++) {
                View itemView = getAdapter().getView(i, null, this);
                // Items may be narrower than the list's inner width but not wider, and any height
                // is allowed.
                itemView.measure(
                        MeasureSpec.makeMeasureSpec(Math.max(0, width - getPaddingLeft() - getPaddingRight()), MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                totalHeight += itemView.getMeasuredHeight();
                // Dividers sit only between items: 3 items of height 50 with a 2-pixel divider
                // give 150 + 4, plus padding.
                if (i < count - 1) totalHeight += getDividerHeight();
            }
        }
        int spec = MeasureSpec.makeMeasureSpec(Math.max(0, totalHeight), MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, spec);
    }
}
