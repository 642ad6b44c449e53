// Stand-in for com.baoyz.swipemenulistview.SwipeMenuCreator (SwipeMenuListView library).
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {

    /** Called for each row with the row's view type already set on the menu. */
    void create(SwipeMenu menu);
}
