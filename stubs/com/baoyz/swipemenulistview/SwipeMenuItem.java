// Stand-in for com.baoyz.swipemenulistview.SwipeMenuItem (SwipeMenuListView library).
package com.baoyz.swipemenulistview;

import android.content.Context;

public class SwipeMenuItem {

    final Context context;
    int background;
    int width;
    int icon;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    /** A colour or drawable resource id. */
    public void setBackground(int resourceId) {
        background = resourceId;
    }

    /** Width in pixels. */
    public void setWidth(int width) {
        this.width = width;
    }

    public void setIcon(int resourceId) {
        icon = resourceId;
    }
}
