package com.lorsator.gemstoneLishts_WiFi.widget;

/**
 * Told when an item of a {@link WheelView} is tapped.
 */
public interface OnWheelClickedListener {

    /**
     * @param itemIndex index of the tapped item in the wheel's adapter
     */
    void onItemClicked(WheelView wheel, int itemIndex);
}
