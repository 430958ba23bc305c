package com.lorsator.gemstoneLishts_WiFi.widget;

/**
 * Told when a {@link WheelView} starts and stops scrolling.
 */
public interface OnWheelScrollListener {

    /**
     * Called once per drag, when the drag first passes the touch slop.
     */
    void onScrollingStarted(WheelView wheel);

    /**
     * The wheel has come to rest; its getCurrentItem() is the selected item.
     */
    void onScrollingFinished(WheelView wheel);
}
