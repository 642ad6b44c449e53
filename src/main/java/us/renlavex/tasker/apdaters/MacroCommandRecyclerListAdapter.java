/*
 * Places each prebuilt view inside an empty FrameLayout row, so RecyclerView recycles only the
 * containers while the step views stay in mViews. Drag events arrive through
 * ItemTouchHelperAdapter. onItemMove keeps mViews and the macro's list in step, and onDrop redraws
 * the connector lines once the drag ends. The holder dims a row while it is held.
 */
package us.renlavex.tasker.apdaters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;

import us.renlavex.tasker.customviews.MacroCommandView;
import us.renlavex.tasker.helper.ItemTouchHelperAdapter;
import us.renlavex.tasker.helper.ItemTouchHelperViewHolder;
import us.renlavex.tasker.models.Macro;

/**
 * Shows the prebuilt MacroCommandViews of a macro as rows. Dragging a row reorders both the views
 * and the macro's command list, so the saved macro keeps the order on screen.
 */
public class MacroCommandRecyclerListAdapter extends RecyclerView.Adapter<MacroCommandRecyclerListAdapter.ItemViewHolder> implements ItemTouchHelperAdapter {

    /**
     * Callback for the owner to begin a drag on a given holder.
     */
    public interface OnDragStartListener {
        void onDragStarted(RecyclerView.ViewHolder viewHolder);
    }

    /**
     * The caller's own list; swaps made here change it too.
     */
    private final ArrayList<MacroCommandView> mViews;
    private final Macro mMacro;

    public MacroCommandRecyclerListAdapter(Context context, ArrayList<MacroCommandView> views, OnDragStartListener dragStartListener, Macro macro, RecyclerView recyclerView) {
        mViews = views;
        mMacro = macro;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A bare container per row; the step view is put in at bind time.
        FrameLayout container = new FrameLayout(parent.getContext());
        container.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ItemViewHolder(container);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        MacroCommandView view = mViews.get(position);
        // A view belongs to one parent: detach it from the row that showed it before.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        // Clearing the recycled container drops the view it showed for another position.
        holder.container.removeAllViews();
        holder.container.addView(view);
    }

    @Override
    public int getItemCount() {
        return mViews.size();
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Dragging row 2 onto row 3 swaps entries 2 and 3 in mViews. It also swaps them in
        // mMacro.list when that list exists and holds both positions; otherwise only the rows
        // move.
        Collections.swap(mViews, fromPosition, toPosition);
        if (mMacro.list != null && fromPosition < mMacro.list.size() && toPosition < mMacro.list.size()) {
            Collections.swap(mMacro.list, fromPosition, toPosition);
        }
        // Lets RecyclerView animate the move without rebinding every row.
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onItemDismiss(int position) {
        // Rows are not swiped away; steps are removed through their own delete button.
    }

    @Override
    public void onDrop(int fromPosition, int endPosition) {
        // Every row but the last links to the next one.
        for (int i = 0; i < mViews.size(); i++) {
            // Done on drop because a move can change which row is last; with three rows, rows 0
            // and 1 show their line and row 2 hides it, and an empty list changes nothing.
            if (i < mViews.size() - 1) {
                mViews.get(i).showConnectLine();
            } else {
                mViews.get(i).hideConnectLine();
            }
        }
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        final FrameLayout container;

        ItemViewHolder(FrameLayout itemView) {
            super(itemView);
            container = itemView;
        }

        @Override
        public void onItemSelected() {
            // Dims the row while it is dragged; onItemClear restores full opacity on release.
            itemView.setAlpha(0.6f);
        }

        @Override
        public void onItemClear() {
            itemView.setAlpha(1f);
        }
    }
}
