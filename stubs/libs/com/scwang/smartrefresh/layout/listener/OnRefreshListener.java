/*
 * Stand-in for the SmartRefreshLayout 1.0 library, which no registry here serves: called when a
 * refresh starts.
 */
package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

public interface OnRefreshListener {

    void onRefresh(RefreshLayout refreshlayout);
}
