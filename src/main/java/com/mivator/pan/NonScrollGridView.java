/*
 * A GridView that measures itself tall enough to show every row, so its content never needs to
 * scroll inside it. Each child is measured at the column width, and each row takes the height of
 * its tallest child.
 */
package com.mivator.pan;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class NonScrollGridView extends GridView {
    public NonScrollGridView(Context context) { super(context); }
    public NonScrollGridView(Context context, AttributeSet attrs) { super(context, attrs); }
    public NonScrollGridView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int columns = Math.max(1, getNumColumns());
        int hSpacing = getHorizontalSpacing();
        int vSpacing = getVerticalSpacing();
        // Column width after padding and gaps: width 1000, padding 20+20, 3 columns and hSpacing
        // 10 give (1000-40-20)/3 = 313.
        int itemWidth = (width - horizontalPadding - hSpacing * (columns - 1)) / columns;
        itemWidth = Math.max(1, itemWidth);

        int totalHeight = getPaddingTop() + getPaddingBottom();
        // With no adapter or no items, the height falls back to the padding plus whatever height
        // the parent offered.
        if (getAdapter() == null || getAdapter().getCount() <= 0) totalHeight += MeasureSpec.getSize(heightMeasureSpec);
        else {
            int count = getAdapter().getCount();
            // Ceiling division: 7 items in 3 columns give 3 rows.
            int rows = (count + columns - 1) / columns;
            for (int row = 0; row < rows; row++) {
                int rowHeight = 0;
                for (int col = 0; col < columns; col++) {
                    int pos = row * columns + col;
                    if (pos >= count) break;
                    // Passing null makes the adapter build a new view for every item on every
                    // measure pass.
                    View child = getAdapter().getView(pos, null, this);
                    child.measure(MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
                }
                totalHeight += rowHeight;
                if (row < rows - 1) totalHeight += vSpacing;
            }
        }
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Math.max(0, totalHeight), MeasureSpec.EXACTLY));
    }
}
