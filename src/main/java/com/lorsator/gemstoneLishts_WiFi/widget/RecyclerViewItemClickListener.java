package com.lorsator.gemstoneLishts_WiFi.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Item tap and long-press detection for a RecyclerView, added with addOnItemTouchListener. A
 * single tap on a row reports onItemClick and a long press reports onItemLongClick, both with the
 * row view and its adapter position. Touches are only observed, never consumed, so the rows and
 * the scrolling keep working.
 */
public class RecyclerViewItemClickListener implements RecyclerView.OnItemTouchListener {

    /**
     * Both callbacks get the row view and its adapter position, never NO_POSITION.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    private final OnItemClickListener mListener;
    private final GestureDetector mGestureDetector;
    /** The RecyclerView whose touch is being watched; set on every intercepted event. */
    private RecyclerView mRecyclerView;

    /**
     * listener may be null; taps and long presses are then detected but reported to no one.
     */
    public RecyclerViewItemClickListener(Context context, OnItemClickListener listener) {
        mListener = listener;
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                View child = findChild(e);
                if (child != null && mListener != null) {
                    int position = mRecyclerView.getChildAdapterPosition(child);
                    // A row being removed or not yet bound has NO_POSITION and is skipped.
                    if (position != RecyclerView.NO_POSITION) {
                        mListener.onItemClick(child, position);
                    }
                }
                // The result is not used, since onInterceptTouchEvent ignores what the detector
                // returns.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = findChild(e);
                if (child != null && mListener != null) {
                    int position = mRecyclerView.getChildAdapterPosition(child);
                    if (position != RecyclerView.NO_POSITION) {
                        mListener.onItemLongClick(child, position);
                    }
                }
            }
        });
    }

    private View findChild(MotionEvent e) {
        // Before the first intercepted event no RecyclerView is known, so no row is found.
        if (mRecyclerView == null) {
            return null;
        }
        return mRecyclerView.findChildViewUnder(e.getX(), e.getY());
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Kept because the gesture callbacks receive only the MotionEvent and need the list to
        // find the row.
        mRecyclerView = rv;
        mGestureDetector.onTouchEvent(e);
        // false leaves the touch to the rows and to scrolling, so onTouchEvent below is never
        // called.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
