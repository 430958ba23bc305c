// A small stand-in replacement for SmartRefreshLayout's DefaultRefreshHeaderCreator (com.scwang.smartrefresh),
// written for this project: makes the header of every new SmartRefreshLayout.
package com.scwang.smartrefresh.layout.api;

import android.content.Context;

public interface DefaultRefreshHeaderCreator {
    RefreshHeader createRefreshHeader(Context context, RefreshLayout layout);
}
