/*
 * On receiving a broadcast, handles each of the HTTP bridge, MQTT and Alexa services
 * independently: a service is started only if its autostart setting is on, and that service's
 * keep-alive setting is turned on first.
 */
package us.renlavex.tasker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import us.renlavex.tasker.managers.SettingsManager;
import us.renlavex.tasker.service.MQTTService;
import us.renlavex.tasker.service.WebServerService;
import us.renlavex.tasker.upnp.AlexaService;

public class MyBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Start For HTTP / Tasker
        boolean isEnableAutoStartHttpBridge = SettingsManager.getInstance(context).getWebServerAutoStart();
        if (isEnableAutoStartHttpBridge){
            // The keep-alive flag is stored before startService, so it is already set when the
            // service starts.
            SettingsManager.getInstance(context).setEnableKeepAlive(true);
            context.startService(new Intent(context, WebServerService.class));
        }
        // Start For MQTT
        boolean isEnableAutoStartMqtt = SettingsManager.getInstance(context).isMQTTAutostart();
        if (isEnableAutoStartMqtt){
            SettingsManager.getInstance(context).setEnableKeepAliveMqtt(true);
            context.startService(new Intent(context, MQTTService.class));
        }
        // Start For Alexa Server
        boolean isEnableAutoStartAlexa = SettingsManager.getInstance(context).getAlexaAutoStart();
        if (isEnableAutoStartAlexa){
            SettingsManager.getInstance(context).setEnableAlexaKeepAlive(true);
            context.startService(new Intent(context, AlexaService.class));
        }
    }
}
