/*
 * Reads device identifiers, the app's version code and the active network type from Android system
 * services. Each static method takes a Context and keeps no state.
 */
package us.renlavex.tasker.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class DeviceUtil {
    public static final int INVALID_APP_VERSION = -1;
    public static String deviceId(Context context) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return deviceId;
    }

    /**
     * Unlike Constants.getVersionCode, a missing package here returns INVALID_APP_VERSION (-1)
     * instead of throwing.
     */
    public static int getDeviceAppVersionCode(Context context) {
        int appVersionCode = INVALID_APP_VERSION;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // falls back to INVALID_APP_VERSION
        }
        return appVersionCode;
    }

    /**
     * Returns true only when an active network exists, is connected and is Wi-Fi or Ethernet.
     * Mobile data or no active network gives false.
     */
    public static boolean isConnectedWifiOrLan(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
        if ((activeNetwork != null) && activeNetwork.isConnected()) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                return true;
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prefers the telephony device id and falls back to ANDROID_ID when that id is null or empty.
     * In the fallback case the result is the same as deviceId().
     */
    public static String getDeviceUUID(Context context) {
    	final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    	 
    	final String tmDevice, androidId;
    	
    	tmDevice = tm.getDeviceId();
    	androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    	
    	if(tmDevice == null || tmDevice.isEmpty()){
    		return androidId;
    	}else{
    		return tmDevice;
    	}
    }
}
