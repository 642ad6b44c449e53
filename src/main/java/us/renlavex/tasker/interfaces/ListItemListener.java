package us.renlavex.tasker.interfaces;

/**
 * Both callbacks pass only the position; the listener resolves the item.
 */
public interface ListItemListener {
    void onItemMenuDeleteClicked(int position);

    void onItemClicked(int position);
}
