/*
 * Describes a device by uuid, model and maker, and takes the model and maker from the running
 * Android build.
 */
package us.renlavex.tasker.models.share;

import android.os.Build;

import java.io.Serializable;
import java.util.Comparator;

public class ShareDevice implements Comparator<ShareDevice>, Serializable {
    public String uuid;
    public String model;
    public String manufacturer;
    public ShareDevice()
    {
        this.manufacturer=Build.MANUFACTURER;
        this.model=Build.MODEL;
    }

    @Override
    public int compare(ShareDevice d1, ShareDevice d2) {
        // Orders by uuid; a null uuid on either side throws NullPointerException.
        return d1.uuid.compareTo(d2.uuid);
    }
}
