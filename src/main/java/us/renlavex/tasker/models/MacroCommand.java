package us.renlavex.tasker.models;

import android.content.Context;

import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceInfo;

import java.io.Serializable;
import java.util.UUID;

import us.renlavex.tasker.R;
import us.renlavex.tasker.models.tasker.TaskerTask;
import us.renlavex.tasker.plugin.PluginBundleManager;

/**
 * One macro step: either a Tasker task or a device plus code pair, with a float delay starting at
 * 0, a position index and a random UUID set on construction.
 */
public class MacroCommand implements Serializable {

    public MacroCommand() {
        this.uuid = UUID.randomUUID().toString();
        this.delay_time = 0;
    }

    public float delay_time;
    public int index;
    public String uuid;

    public DeviceInfo deviceInfo;
    public CodeInfo codeInfo;
    public TaskerTask taskerTask;

    /**
     * A task wins over the device pair and is shown by its uuid; the device route needs both
     * objects, and otherwise the empty_string resource is returned.
     */
    public String descriptionString(Context mContext) {
        if (this.taskerTask != null) {
            return mContext.getString(R.string.executing_tasker_task, this.taskerTask.uuid);
        } else if (this.deviceInfo != null && this.codeInfo != null) {
            return PluginBundleManager.generateShortDescription(mContext, this.deviceInfo, this.codeInfo);
        } else {
            return mContext.getString(R.string.empty_string);
        }

    }

}
