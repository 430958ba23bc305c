// A small stand-in replacement for SmartRefreshLayout's RefreshHeader (com.scwang.smartrefresh),
// written for this project: the view shown at the top while refreshing.
package com.scwang.smartrefresh.layout.api;

import android.view.View;

public interface RefreshHeader {
    View getView();
}
