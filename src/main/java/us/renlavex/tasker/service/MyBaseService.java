/*
 * Runs a pass that discovers Broadlink devices on the local network and stores what it learns.
 * Each start command launches cronJob on a new thread. cronJob runs three probe passes in a fixed
 * order: the old, new and full SDK variants. Each pass initializes its SDK and reads that SDK's
 * probe list, keeping only the devices that pass is meant to handle. It adds each kept device to
 * the SDK, reads whatever state the device supports, and saves it in DataManager with the current
 * Wi-Fi BSSID. startKeepAliveWatchDog separately schedules a repeating alarm that broadcasts to
 * WatchDogReceiver.
 */
package us.renlavex.tasker.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.example.broadlinksdkdemo.BroadlinkAPI;
import com.example.broadlinksdkdemo.BroadlinkAPIFull;
import com.example.broadlinksdkdemo.BroadlinkAPINew;
import com.example.broadlinksdkdemo.BroadlinkAPIOld;
import com.example.broadlinksdkdemo.DeviceInfo;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;

import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.managers.SettingsManager;
import us.renlavex.tasker.receiver.WatchDogReceiver;

public class MyBaseService extends Service {
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The SDK network calls block, so the pass runs off the thread that delivers
        // onStartCommand. Each start spawns its own thread, so two starts close together run two
        // passes at the same time.
        new Thread(new Runnable() {
            @Override
            public void run() {
                cronJob();
            }
        }).start();
        // Returns at once with the base Service default while the pass is still running on its
        // thread.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the BSSID of the connected Wi-Fi access point. It returns null when Wi-Fi is not
     * connected, when the connection info or BSSID is missing, or when the BSSID is empty or
     * blank.
     */
    protected String getCurrentBSSID() {
        String bssid = null;
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mWifi.isConnected()) {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null && wifiInfo.getBSSID() != null && wifiInfo.getBSSID().length() > 0) {
                bssid = wifiInfo.getBSSID();
            }
        }
        // The check above already rejects empty strings; this one also turns a whitespace-only
        // BSSID such as " " into null.
        if (bssid != null && bssid.trim().length() <= 0) {
            bssid = null;
        }
        return bssid;
    }

    /**
     * The three passes are independent. One that fails to initialize only logs an error, and the
     * next pass still runs.
     */
    protected void cronJob() {
        Logger.d("MyBaseService • cronJob()");

        probeDeviceListOld();
        probeDeviceListNew();
        probeDeviceListFull();

    }

    /**
     * Handles the devices for which checkNewDevice is false. This is the exact complement of the
     * set probeDeviceListNew handles, so each probed device is processed by only one of those two
     * passes.
     */
    protected void probeDeviceListOld() {
        Logger.d("MyBaseService • probeDeviceListOld()");
        BroadlinkAPI broadlinkAPI = BroadlinkAPIOld.getInstance(this);
        boolean success = broadlinkAPI.broadlinkInitNetwork();
        if (!success) {
            Logger.e("Failed to initialize Old Broadlink SDK");
        } else {
            ArrayList<DeviceInfo> probeDeviceInfoArrayList = broadlinkAPI.getProbeList();
            // A null or empty probe list ends the pass without reading the BSSID or touching
            // DataManager.
            if (probeDeviceInfoArrayList != null && probeDeviceInfoArrayList.size() > 0) {
                final String currentBSSID = getCurrentBSSID();
                // The BSSID is recorded once per pass, before any device, and the same value is
                // saved with every device found in this pass.
                DataManager.getInstance().updateCurrentBSSID(currentBSSID);
                for (DeviceInfo deviceInfo : probeDeviceInfoArrayList) {
                    if (deviceInfo.checkNewDevice()) {
                        continue;
                    }

                    String errorMessage = broadlinkAPI.addDevice(deviceInfo);
                    // addDevice returns null on success and an error message otherwise. A device
                    // that fails to add is skipped silently and is not stored.
                    final boolean deviceAdded = errorMessage == null;

                    if (deviceAdded) {
                        // Old style devices

                        // Update device firmware
                        String firmware = broadlinkAPI.getDeviceFirmware(deviceInfo);
                        if (firmware != null) {
                            deviceInfo.firmware = firmware;
                        }

                        if (deviceInfo.checkCanGetTemperature()) {
                            // get temperature
                            float temperature = broadlinkAPI.getTemperature(deviceInfo);
                            // A result of -999f is treated as no reading, so the previous
                            // temperature and its timestamp are kept.
                            if (temperature != -999f) {
                                deviceInfo.temperature = temperature;
                                // Timestamps are whole seconds since the epoch; for example,
                                // 1700000000123 ms becomes 1700000000.
                                deviceInfo.temperatureTimestamp = System.currentTimeMillis() / 1000;
                            }
                        }

                        if (deviceInfo.checkOnOffDevice()) {
                            // get on/off status
                            int status = broadlinkAPI.getStatus(deviceInfo);
                            // A status of -1 is treated as a failed read, and the stored status is
                            // left unchanged.
                            if (status != -1) {
                                deviceInfo.onOffStatus = status;
                                deviceInfo.onOffStatusTimestamp = System.currentTimeMillis() / 1000;
                            }
                        }

                        if (deviceInfo.checkCanGetCurrentPower()) {
                            // get current power
                            float currentPower = broadlinkAPI.getCurrentPower(deviceInfo);
                            // Only negative power is rejected. A reading of exactly 0 is stored as
                            // a valid value.
                            if (currentPower >= 0) {
                                deviceInfo.currentPower = currentPower;
                                deviceInfo.currentPowerTimestamp = System.currentTimeMillis() / 1000;
                            }
                        }

                        // The device is stored even if every reading failed, so firmware and the
                        // previous values it carried are kept.
                        DataManager.getInstance().addOrUpdateDeviceInfo(deviceInfo, currentBSSID);
                    }
                }
            }
        }
    }

    /**
     * Uses the same steps as the old pass, but only for devices for which checkNewDevice is true,
     * through the new SDK variant.
     */
    protected void probeDeviceListNew() {
        Logger.d("MyBaseService • probeDeviceListNew()");
        BroadlinkAPI broadlinkAPI = BroadlinkAPINew.getInstance(this);
        boolean success = broadlinkAPI.broadlinkInitNetwork();
        if (!success) {
            Logger.e("Failed to initialize New Broadlink SDK");
        } else {

            ArrayList<DeviceInfo> probeDeviceInfoArrayList = broadlinkAPI.getProbeList();
            if (probeDeviceInfoArrayList != null && probeDeviceInfoArrayList.size() > 0) {

                final String currentBSSID = getCurrentBSSID();
                DataManager.getInstance().updateCurrentBSSID(currentBSSID);
                for (DeviceInfo deviceInfo : probeDeviceInfoArrayList) {
                    if (!deviceInfo.checkNewDevice()) {
                        continue;
                    }

                    String errorMessage = broadlinkAPI.addDevice(deviceInfo);
                    final boolean deviceAdded = errorMessage == null;

                    if (deviceAdded) {
                        // Update device firmware
                        String firmware = broadlinkAPI.getDeviceFirmware(deviceInfo);
                        if (firmware != null) {
                            deviceInfo.firmware = firmware;
                        }

                        if (deviceInfo.checkCanGetTemperature()) {
                            // get temperature
                            float temperature = broadlinkAPI.getTemperature(deviceInfo);
                            if (temperature != -999f) {
                                deviceInfo.temperature = temperature;
                                deviceInfo.temperatureTimestamp = System.currentTimeMillis() / 1000;
                            }
                        }

                        if (deviceInfo.checkOnOffDevice()) {
                            // get on/off status
                            int status = broadlinkAPI.getStatus(deviceInfo);
                            if (status != -1) {
                                deviceInfo.onOffStatus = status;
                                deviceInfo.onOffStatusTimestamp = System.currentTimeMillis() / 1000;
                            }
                        }

                        if (deviceInfo.checkCanGetCurrentPower()) {
                            // get current power
                            float currentPower = broadlinkAPI.getCurrentPower(deviceInfo);
                            if (currentPower >= 0) {
                                deviceInfo.currentPower = currentPower;
                                deviceInfo.currentPowerTimestamp = System.currentTimeMillis() / 1000;
                            }
                        }

                        DataManager.getInstance().addOrUpdateDeviceInfo(deviceInfo, currentBSSID);
                    }
                }
            }
        }
    }


    /**
     * Handles only devices for which checkFullSDKDevice is true. After adding one, it reads just
     * the on/off status, with no firmware, temperature or power.
     */
    protected void probeDeviceListFull() {
        Logger.d("MyBaseService • probeDeviceListFull()");
        BroadlinkAPI broadlinkAPI = BroadlinkAPIFull.getInstance(this);
        boolean success = broadlinkAPI.broadlinkInitNetwork();
        if (!success) {
            Logger.e("Failed to initialize Full Broadlink SDK");
        } else {
            ArrayList<DeviceInfo> probeDeviceInfoArrayList = broadlinkAPI.getProbeList();
            if (probeDeviceInfoArrayList != null && probeDeviceInfoArrayList.size() > 0) {

                final String currentBSSID = getCurrentBSSID();
                DataManager.getInstance().updateCurrentBSSID(currentBSSID);
                for (DeviceInfo deviceInfo : probeDeviceInfoArrayList) {
                    if (!deviceInfo.checkFullSDKDevice()) {
                        continue;
                    }

                    String errorMessage = broadlinkAPI.addDevice(deviceInfo);
                    final boolean deviceAdded = errorMessage == null;

                    if (deviceAdded) {
                        if (deviceInfo.checkOnOffDevice()) {
                            // get on/off status
                            int status = broadlinkAPI.getStatus(deviceInfo);
                            if (status != -1) {
                                deviceInfo.onOffStatus = status;
                                deviceInfo.onOffStatusTimestamp = System.currentTimeMillis() / 1000;
                            }
                        }

                        DataManager.getInstance().addOrUpdateDeviceInfo(deviceInfo, currentBSSID);
                    }
                }
            }
        }
    }


    /**
     * Sets up a repeating wake-up alarm that broadcasts to WatchDogReceiver, first firing 15
     * seconds from now and then repeating at the configured interval.
     */
    protected void startKeepAliveWatchDog() {
        Intent watchDogIntent = new Intent(this, WatchDogReceiver.class);
        // FLAG_CANCEL_CURRENT replaces any existing PendingIntent with the same request code and
        // intent, so the receiver gets the new one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, WatchDogReceiver.REQUEST_CODE, watchDogIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Removes any alarm already set for an equal intent, so repeated calls leave a single
        // schedule rather than stacking alarms.
        alarm.cancel(pendingIntent);
        // Converts the setting from seconds to milliseconds, for example 60 becomes 60000. The
        // product is an int, so the setting must stay below about 2147483 seconds.
        int watchDogIntervalMillis = SettingsManager.getWatchDogIntervalSeconds() * 1000;
        long triggerTime = System.currentTimeMillis() + 1000 * 15;

        // The alarm is inexact, so the system may shift and batch deliveries around the requested
        // times to save power.
        alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, triggerTime, watchDogIntervalMillis, pendingIntent);
    }
}
