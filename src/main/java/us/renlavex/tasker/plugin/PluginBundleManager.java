/*
 * Packs a Broadlink device and an optional code into a plugin Bundle as Gson JSON strings, checks
 * such bundles, and builds the short text that describes them. generateBundle always writes the
 * version code and widget flag, then adds the device and code JSON only when they are given.
 * isBundleValid accepts a bundle only if it has non-empty device JSON and an int version code, so
 * a bundle made with a null device fails it. generateShortDescription picks a fixed readings
 * string for sensor devices, or a "Send" line clipped to the resource blurb length. All members
 * are static.
 */
package us.renlavex.tasker.plugin;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceInfo;
import com.google.gson.Gson;

import us.renlavex.tasker.R;
import us.renlavex.tasker.utils.Constants;

public final class PluginBundleManager
{
    public static final String BUNDLE_EXTRA_STRING_DEVICE_INFO = "us.renlavex.tasker.extra.STRING_DEVICE_INFO"; //$NON-NLS-1$
    public static final String BUNDLE_EXTRA_STRING_CODE_INFO = "us.renlavex.tasker.extra.STRING_CODE_INFO"; //$NON-NLS-1$
    /**
     * isBundleValid requires this exact key, so renaming it makes bundles saved under the old key
     * fail validation.
     */
    public static final String BUNDLE_EXTRA_INT_VERSION_CODE = "us.renlavex.yourcondition.extra.INT_VERSION_CODE"; //$NON-NLS-1$
    public static final String BUNDLE_EXTRA_LONG_SHORTCUT_ID = "us.renlavex.tasker.extra.LONG_SHORTCUT_ID"; //$NON-NLS-1$

    public static final String BUNDLE_EXTRA_BOOLEAN_STATE = "us.renlavex.tasker.extra.BOOLEAN_STATE"; //$NON-NLS-1$
    public static final String BUNDLE_EXTRA_BOOLEAN_IS_WIDGET = "us.renlavex.tasker.extra.BOOLEAN_IS_WIDGET"; //$NON-NLS-1$
    public static final String BUNDLE_EXTRA_INT_WIDGET_ID = "us.renlavex.tasker.extra.INT_WIDGET_ID"; //$NON-NLS-1$
    public static final String BUNDLE_EXTRA_STRING_WIDGET_TITLE = "us.renlavex.tasker.extra.STRING_WIDGET_TITLE"; //$NON-NLS-1$
    public static final String BUNDLE_EXTRA_STRING_WIDGET_ICON = "us.renlavex.tasker.extra.STRING_WIDGET_ICON"; //$NON-NLS-1$

    /**
     * @param bundle        The input {@link android.os.Bundle} to validate. The bundle is allowed
     *                      to be {@code null} or to have incorrect keys.
     * @return              {@code true} if {@code bundle} has the key
     */
    public static boolean isBundleValid(final Bundle bundle)
    {
        // Both defaults yielding the same value means the version code is stored as an int
        return null != bundle &&
                bundle.containsKey(BUNDLE_EXTRA_STRING_DEVICE_INFO) &&
                bundle.containsKey(BUNDLE_EXTRA_INT_VERSION_CODE) &&
                !TextUtils.isEmpty(bundle.getString(BUNDLE_EXTRA_STRING_DEVICE_INFO)) &&
                (bundle.getInt(BUNDLE_EXTRA_INT_VERSION_CODE, 0) ==
                        bundle.getInt(BUNDLE_EXTRA_INT_VERSION_CODE, 1));
    }
    /**
     * @param context Application context.
     * @param deviceInfo The Broadlink device information.
     * @return A plugin {@code Bundle} with the given device and code information.
     */
    public static Bundle generateBundle(final Context context, final DeviceInfo deviceInfo, final CodeInfo codeInfo, boolean isWidget)
    {
        // The version code and widget flag are written even when the device is null, but such a
        // bundle lacks the device key and is rejected by isBundleValid.
        final Bundle result = new Bundle();
        result.putInt(BUNDLE_EXTRA_INT_VERSION_CODE, Constants.getVersionCode(context));
        result.putBoolean(BUNDLE_EXTRA_BOOLEAN_IS_WIDGET, isWidget);

        final Gson gson = new Gson();

        if (deviceInfo != null) {

            // Status and firmware are set to null on the clone, and Gson skips null fields by
            // default, so those two fields are left out of the stored JSON.
            DeviceInfo tempDeviceInfo = deviceInfo.clone();
            tempDeviceInfo.status = null;
            tempDeviceInfo.firmware = null;
            String gsonString = gson.toJson(tempDeviceInfo);
            if (gsonString != null) {
                result.putString(BUNDLE_EXTRA_STRING_DEVICE_INFO, gsonString);
            }
        }

        // The code is optional: a bundle without it still passes isBundleValid, and
        // generateShortDescription then returns an empty string for a non-sensor device.
        if (codeInfo != null) {
            String gsonString = gson.toJson(codeInfo);
            if (gsonString != null) {
                result.putString(BUNDLE_EXTRA_STRING_CODE_INFO, gsonString);
            }
        }

        return result;
    }

    public static String generateShortDescription(Context context, DeviceInfo deviceInfo, CodeInfo codeInfo)
    {
        String result = "";

        if (context == null)
            return result;

        // The limit comes from an integer resource, and it is used only to clip the "Send" text
        // further down.
        int maximumBlurbLength = context.getResources().getInteger(R.integer.twofortyfouram_locale_maximum_blurb_length);

        if (deviceInfo == null)
            return result;

        // The checks run in order and the first match wins, so a device that passes both
        // checkA1Device and checkCanGetTemperature gets the A1 text. A sensor device that matches
        // none of them falls through to the code-based text.
        if (deviceInfo.checkSensorDevice()) {
            if (deviceInfo.checkMP1SensorDevice()) {
                return context.getString(R.string.mp1_retrieve_readings);
            } else if (deviceInfo.checkA1Device()) {
                return context.getString(R.string.a1_retrieve_readings);
            }  else if (deviceInfo.checkS1Device()) {
                return context.getString(R.string.s1_retrieve_readings);
            } else if (deviceInfo.checkCanGetCurrentPower()) {
                return context.getString(R.string.sp2_retrieve_readings, deviceInfo.name);
            } else if (deviceInfo.checkCanGetTemperature()) {
                return context.getString(R.string.rm_retrieve_readings, deviceInfo.name);
            } else if (deviceInfo.checkCanGetOnOffStatus()) {
                return context.getString(R.string.sp_retrieve_readings, deviceInfo.name);
            }
        }

        if (codeInfo == null)
            return result;

        // For example, a code whose toString is "Power", on a device named "TV" with repeat 3,
        // gives Send "Power" from TV, 3 times. A repeat of 0 or 1 adds no count.
        result = "Send \"" + codeInfo.toString() + "\" from " + deviceInfo.name;
        if (codeInfo.repeat > 1){
            result += ", " + codeInfo.repeat + " times";
        }
        // Only this text is clipped, keeping its first maximumBlurbLength characters. The sensor
        // strings returned above are not clipped.
        if (result.length() > maximumBlurbLength) {
            result = result.substring(0, maximumBlurbLength);
        }

        return result;
    }

    private PluginBundleManager()
    {
        // Throwing here also stops the class from being created through reflection.
        throw new UnsupportedOperationException("This class is non-instantiable"); //$NON-NLS-1$
    }
}
