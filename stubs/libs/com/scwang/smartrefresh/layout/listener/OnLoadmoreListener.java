/*
 * Stand-in for the SmartRefreshLayout 1.0 library, which no registry here serves: called when a
 * load-more starts.
 */
package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

public interface OnLoadmoreListener {

    void onLoadmore(RefreshLayout refreshlayout);
}
