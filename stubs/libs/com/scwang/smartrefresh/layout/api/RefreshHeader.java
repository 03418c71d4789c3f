/*
 * Stand-in for the SmartRefreshLayout 1.0 library, which no registry here serves: the view shown
 * at the top while refreshing.
 */
package com.scwang.smartrefresh.layout.api;

import android.view.View;

public interface RefreshHeader {

    View getView();
}
