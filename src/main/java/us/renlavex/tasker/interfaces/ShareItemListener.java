package us.renlavex.tasker.interfaces;

import java.util.ArrayList;

/**
 * One listener covers both single-item and bulk sharing of T.
 */
public interface ShareItemListener<T extends Object> {
    void onSingleShare(T item);

    void onShareAll(ArrayList<T> items);
}
