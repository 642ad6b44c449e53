// Stand-in for com.baoyz.swipemenulistview.SwipeMenuListView (SwipeMenuListView library):
// a ListView whose rows reveal their SwipeMenu on a swipe; a tap on a menu item calls the listener.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

public class SwipeMenuListView extends ListView {

    public static final int DIRECTION_LEFT = 1;

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private int direction = DIRECTION_LEFT;
    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener onMenuItemClickListener;
    private float downX, downY;
    private int downPosition = INVALID_POSITION;
    private int openPosition = INVALID_POSITION;

    public SwipeMenuListView(Context context) {
        super(context);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** DIRECTION_LEFT: a swipe to the left opens the menu, one to the right closes it. */
    public void setSwipeDirection(int direction) {
        this.direction = direction;
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.onMenuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        openPosition = INVALID_POSITION;
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    /**
     * The menu appears or disappears at once when a mostly sideways swipe ends, and the row does
     * not follow the finger; the library's SwipeMenuLayout slides the row and its menu while the
     * finger drags.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            downPosition = pointToPosition((int) downX, (int) downY);
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP && downPosition != INVALID_POSITION) {
            float dx = (ev.getX() - downX) * direction;
            if (Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                    && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                showMenu(dx < 0 ? downPosition : INVALID_POSITION);
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
                return true;
            }
        }
        return super.onTouchEvent(ev);
    }

    private void showMenu(int position) {
        openPosition = position;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof Row) {
                ((Row) child).menuView.setVisibility(getFirstVisiblePosition() + i == position ? VISIBLE : GONE);
            }
        }
    }

    private void onMenuItemClick(int position, SwipeMenu menu, int index) {
        boolean keepOpen = onMenuItemClickListener != null && onMenuItemClickListener.onMenuItemClick(position, menu, index);
        if (!keepOpen) {
            showMenu(INVALID_POSITION);
        }
    }

    /** A row: the adapter's view with the menu's items over its end. */
    private class Row extends FrameLayout {
        final LinearLayout menuView;
        View content;

        Row(Context context) {
            super(context);
            menuView = new LinearLayout(context);
        }

        void bind(View newContent, final SwipeMenu menu, final int position) {
            if (content != newContent) {
                removeAllViews();
                if (newContent.getParent() instanceof ViewGroup) {
                    ((ViewGroup) newContent.getParent()).removeView(newContent);
                }
                content = newContent;
                addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                addView(menuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END));
            }
            menuView.removeAllViews();
            for (int i = 0; i < menu.items.size(); i++) {
                SwipeMenuItem item = menu.items.get(i);
                // Each item shows only its background and icon; the library's SwipeMenuItem can
                // also carry a title drawn as text, which this stub has no setter for.
                ImageView itemView = new ImageView(getContext());
                itemView.setScaleType(ImageView.ScaleType.CENTER);
                if (item.background != 0) itemView.setBackgroundResource(item.background);
                if (item.icon != 0) itemView.setImageResource(item.icon);
                final int index = i;
                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onMenuItemClick(position, menu, index);
                    }
                });
                menuView.addView(itemView, new LinearLayout.LayoutParams(item.width, LinearLayout.LayoutParams.MATCH_PARENT));
            }
            menuView.setVisibility(position == openPosition ? VISIBLE : GONE);
        }
    }

    /** Hands everything to the given adapter and wraps rows that have a menu. */
    private class MenuAdapter implements WrapperListAdapter {
        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SwipeMenu menu = new SwipeMenu();
            menu.setViewType(adapter.getItemViewType(position));
            if (menuCreator != null) {
                menuCreator.create(menu);
            }
            View content = adapter.getView(position, convertView instanceof Row ? ((Row) convertView).content : convertView, parent);
            if (menu.items.isEmpty()) {
                if (content.getParent() instanceof Row) {
                    Row oldRow = (Row) content.getParent();
                    oldRow.removeView(content);
                    oldRow.content = null;
                }
                return content;
            }
            Row row = convertView instanceof Row ? (Row) convertView : new Row(getContext());
            row.bind(content, menu, position);
            return row;
        }

        @Override public ListAdapter getWrappedAdapter() { return adapter; }
        @Override public boolean areAllItemsEnabled() { return adapter.areAllItemsEnabled(); }
        @Override public boolean isEnabled(int position) { return adapter.isEnabled(position); }
        @Override public void registerDataSetObserver(DataSetObserver observer) { adapter.registerDataSetObserver(observer); }
        @Override public void unregisterDataSetObserver(DataSetObserver observer) { adapter.unregisterDataSetObserver(observer); }
        @Override public int getCount() { return adapter.getCount(); }
        @Override public Object getItem(int position) { return adapter.getItem(position); }
        @Override public long getItemId(int position) { return adapter.getItemId(position); }
        @Override public boolean hasStableIds() { return adapter.hasStableIds(); }
        @Override public int getItemViewType(int position) { return adapter.getItemViewType(position); }
        @Override public int getViewTypeCount() { return adapter.getViewTypeCount(); }
        @Override public boolean isEmpty() { return adapter.isEmpty(); }
    }
}
