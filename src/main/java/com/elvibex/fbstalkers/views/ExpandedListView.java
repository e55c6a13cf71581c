package com.elvibex.fbstalkers.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * Resizes its own layout height to fit every row whenever the item count changes.
 */
public class ExpandedListView extends ListView {
    private ViewGroup.LayoutParams params;
    private int old_count = 0;

    public ExpandedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    } @Override
    protected void onDraw(Canvas canvas)
    {
        // Recomputes only when the count changes, so setLayoutParams does not request a new layout
        // on every draw. A new count waits until a row has been laid out to be measured.
        if (getCount() != old_count && (getCount() == 0 || getChildCount() > 0))
        {
            old_count = getCount();
            params = getLayoutParams();
            // Assumes every row is as tall as the first one, so 5 rows of 120 px give 600 px. With
            // no items the height becomes 0.
            params.height = getCount() * (old_count>0 ? getChildAt(0).getHeight() : 0);
            setLayoutParams(params);
        }
        super.onDraw(canvas);
    }

}
