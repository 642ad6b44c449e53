/*
 * Supplies Alexa devices to the shared list screen of BaseShareItemListActivity: the label, the
 * list from DataManager, its adapter and sort order, and the result returned when the user picks
 * one device or all of them.
 */
package us.renlavex.tasker.activities.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Comparator;

import us.renlavex.tasker.R;
import us.renlavex.tasker.activities.BaseShareItemListActivity;
import us.renlavex.tasker.apdaters.AlexaDeviceListAdapter;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.models.AlexaDevice;

/**
 * Share Alexa Device
 */

public class ShareAlexaDeviceActivity extends BaseShareItemListActivity<AlexaDevice> {

    @Override
    protected String getInstructionLabel() {
        return getString(R.string.share_alexa_device);
    }

    @Override
    protected ArrayList<AlexaDevice> getDataSource() {
        return DataManager.getInstance().getAlexaDeviceArrayList(false);
    }

    @Override
    protected ArrayAdapter<AlexaDevice> getAdapterInstance(Context context, ArrayList<AlexaDevice> dataArray) {
        return new AlexaDeviceListAdapter<>(context, dataArray);
    }

    @Override
    protected Comparator<AlexaDevice> getItemComparator() {
        // AlexaDevice implements Comparator itself, so a blank instance serves as the sort order.
        return new AlexaDevice();
    }

    @Override
    public void onSingleShare(AlexaDevice model) {
        Intent data = new Intent();
        // Only the device's uuid goes back, not the device object.
        data.putExtra("BUNDLE_EXTRA_SINGLE_ALEXA_DEVICE_UUID", model.uuid);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    public void onShareAll(ArrayList<AlexaDevice> items) {
        Intent data = new Intent();
        // Sharing all returns a fixed marker string instead of the items, so the items argument is
        // not read.
        data.putExtra("BUNDLE_EXTRA_ALL_ALEXA_DEVICES", "BUNDLE_EXTRA_ALL_ALEXA_DEVICES");
        setResult(Activity.RESULT_OK, data);
        finish();
    }
}
