/*
 * A SwipeMenuListView under its own name, with only the constructor Android calls when the view is
 * inflated from XML.
 */
package us.renlavex.tasker.customviews;

import android.content.Context;
import android.util.AttributeSet;

import com.baoyz.swipemenulistview.SwipeMenuListView;

/**
 * The list of the list screens: a swipe-menu list. No adapter has sections, so nothing is pinned.
 */
public class PinnedSectionListView extends SwipeMenuListView {

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
