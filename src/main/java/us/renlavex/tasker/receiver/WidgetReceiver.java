/*
 * Handles taps on a home-screen widget: the widget ID and the trial status are checked on the
 * receiving thread, and the rest runs on a shared background handler. There the widget's model is
 * found, first from the data manager and otherwise rebuilt from the widget settings, and it is
 * dispatched in a fixed order: a macro is started through MacroService, else a Tasker task is run,
 * else the stored code is sent to the stored device. Before sending, a newer cached device record
 * may be swapped in and an MP1 device's address refreshed from the ARP table.
 */
package us.renlavex.tasker.receiver;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceInfo;
import com.orhanobut.logger.Logger;
import com.stealthcopter.networktools.ARPInfo;

import us.renlavex.tasker.R;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.managers.SettingsManager;
import us.renlavex.tasker.models.Widget;
import us.renlavex.tasker.service.MacroService;
import us.renlavex.tasker.thread.BgThread;
import us.renlavex.tasker.utils.StringUtils;

public final class WidgetReceiver extends BaseBroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {

        if (context.getString(R.string.widget_broadcast).equals(intent.getAction())) {
            // get the widget id
            final int widgetID = intent.getIntExtra("us.renlavex.tasker.extra.INT_WIDGET_ID", 0);
            if (widgetID < 0 || widgetID == 0) {
                String err = context.getString(R.string.invalid_widget_id);
                Toast.makeText(context, err, Toast.LENGTH_LONG).show();
                Logger.e(err);
                return;
            }

            boolean expired = SettingsManager.getInstance(context).isTrialExpired();
            if (expired) {
                String err = "Thanks for trying out " + context.getString(R.string.app_name) + ". It has now expired.";
                Toast.makeText(context, err, Toast.LENGTH_LONG).show();
                Logger.e(err);
                return;
            }

            // The lookup and network work are posted to BgThread so onReceive returns at once;
            // context and widgetID are final so the Runnable can capture them.
            BgThread.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    justDoItInBackground(context, widgetID);
                }
            });
        }
    }

    private void justDoItInBackground(Context context, int widgetID) {
        boolean isToast = SettingsManager.getInstance(context).getToastSetting();
        Widget model = DataManager.getInstance().getWidgetByWidgetID(widgetID);
        if (model == null) {
            // Fallback when the data manager has no model: a new Widget is filled with only the
            // device and code info kept in settings.
            if (SettingsManager.getInstance(context).hasWidgetSetting(widgetID)) {
                model = new Widget();
                model.deviceInfo = SettingsManager.getInstance(context).getWidgetDeviceInfo(widgetID);
                model.codeInfo = SettingsManager.getInstance(context).getWidgetCodeInfo(widgetID);
            }
        }
        if (model == null) {
            String err = context.getString(R.string.invalid_widget_data);
            Toast.makeText(context, err, Toast.LENGTH_LONG).show();
            Logger.e(err);
            return;
        }
        Logger.d("Widget " + widgetID + " activated.");

        // check Macro
        if (model.macroUUID != null) {
            Logger.d("Macro mode: " + model.macroUUID);
            Intent macroIntent = new Intent(context, MacroService.class);
            macroIntent.putExtra("MacroServiceUUID", model.macroUUID);
            // Tells MacroService which receiver launched the macro.
            macroIntent.putExtra("MacroServiceExecutedBy", getClass().getSimpleName());
            context.startService(macroIntent);
            return;
        }

        // check Tasker Task
        if (model.taskerTaskUUID != null) {
            Logger.d("Tasker task mode: " + model.taskerTaskUUID);
            executeTaskerTask(model.taskerTaskUUID, null);
            return;
        }

        // If the model has no macro, no task and not both device and code info, the tap ends here
        // with no message.
        if (model.deviceInfo != null && model.codeInfo != null) {
            DeviceInfo deviceInfo = model.deviceInfo;
            CodeInfo codeInfo = model.codeInfo;
            boolean newDeviceMode = deviceInfo.checkNewDevice();
            if (newDeviceMode) {
                DeviceInfo devCached = DataManager.getInstance().getNewerCachedDeviceInfo(deviceInfo);
                // The cached record is used only if it has both a LAN address and a key; otherwise
                // the widget's stored device is kept.
                if (devCached != null && devCached.lanaddr != null && devCached.key != null)
                    deviceInfo = devCached;
            }
            boolean mp1Mode = deviceInfo.checkMP1Device();
            // Unlike the query receiver, a null LAN address is tolerated through the ARP step and
            // only then reported as an error.
            if (mp1Mode && StringUtils.isNotNull(deviceInfo.mac)) {
                String lanip = deviceInfo.lanaddr;
                if (lanip != null && lanip.contains(":")) {
                    // Strips a port suffix, e.g. "hostA:80" gives "hostA", so it can be compared
                    // with the bare IP from ARP.
                    lanip = lanip.split(":")[0];
                }
                String ipAddress = ARPInfo.getIPAddressFromMAC(deviceInfo.mac);
                if (ipAddress != null && lanip != null && !ipAddress.equalsIgnoreCase(lanip)) {
                    // Replaces just the host part, keeping the port: lanip "hostA" with ARP result
                    // "hostB" turns "hostA:80" into "hostB:80".
                    deviceInfo.lanaddr = deviceInfo.lanaddr.replace(lanip, ipAddress);
                }
                // lanaddr is null here only if none was stored, since the ARP result is
                // substituted only into an existing address.
                if (deviceInfo.lanaddr == null) {
                    String err = "Invalid IP Address for device "+deviceInfo.name+" (MP1)";
                    Toast.makeText(context, err, Toast.LENGTH_LONG).show();
                    Logger.e(err);
                    return;
                }
            }

            Logger.d("DeviceInfo: "+deviceInfo.mac+" • "+deviceInfo.getType()+" ("+deviceInfo.typecode+")");
            Logger.d("CodeInfo: "+codeInfo.id+" • "+codeInfo.toString()+" • "+codeInfo.extraDebugString());
            // The toast setting is passed for two separate flags of send.
            send(context, deviceInfo, codeInfo, isToast, isToast, true);
        }
    }
}
