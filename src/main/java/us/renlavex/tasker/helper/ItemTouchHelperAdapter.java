package us.renlavex.tasker.helper;

/**
 * Drag-and-drop and swipe events are forwarded to the adapter through these callbacks.
 */
public interface ItemTouchHelperAdapter {

    void onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);

    void onDrop(int fromPosition, int endPosition);

}
