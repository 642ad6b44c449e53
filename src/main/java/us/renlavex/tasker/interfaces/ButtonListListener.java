package us.renlavex.tasker.interfaces;

import us.renlavex.tasker.models.share.ShareDevice;

public interface ButtonListListener {
    /**
     * Passes both the item and its position, so listeners need no lookup.
     */
    void onButtonClick(ShareDevice shareDevice, int pos);
}
