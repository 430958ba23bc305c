package com.lorsator.gemstoneLishts_WiFi.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * ViewPager whose pages cannot be swiped. Instead it moves on by itself: while attached to a
 * window it shows the next page every {@link #PAGE_DELAY_MS} ms until the last page, and a tap
 * moves on at once. Each move is a normal setCurrentItem, so page-change listeners get
 * onPageSelected for every page, including the last.
 */
public class CanotSlidingViewpager extends ViewPager {

    /** Time each page stays before the next one is shown. */
    public static final long PAGE_DELAY_MS = 1500;

    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;

    private final Runnable mNextPage = new Runnable() {
        @Override
        public void run() {
            showNextPage();
        }
    };

    public CanotSlidingViewpager(Context context) {
        this(context, null);
    }

    public CanotSlidingViewpager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        scheduleNextPage();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleNextPage();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mNextPage);
        super.onDetachedFromWindow();
    }

    private void scheduleNextPage() {
        removeCallbacks(mNextPage);
        PagerAdapter adapter = getAdapter();
        if (isAttachedToWindow() && adapter != null && getCurrentItem() < adapter.getCount() - 1) {
            postDelayed(mNextPage, PAGE_DELAY_MS);
        }
    }

    private void showNextPage() {
        removeCallbacks(mNextPage);
        PagerAdapter adapter = getAdapter();
        if (adapter == null) {
            return;
        }
        int next = getCurrentItem() + 1;
        if (next < adapter.getCount()) {
            setCurrentItem(next, true);
            scheduleNextPage();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Touches never start a page drag; the pages' own views still get them.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.abs(ev.getX() - mDownX) <= mTouchSlop && Math.abs(ev.getY() - mDownY) <= mTouchSlop) {
                    performClick();
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * A tap shows the next page.
     */
    @Override
    public boolean performClick() {
        super.performClick();
        showNextPage();
        return true;
    }
}
