// A small stand-in replacement for SmartRefreshLayout's RefreshState (com.scwang.smartrefresh),
// written for this project. isOpening is true while a refresh or a load-more is running.
package com.scwang.smartrefresh.layout.constant;

public enum RefreshState {
    /**
     * The library's enum has more states, such as PullDownToRefresh.
     */
    None(false),
    Refreshing(true),
    Loading(true);

    public final boolean isOpening;

    RefreshState(boolean isOpening) {
        this.isOpening = isOpening;
    }
}
