// A small stand-in replacement for SmartRefreshLayout (com.scwang.smartrefresh), written for this project.
// A FrameLayout around one content view: a downward drag on it (while the content is at its top)
// starts a refresh and calls the OnRefreshListener; finishRefresh ends it. An upward drag at the
// content's bottom does the same for load-more when it is enabled. The header made by the default
// creator is shown over the top of the content while refreshing.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.scwang.smartrefresh.layout.api.DefaultRefreshHeaderCreator;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {
    private static DefaultRefreshHeaderCreator sHeaderCreator;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int touchSlop;
    private final int pullThreshold;
    private View content;
    private View header;
    private RefreshState state = RefreshState.None;
    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private boolean disableContentWhenRefresh;
    private boolean enableLoadMore = true;
    private float downY;
    private boolean dragging;

    private final Runnable endRefresh = new Runnable() {
        @Override
        public void run() {
            if (state == RefreshState.Refreshing) setState(RefreshState.None);
        }
    };
    private final Runnable endLoadMore = new Runnable() {
        @Override
        public void run() {
            if (state == RefreshState.Loading) setState(RefreshState.None);
        }
    };

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // a pull of about 48dp (at least the touch slop) starts a refresh
        pullThreshold = Math.max(touchSlop, (int) (48 * context.getResources().getDisplayMetrics().density));
    }

    public static void setDefaultRefreshHeaderCreator(DefaultRefreshHeaderCreator creator) {
        sHeaderCreator = creator;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 0) content = getChildAt(0);
        RefreshHeader h = sHeaderCreator != null ? sHeaderCreator.createRefreshHeader(getContext(), this) : null;
        header = h != null ? h.getView() : new ClassicsHeader(getContext());
        if (header != null && header.getParent() == null) {
            header.setVisibility(GONE);
            addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
        }
    }

    private boolean canPullDown() {
        return isEnabled() && state == RefreshState.None && refreshListener != null
                && (content == null || !content.canScrollVertically(-1));
    }

    private boolean canPullUp() {
        return isEnabled() && enableLoadMore && state == RefreshState.None && loadMoreListener != null
                && (content == null || !content.canScrollVertically(1));
    }

    /** Starts a refresh or load-more once the drag from downY to y passes the threshold; once per drag. */
    private void checkPull(float y) {
        float dy = y - downY;
        // Unlike SmartRefreshLayout, which starts a refresh when the finger is released past the
        // header's height and moves the content down with the header during the drag, this stub
        // starts the refresh or load-more in the middle of the move, as soon as the drag passes
        // pullThreshold. The content does not move.
        if (dy > pullThreshold && canPullDown()) {
            dragging = false;
            setState(RefreshState.Refreshing);
            refreshListener.onRefresh(this);
        } else if (-dy > pullThreshold && canPullUp()) {
            dragging = false;
            setState(RefreshState.Loading);
            loadMoreListener.onLoadMore(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (state != RefreshState.None && disableContentWhenRefresh) return true;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                if ((dy > touchSlop && canPullDown()) || (-dy > touchSlop && canPullUp())) {
                    dragging = true;
                    checkPull(ev.getY());
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (state != RefreshState.None && disableContentWhenRefresh) return true;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = true;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) checkPull(ev.getY());
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean was = dragging;
                dragging = false;
                return was;
            default:
                return super.onTouchEvent(ev);
        }
    }

    private void setState(RefreshState newState) {
        state = newState;
        // Only the header is shown or hidden, and only in the Refreshing state. A load-more shows
        // no view at all here, while the library shows a footer at the bottom during loading.
        if (header != null) header.setVisibility(newState == RefreshState.Refreshing ? VISIBLE : GONE);
    }

    @Override
    public RefreshLayout setDisableContentWhenRefresh(boolean disable) {
        disableContentWhenRefresh = disable;
        return this;
    }

    @Override
    public RefreshLayout setEnableLoadMore(boolean enabled) {
        enableLoadMore = enabled;
        return this;
    }

    @Override
    public RefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
        return this;
    }

    @Override
    public RefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
        return this;
    }

    @Override
    public RefreshLayout finishRefresh() {
        return finishRefresh(0);
    }

    /** Ends a running refresh after the given milliseconds (at once for 0, if on the main thread). */
    @Override
    public RefreshLayout finishRefresh(int delayed) {
        finish(endRefresh, delayed);
        return this;
    }

    @Override
    public RefreshLayout finishLoadMore(int delayed) {
        finish(endLoadMore, delayed);
        return this;
    }

    private void finish(Runnable end, int delayed) {
        handler.removeCallbacks(end);
        if (delayed <= 0 && Looper.myLooper() == Looper.getMainLooper()) end.run();
        else handler.postDelayed(end, Math.max(0, delayed));
    }

    @Override
    public RefreshState getState() {
        return state;
    }
}
