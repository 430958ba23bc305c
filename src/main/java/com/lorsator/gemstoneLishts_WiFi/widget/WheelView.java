package com.lorsator.gemstoneLishts_WiFi.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.lorsator.gemstoneLishts_WiFi.adapter.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical selection wheel. It shows a window of rows from a {@link WheelViewAdapter} with the
 * current item in the middle row (marked by two lines) and empty rows beyond either end of the
 * list; the list does not wrap round.
 * <p>
 * Every row is (height - vertical padding) / visibleItems pixels high. Dragging vertically moves
 * the rows with the finger; each time the drag passes half a row the current item moves by one
 * (dragging up moves to later items). Releasing the finger snaps the current item into the middle
 * row. A tap without dragging reports the item under the finger to the clicking listeners.
 * <p>
 * How a scroll finish is notified: onScrollingStarted when a drag passes the touch slop, and
 * onScrollingFinished on the ACTION_UP or ACTION_CANCEL that ends that drag;
 * {@link #setCurrentItem(int)} notifies nobody.
 */
public class WheelView extends LinearLayout {

    private static final int DEFAULT_VISIBLE_ITEMS = 5;
    /** Row height used until the view is measured, and the minimum row height for wrap_content. */
    private static final int DEFAULT_ITEM_HEIGHT_DP = 40;

    private WheelViewAdapter mAdapter;
    private int mCurrentItem = 0;
    private int mVisibleItems = DEFAULT_VISIBLE_ITEMS;
    /**
     * Height of every row in pixels, recomputed on each onMeasure.
     */
    private int mItemHeight;
    /** Distance the rows are moved by the running drag, in pixels; positive is downwards. */
    private int mOffset = 0;

    /**
     * Listeners are called over a copy, so one may add another while being notified.
     */
    private final List<OnWheelScrollListener> mScrollingListeners = new ArrayList<OnWheelScrollListener>();
    private final List<OnWheelClickedListener> mClickingListeners = new ArrayList<OnWheelClickedListener>();

    private final int mTouchSlop;
    private float mDownY;
    private float mLastY;
    private boolean mScrolling;

    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Any data change rebuilds all rows and clamps the current item to the new count.
     */
    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuildItems();
        }

        @Override
        public void onInvalidated() {
            rebuildItems();
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;
        mItemHeight = Math.round(DEFAULT_ITEM_HEIGHT_DP * density);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mLinePaint.setColor(Color.LTGRAY);
        // Lines stay at least one pixel wide on low-density screens.
        mLinePaint.setStrokeWidth(Math.max(1f, density));
    }

    /**
     * Sets the adapter that supplies the rows and redraws the wheel around the current item.
     */
    public void setViewAdapter(WheelViewAdapter adapter) {
        if (mAdapter != null) {
            // The old adapter stops notifying this wheel.
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        rebuildItems();
    }

    /**
     * Sets how many rows are visible; the current item sits in row visibleItems / 2 (0-based).
     */
    public void setVisibleItems(int count) {
        // At least one row is always shown.
        mVisibleItems = Math.max(1, count);
        rebuildItems();
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    /**
     * Moves the wheel to the given item at once, without animation and without notifying any
     * listener. Out-of-range values are clamped to the adapter's items.
     */
    public void setCurrentItem(int index) {
        mCurrentItem = index;
        // Drops any part-row offset left by a running drag.
        mOffset = 0;
        rebuildItems();
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        if (listener != null) {
            mScrollingListeners.add(listener);
        }
    }

    public void addClickingListener(OnWheelClickedListener listener) {
        if (listener != null) {
            mClickingListeners.add(listener);
        }
    }

    private int getItemsCount() {
        return mAdapter == null ? 0 : mAdapter.getItemsCount();
    }

    /**
     * Recreates the row views: one spare row above and below the visible window, so that rows
     * moved by a drag never leave a gap.
     */
    private void rebuildItems() {
        // Example: 5 visible rows and current item 0 give first = -3, so children 0 to 2 are empty
        // rows and children 3 to 6 show items 0 to 3.
        removeAllViews();
        if (mAdapter == null) {
            // Without an adapter the current item is kept as set, to be clamped once rows exist.
            return;
        }
        int count = getItemsCount();
        // An empty adapter ends with mCurrentItem 0 after both checks.
        if (mCurrentItem >= count) {
            mCurrentItem = count - 1;
        }
        if (mCurrentItem < 0) {
            mCurrentItem = 0;
        }
        int first = mCurrentItem - mVisibleItems / 2 - 1;
        for (int i = 0; i < mVisibleItems + 2; i++) {
            int index = first + i;
            View view;
            if (index >= 0 && index < count) {
                // No view is reused; null is passed as convertView for every row.
                view = mAdapter.getItem(index, null, this);
            } else {
                view = mAdapter.getEmptyItem(null, this);
            }
            // A null row becomes a blank View so the rows stay aligned.
            if (view == null) {
                view = new View(getContext());
            }
            // addView throws for a view that already has a parent, so such a view is detached
            // first.
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            addView(view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, mItemHeight));
        }
        // Re-applies the drag offset, which the new rows would otherwise lose.
        scrollTo(0, -mOffset);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        int childWidthSpec = getChildMeasureSpec(widthMeasureSpec, horizontalPadding, LayoutParams.MATCH_PARENT);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int childCount = getChildCount();

        if (heightMode == MeasureSpec.EXACTLY) {
            // An exact height is split evenly: 250px, no padding and 5 rows give 50px rows; any
            // remainder stays unused.
            mItemHeight = Math.max(1, (heightSize - verticalPadding) / mVisibleItems);
        } else {
            // wrap_content: the tallest row, but not less than the default row height.
            int tallest = Math.round(DEFAULT_ITEM_HEIGHT_DP * getResources().getDisplayMetrics().density);
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                child.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                tallest = Math.max(tallest, child.getMeasuredHeight());
            }
            mItemHeight = tallest;
            // AT_MOST caps a row so that all visible rows fit the offered height.
            if (heightMode == MeasureSpec.AT_MOST) {
                mItemHeight = Math.max(1, Math.min(mItemHeight, (heightSize - verticalPadding) / mVisibleItems));
            }
        }

        int widest = 0;
        int childHeightSpec = MeasureSpec.makeMeasureSpec(mItemHeight, MeasureSpec.EXACTLY);
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            // The params get the computed height so later passes agree with it.
            child.getLayoutParams().height = mItemHeight;
            child.measure(childWidthSpec, childHeightSpec);
            widest = Math.max(widest, child.getMeasuredWidth());
        }
        int width = resolveSize(widest + horizontalPadding, widthMeasureSpec);
        int height = resolveSize(mItemHeight * mVisibleItems + verticalPadding, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int width = Math.max(0, r - l - getPaddingLeft() - getPaddingRight());
        // Child 0 is the spare row above the window.
        int top = getPaddingTop() - mItemHeight;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Rows whose size changed after onMeasure, for example once the final width is known,
            // are measured again.
            if (child.getMeasuredWidth() != width || child.getMeasuredHeight() != mItemHeight) {
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(mItemHeight, MeasureSpec.EXACTLY));
            }
            child.layout(left, top, left + width, top + mItemHeight);
            top += mItemHeight;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The canvas follows the drag scroll, so the scroll is added back to keep the lines still.
        float top = getScrollY() + getPaddingTop() + (mVisibleItems / 2) * mItemHeight;
        float bottom = top + mItemHeight;
        float left = getScrollX() + getPaddingLeft();
        float right = getScrollX() + getWidth() - getPaddingRight();
        canvas.drawLine(left, top, right, top, mLinePaint);
        canvas.drawLine(left, bottom, right, bottom, mLinePaint);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The rows are only pictures; the wheel handles every touch itself.
        return isEnabled() && getItemsCount() > 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled or empty wheel leaves the touch to its parent.
        if (!isEnabled() || getItemsCount() == 0) {
            return false;
        }
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = y;
                mLastY = y;
                mScrolling = false;
                ViewParent parent = getParent();
                if (parent != null) {
                    // Every later move belongs to the wheel, even inside a scrolling parent.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mScrolling && Math.abs(y - mDownY) > mTouchSlop) {
                    // mLastY stays at the down position, so the whole drag distance counts.
                    mScrolling = true;
                    for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(mScrollingListeners)) {
                        listener.onScrollingStarted(this);
                    }
                }
                if (mScrolling) {
                    // Moving down (y growing) gives a positive offset and moves to earlier items.
                    scrollRows(Math.round(y - mLastY));
                    mLastY = y;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mScrolling) {
                    scrollRows(Math.round(y - mLastY));
                    finishScrolling();
                } else if (Math.abs(y - mDownY) <= mTouchSlop) {
                    performClick();
                    notifyItemClicked(y);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mScrolling) {
                    // A cancelled drag keeps the item reached so far and snaps to it.
                    finishScrolling();
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Moves the rows by dy pixels and changes the current item each time the rows have moved more
     * than half a row from the middle; the rows stop half a row past either end of the list.
     */
    private void scrollRows(int dy) {
        // Example with 40px rows: half is 20, and an offset of -25 becomes the next item with
        // offset 15.
        int count = getItemsCount();
        int half = mItemHeight / 2;
        int oldItem = mCurrentItem;
        mOffset += dy;
        while (mOffset > half && mCurrentItem > 0) {
            mCurrentItem--;
            mOffset -= mItemHeight;
        }
        while (mOffset < -half && mCurrentItem < count - 1) {
            mCurrentItem++;
            mOffset += mItemHeight;
        }
        // At the first or last item the offset is held to half a row, so the end rows never pass
        // the middle by more.
        if (mCurrentItem == 0 && mOffset > half) {
            mOffset = half;
        }
        if (mCurrentItem == count - 1 && mOffset < -half) {
            mOffset = -half;
        }
        // A changed item needs new rows, and rebuildItems applies the remaining offset.
        if (mCurrentItem != oldItem) {
            rebuildItems();
        } else {
            scrollTo(0, -mOffset);
        }
    }

    private void finishScrolling() {
        mScrolling = false;
        // Snapping only drops the offset, since the current item already is the one nearest the
        // middle.
        mOffset = 0;
        scrollTo(0, 0);
        for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(mScrollingListeners)) {
            listener.onScrollingFinished(this);
        }
    }

    private void notifyItemClicked(float y) {
        // Example: y 130 with 40px rows and no padding gives row 3, which is the current item + 1
        // when five rows show. A touch in the padding gives a row outside the window and is
        // dropped.
        int row = (int) Math.floor((y - getPaddingTop()) / mItemHeight);
        if (row < 0 || row >= mVisibleItems) {
            return;
        }
        int index = mCurrentItem - mVisibleItems / 2 + row;
        // Taps on the empty rows beyond either end report nothing.
        if (index < 0 || index >= getItemsCount()) {
            return;
        }
        for (OnWheelClickedListener listener : new ArrayList<OnWheelClickedListener>(mClickingListeners)) {
            listener.onItemClicked(this, index);
        }
    }
}
