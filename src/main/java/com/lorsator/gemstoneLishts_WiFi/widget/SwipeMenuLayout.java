package com.lorsator.gemstoneLishts_WiFi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * List row with a menu hidden behind its right edge. The first child is the row content and fills
 * the row; the other children (for example a delete button) are the menu, laid out side by side to
 * the right of the content, as high as the content.
 * <p>
 * Dragging the row to the left reveals the menu. On release the menu snaps open when more than
 * half of it is showing and closed otherwise. While it is open, a tap on the content or a drag to
 * the right closes it, and it also closes after a tap on a menu item (the item's click still
 * happens). {@link #setSwipeEnable(boolean)} with false closes the menu and ignores drags.
 */
public class SwipeMenuLayout extends ViewGroup {

    private final int mTouchSlop;
    private boolean mSwipeEnable = true;
    private int mMenuWidth;

    private float mDownX;
    private float mDownY;
    private float mLastX;
    private boolean mDragging;
    private boolean mOpenAtDown;

    public SwipeMenuLayout(Context context) {
        this(context, null);
    }

    public SwipeMenuLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeMenuLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * false closes the menu and stops drags from opening it; true (the default) allows swiping.
     */
    public void setSwipeEnable(boolean swipeEnable) {
        mSwipeEnable = swipeEnable;
        if (!swipeEnable) {
            close();
        }
    }

    /**
     * Any visible part of the menu counts as open; only scroll 0 is closed.
     */
    private boolean isOpen() {
        return getScrollX() > 0;
    }

    private void open() {
        scrollTo(mMenuWidth, 0);
    }

    private void close() {
        scrollTo(0, 0);
    }

    /**
     * The content sets the row height. Each menu child is forced to that height, and their widths
     * add up to mMenuWidth, the largest scroll. Example: two 80px buttons without margins give
     * mMenuWidth 160.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        int width = 0;
        int height = 0;
        int childCount = getChildCount();
        if (childCount > 0) {
            View content = getChildAt(0);
            MarginLayoutParams lp = (MarginLayoutParams) content.getLayoutParams();
            measureChildWithMargins(content, widthMeasureSpec, 0, heightMeasureSpec, 0);
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            // With no width limit the row is exactly as wide as its content plus margins and
            // padding.
            if (widthMode == MeasureSpec.UNSPECIFIED) {
                width = content.getMeasuredWidth() + lp.leftMargin + lp.rightMargin + horizontalPadding;
            } else {
                // A list row takes all the width it is offered, and match_parent content fills it.
                width = MeasureSpec.getSize(widthMeasureSpec);
                if (lp.width == LayoutParams.MATCH_PARENT) {
                    int contentWidth = Math.max(0, width - horizontalPadding - lp.leftMargin - lp.rightMargin);
                    // match_parent content is measured again at the exact width left after padding
                    // and margins.
                    content.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                            getChildMeasureSpec(heightMeasureSpec, verticalPadding + lp.topMargin + lp.bottomMargin, lp.height));
                }
            }
            height = content.getMeasuredHeight() + lp.topMargin + lp.bottomMargin + verticalPadding;
        }
        height = resolveSize(height, heightMeasureSpec);

        mMenuWidth = 0;
        for (int i = 1; i < childCount; i++) {
            View menu = getChildAt(i);
            if (menu.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) menu.getLayoutParams();
            // Menu children take the content height less their own margins, never below 0.
            int menuHeight = Math.max(0, height - verticalPadding - lp.topMargin - lp.bottomMargin);
            // Fixed widths are used as given; match_parent and wrap_content both measure at
            // natural width.
            int widthSpec = lp.width >= 0
                    ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            menu.measure(widthSpec, MeasureSpec.makeMeasureSpec(menuHeight, MeasureSpec.EXACTLY));
            mMenuWidth += menu.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
        }
        setMeasuredDimension(width, height);
        // A menu that got narrower pulls an open row back, so no blank space shows past its end.
        if (getScrollX() > mMenuWidth) {
            scrollTo(mMenuWidth, 0);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount = getChildCount();
        if (childCount == 0) {
            return;
        }
        View content = getChildAt(0);
        MarginLayoutParams contentLp = (MarginLayoutParams) content.getLayoutParams();
        int left = getPaddingLeft() + contentLp.leftMargin;
        int top = getPaddingTop() + contentLp.topMargin;
        content.layout(left, top, left + content.getMeasuredWidth(), top + content.getMeasuredHeight());

        // The menu starts at the right edge of the row.
        int x = r - l - getPaddingRight();
        for (int i = 1; i < childCount; i++) {
            View menu = getChildAt(i);
            if (menu.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) menu.getLayoutParams();
            // Menu children sit one after another beyond the right edge and show only through
            // scrolling.
            x += lp.leftMargin;
            int menuTop = getPaddingTop() + lp.topMargin;
            menu.layout(x, menuTop, x + menu.getMeasuredWidth(), menuTop + menu.getMeasuredHeight());
            x += menu.getMeasuredWidth() + lp.rightMargin;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // Gesture state is taken here, before any child sees the down, because the later handlers
        // do not all run for every gesture.
        if (action == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
            mLastX = mDownX;
            mDragging = false;
            mOpenAtDown = isOpen();
        }
        boolean handled = super.dispatchTouchEvent(ev);
        // ev.getX() ignores the scroll, so x >= width - scrollX is where the menu shows. Example:
        // width 400 and scroll 160 put the menu at x 240 to 400.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                && mOpenAtDown && !mDragging && ev.getX() >= getWidth() - getScrollX()) {
            // A tap on a menu item closes the menu; the item's own click is posted and still runs.
            close();
        }
        return handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // While open, a touch on the visible part of the content belongs to the menu
                // handling (it closes the menu), not to the content.
                return isOpen() && ev.getX() < getWidth() - getScrollX();
            case MotionEvent.ACTION_MOVE:
                // Once this returns true the children get ACTION_CANCEL and the rest of the
                // gesture comes to onTouchEvent.
                return startDragIfSwiping(ev);
            default:
                // Without a drag this is false, so taps still reach the children.
                return mDragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Claims the down so moves come here when no child took it; with swiping off only
                // an open row does, so it can be closed.
                return mSwipeEnable || isOpen();
            case MotionEvent.ACTION_MOVE:
                startDragIfSwiping(ev);
                // Each move shifts the row by the distance since the previous event.
                if (mDragging) {
                    dragBy(ev.getX() - mLastX);
                    mLastX = ev.getX();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    // The last step counts before deciding where to snap.
                    dragBy(ev.getX() - mLastX);
                    mDragging = false;
                    // Snaps open past half the menu: with mMenuWidth 160, scroll 81 opens and
                    // scroll 80 closes.
                    if (getScrollX() * 2 > mMenuWidth) {
                        open();
                    } else {
                        close();
                    }
                } else if (mOpenAtDown) {
                    close();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag still snaps, so the row never stays half open.
                if (mDragging) {
                    mDragging = false;
                    if (getScrollX() * 2 > mMenuWidth) {
                        open();
                    } else {
                        close();
                    }
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * Starts a drag once the finger has moved sideways past the touch slop, and more sideways than
     * up or down; mLastX stays at the down position so the whole distance moves the row.
     */
    private boolean startDragIfSwiping(MotionEvent ev) {
        if (mDragging) {
            return true;
        }
        // Without menu children there is nothing to reveal, so the row never drags.
        if (!mSwipeEnable || mMenuWidth <= 0) {
            return false;
        }
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
            mDragging = true;
            // Keeps the list from scrolling or stealing the gesture while the row moves sideways.
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
        return mDragging;
    }

    private void dragBy(float dx) {
        // A finger moving left (dx negative) raises scrollX; the result is kept within 0 to
        // mMenuWidth.
        int x = Math.round(getScrollX() - dx);
        scrollTo(Math.max(0, Math.min(mMenuWidth, x)), 0);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Rows that a list detaches and reuses come back closed.
        close();
        super.onDetachedFromWindow();
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Children without their own params fill the width and wrap their height.
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams
                ? new MarginLayoutParams((MarginLayoutParams) p)
                : new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        // onMeasure and onLayout cast every child's params to MarginLayoutParams, so only those
        // are accepted.
        return p instanceof MarginLayoutParams;
    }
}
