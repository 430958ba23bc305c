/*
 * Compares two timers by their index alone, so a sort puts the lowest index first.
 */
package com.lorsator.gemstoneLishts_WiFi.widget;

import com.lorsator.gemstoneLishts_WiFi.bean.Timing;

import java.util.Comparator;

/**
 * Orders timers by ascending index.
 */
public class TimingComparator implements Comparator<Timing> {

    @Override
    public int compare(Timing t1, Timing t2) {
        int i1 = t1.getIndex();
        int i2 = t2.getIndex();
        // Comparing instead of returning i1 - i2 avoids overflow when the indexes lie far apart.
        return i1 < i2 ? -1 : (i1 == i2 ? 0 : 1);
    }
}
