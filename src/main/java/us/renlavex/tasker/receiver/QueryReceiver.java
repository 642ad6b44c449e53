/*
 * Answers Tasker's query-condition broadcast for a plug-in condition. It checks the action and the
 * pass-through message ID, scrubs the intent and its plug-in bundle, and then, if the bundle is
 * valid and the trial has not expired, decodes the device JSON stored in the bundle. It may swap
 * in a newer cached device record and refresh an MP1 device's LAN address from the ARP table, then
 * logs the outcome and reports the condition as satisfied through the result code. The receiver
 * keeps no state of its own between broadcasts.
 */
package us.renlavex.tasker.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.example.broadlinksdkdemo.DeviceInfo;
import com.google.gson.Gson;
import com.orhanobut.logger.Logger;
import com.stealthcopter.networktools.ARPInfo;

import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.managers.SettingsManager;
import us.renlavex.tasker.plugin.BundleScrubber;
import us.renlavex.tasker.plugin.PluginBundleManager;
import us.renlavex.tasker.plugin.TaskerPlugin;
import us.renlavex.tasker.utils.StringUtils;

/**
 * This is the "query" BroadcastReceiver for a Locale Condition Plug-in.
 */
public final class QueryReceiver extends BaseBroadcastReceiver {

    private static final String LOG_TAG = "QueryReceiver";

    /**
     * Returns early, leaving the result code untouched, on a wrong action, a negative pass-through
     * ID, an invalid bundle, an expired trial or JSON that decodes to null; only the full path
     * reaches setResultCode.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Always be strict on input parameters! A malicious third-party app could send a malformed Intent.

        if (!"com.twofortyfouram.locale.intent.action.QUERY_CONDITION".equals(intent.getAction())) {
            Logger.t(LOG_TAG).e("Received unexpected Intent action %s", intent.getAction());
            return;
        }
        // check passthrough ID
        int id = TaskerPlugin.Event.retrievePassThroughMessageID(intent);
        Logger.t(LOG_TAG).i("onReceive ID: " + id);
        // Only non-negative pass-through IDs are handled; any other value ends the call with
        // nothing done.
        if (id >= 0) {
            // The intent and then its nested bundle are each scrubbed before any value is read
            // from them, since the bundle is a separate object inside the intent.
            BundleScrubber.scrub(intent);
            final Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
            BundleScrubber.scrub(bundle);

            if (PluginBundleManager.isBundleValid(bundle)) {
                boolean expired = SettingsManager.getInstance(context).isTrialExpired();
                if (expired) {
                    Toast.makeText(context, "Thanks for trying out Tasker RM Plugin. It has now expired.", Toast.LENGTH_LONG).show();
                } else {
                    SettingsManager.getInstance(context).getToastSetting();
                    String jsondata = bundle.getString("us.renlavex.tasker.extra.STRING_DEVICE_INFO");
                    Gson gson = new Gson();
                    // Gson returns null for null or empty JSON, which the check below catches;
                    // malformed JSON would throw instead.
                    DeviceInfo deviceInfo = gson.fromJson(jsondata, DeviceInfo.class);
                    if (deviceInfo == null) {
                        Logger.t(LOG_TAG).d("DeviceInfo is null");
                        return;
                    }
                    boolean ir_sensor_mode = deviceInfo.checkSensorDevice();
                    boolean newDeviceMode = deviceInfo.checkNewDevice();
                    if (newDeviceMode) {
                        // The cached record replaces the bundle's copy only if it has both a LAN
                        // address and a key, so a partial cache entry is ignored.
                        DeviceInfo devCached = DataManager.getInstance().getNewerCachedDeviceInfo(deviceInfo);
                        if (devCached != null && devCached.lanaddr != null && devCached.key != null)
                            deviceInfo = devCached;
                    }
                    boolean mp1Mode = deviceInfo.checkMP1Device();
                    // The address refresh runs only for MP1 devices that have a MAC and a stored
                    // LAN address.
                    if (mp1Mode && StringUtils.isNotNull(deviceInfo.mac) && deviceInfo.lanaddr != null) {
                        String lanip = deviceInfo.lanaddr;
                        if (lanip.contains(":")) {
                            // Strips a port suffix, e.g. "hostA:80" gives "hostA", so it can be
                            // compared with the bare IP returned from the ARP table.
                            lanip = lanip.split(":")[0];
                        }
                        String ipAddress = ARPInfo.getIPAddressFromMAC(deviceInfo.mac);
                        if (ipAddress != null && !ipAddress.equalsIgnoreCase(lanip)) {
                            // Only the host part is replaced and the port kept: with lanip "hostA"
                            // and ARP result "hostB", "hostA:80" becomes "hostB:80".
                            deviceInfo.lanaddr = deviceInfo.lanaddr.replace(lanip, ipAddress);
                        }
                    }
                    String toastPrefix = deviceInfo.getType();
                    // typecode is overwritten with its display form, so the log line below and any
                    // later reader see that form.
                    deviceInfo.typecode = deviceInfo.displayTypecode();
                    Logger.t(LOG_TAG).d("Sensor mode: " + ir_sensor_mode);
                    Logger.t(LOG_TAG).json(jsondata);
                    Logger.t(LOG_TAG).d("DeviceInfo: " + deviceInfo.mac + " • " + toastPrefix + " (" + deviceInfo.displayTypecode() + ")");
                    // condition satisfied
                    setResultCode(16);
                    // The thread only logs; the result code has already been set on the receiver
                    // thread above.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Logger.d("Started a new thread in " + QueryReceiver.LOG_TAG);
                        }
                    }).start();
                }
            }
        }
    }
}
