package us.renlavex.tasker.helper;

/**
 * Hooks a row uses to react when it is picked up and released.
 */
public interface ItemTouchHelperViewHolder {

    void onItemSelected();

    void onItemClear();

}
