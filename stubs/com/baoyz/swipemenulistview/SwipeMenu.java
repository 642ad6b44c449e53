// Stand-in for com.baoyz.swipemenulistview.SwipeMenu (SwipeMenuListView library).
package com.baoyz.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

public class SwipeMenu {

    /**
     * The library's SwipeMenu is built from a Context and hands out its items through
     * getMenuItems; this stub has neither.
     */
    final List<SwipeMenuItem> items = new ArrayList<>();
    private int viewType;

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }
}
