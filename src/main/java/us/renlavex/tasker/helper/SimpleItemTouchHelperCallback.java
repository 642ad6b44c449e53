/*
 * Lets a RecyclerView reorder its rows by long-press dragging up and down, and reports the drag to
 * an ItemTouchHelperAdapter. onMove passes each step to the adapter at once and records where the
 * drag began and where it is now. clearView runs when the row is let go: it tells the row view it
 * is cleared, sends one onDrop with the two recorded positions and resets them for the next drag.
 */
package us.renlavex.tasker.helper;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Long-press drag up and down, no swipe. Moves go to the adapter as they happen; when the row is
 * released the adapter gets one onDrop with the start and end positions of the drag.
 */
public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private final ItemTouchHelperAdapter mAdapter;
    /**
     * -1 means no drag is under way; only the first onMove of a drag sets it, so it keeps the
     * row's position from before any move.
     */
    private int mDragStart = -1;
    private int mDragEnd = -1;

    public SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Drag flags are up and down; swipe flags are 0.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Example: a row dragged from 2 to 4 passes onMove(2,3) then onMove(3,4), which leaves
        // start 2 and end 4, so the drop is onDrop(2,4).
        if (mDragStart == -1) {
            mDragStart = source.getAdapterPosition();
        }
        mDragEnd = target.getAdapterPosition();
        mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof ItemTouchHelperViewHolder) {
            ((ItemTouchHelperViewHolder) viewHolder).onItemSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof ItemTouchHelperViewHolder) {
            ((ItemTouchHelperViewHolder) viewHolder).onItemClear();
        }
        // A long-press released without any move leaves both at -1, so no onDrop is sent.
        if (mDragStart != -1 && mDragEnd != -1) {
            mAdapter.onDrop(mDragStart, mDragEnd);
        }
        // Both are reset after every release, so the next drag records a new start.
        mDragStart = -1;
        mDragEnd = -1;
    }
}
