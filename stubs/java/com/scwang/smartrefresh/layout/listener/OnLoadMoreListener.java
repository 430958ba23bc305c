// A small stand-in replacement for SmartRefreshLayout's OnLoadMoreListener (com.scwang.smartrefresh),
// written for this project.
package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

public interface OnLoadMoreListener {
    void onLoadMore(RefreshLayout refreshLayout);
}
