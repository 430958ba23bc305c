package com.lorsator.gemstoneLishts_WiFi.widget;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Even spacing for a grid RecyclerView with a fixed number of columns. Every gap between two
 * cells is spacing pixels wide; with includeEdge the outer border of the grid gets the same
 * spacing, otherwise the outer border gets none.
 */
public class GridLayoutItemDecoration extends RecyclerView.ItemDecoration {

    private final int mSpanCount;
    private final int mSpacing;
    private final boolean mIncludeEdge;

    public GridLayoutItemDecoration(int spanCount, int spacing, boolean includeEdge) {
        // At least one column, so the modulo below never divides by zero.
        mSpanCount = Math.max(1, spanCount);
        mSpacing = spacing;
        mIncludeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // A view that has no adapter position gets no offsets.
        if (position == RecyclerView.NO_POSITION) {
            outRect.set(0, 0, 0, 0);
            return;
        }
        int column = position % mSpanCount;
        // The horizontal spacing of a row is shared out so that every cell loses the same width:
        // a row of n cells has n+1 gaps with edges (n-1 without), split between the cells.
        if (mIncludeEdge) {
            // Example with 3 columns and spacing 12: the left/right pairs are 12/4, 8/8 and 4/12.
            // Each cell loses 16, and each inner gap is 4 + 8 = 12.
            outRect.left = mSpacing - column * mSpacing / mSpanCount;
            outRect.right = (column + 1) * mSpacing / mSpanCount;
            // Only the first row gets top spacing; each row's bottom supplies the gap below it.
            outRect.top = position < mSpanCount ? mSpacing : 0;
            outRect.bottom = mSpacing;
        } else {
            // With the same numbers and no edges, the pairs are 0/8, 4/4 and 8/0. Each cell loses
            // 8, and each inner gap is 8 + 4 = 12.
            outRect.left = column * mSpacing / mSpanCount;
            outRect.right = mSpacing - (column + 1) * mSpacing / mSpanCount;
            // Rows after the first take the gap above them, so there is no spacing at the top or
            // bottom edge.
            outRect.top = position < mSpanCount ? 0 : mSpacing;
            outRect.bottom = 0;
        }
    }
}
