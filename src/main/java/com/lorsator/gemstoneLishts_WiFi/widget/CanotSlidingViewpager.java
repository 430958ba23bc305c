package com.lorsator.gemstoneLishts_WiFi.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose pages cannot be swiped. Instead it moves on by itself: while attached to a
 * window it shows the next page every {@link #PAGE_DELAY_MS} ms until the last page. Each move is a
 * normal setCurrentItem, so page-change listeners get onPageSelected for every page.
 */
public class CanotSlidingViewpager extends ViewPager {

    /** Time each page stays before the next one is shown. */
    public static final long PAGE_DELAY_MS = 1500;

    private final Runnable mNextPage = new Runnable() {
        @Override
        public void run() {
            // Stops at the last page or when there is no adapter. The runnable is then not posted
            // again, so advancing ends.
            if (getAdapter() != null && getCurrentItem() + 1 < getAdapter().getCount()) {
                setCurrentItem(getCurrentItem() + 1, true);
                // Each step schedules the next one, giving one page per PAGE_DELAY_MS.
                postDelayed(this, PAGE_DELAY_MS);
            }
        }
    };

    public CanotSlidingViewpager(Context context) {
        this(context, null);
    }

    public CanotSlidingViewpager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each attach starts the timer again from the current page.
        postDelayed(mNextPage, PAGE_DELAY_MS);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removed before detaching, so a pending step never fires on a detached view.
        removeCallbacks(mNextPage);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Never intercepts, so children still get their touches, and the pager itself ignores
        // swipes.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }
}
