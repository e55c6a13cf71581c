/*
 * Adds no behaviour to SwipeRefreshLayout; its two constructors let it be created in code or
 * inflated from layout XML.
 */
package com.elvibex.fbstalkers.views;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * Pull-to-refresh container of the lists; its OnRefreshListener is SwipeRefreshLayout's.
 */
public class PullToRefreshView extends SwipeRefreshLayout {

    public PullToRefreshView(Context context) {
        super(context);
    }

    public PullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
