/*
 * Serves as the base for the plugin's screens. It keeps a non-cancelable loading dialog and an
 * optional material dialog, closes both in onDestroy, treats a secondary mouse press as Back, and
 * provides toast, message-dialog and dp/px helpers. The static executeTaskerTask looks a task up
 * by UUID and broadcasts it with the given Hue device state as local variables; failures are
 * reported in a toast or notification on the main thread and as MQTT messages. The test-code
 * prompt lets the user pick a sending device, preselects a likely one, and sends the code on a
 * worker thread. Two small helpers switch Quick Settings tile components on or off.
 */
package us.renlavex.tasker.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceInfo;
import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;

import us.renlavex.tasker.R;
import us.renlavex.tasker.apdaters.DeviceSpinnerAdapter;
import us.renlavex.tasker.managers.CacheManager;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.managers.SettingsManager;
import us.renlavex.tasker.models.hue.DeviceState;
import us.renlavex.tasker.models.tasker.TaskerTask;
import us.renlavex.tasker.plugin.PluginApplication;
import us.renlavex.tasker.plugin.TaskerIntent;
import us.renlavex.tasker.receiver.BaseBroadcastReceiver;
import us.renlavex.tasker.utils.MQTTUtils;
import us.renlavex.tasker.utils.NetworkUtils;
import us.renlavex.tasker.utils.ToastUtil;

public class BaseActivity extends AppCompatActivity {

        /**
         * Cache key for the MAC of the device last picked in the test-code spinner. The prompt
         * reads it back to preselect that device when no earlier pick or learned-by device
         * applies.
         */
        public static final String LAST_SELECTED_DEVICE_MAC= "LAST_SELECTED_DEVICE_MAC";

        /**
         * dismissDialog dismisses this dialog and then sets the field back to null, so later calls
         * skip it.
         */
        protected MaterialDialog mMaterialDialog;

        /**
         * Built in onCreate, or lazily by showLoadingDialog. Dismissing it keeps the instance, so
         * the next show reuses the same dialog.
         */
        protected Dialog mLoadingDialog;

        /**
         * Spinner position last picked in this activity, or -1 when nothing has been picked. It is
         * not reset between prompts, so a later prompt in the same activity starts from the
         * earlier pick.
         */
        private int mSelectedDeviceIndex = -1;

        /**
         * Set in onCreate; createFirebaseAnalyticsEvents does nothing while it is still null.
         */
        FirebaseAnalytics mFirebaseAnalytics;


        /**
         * Closes the dialogs so they do not outlive the window. The null check skips dismissDialog
         * when there is no material dialog; dismissLoadingDialog does its own null check.
         */
        @Override
        protected void onDestroy() {
                super.onDestroy();
                if(mMaterialDialog != null){
                        dismissDialog();
                }
                dismissLoadingDialog();

                // dismissDialog and dismissLoadingDialog post to the UI thread, and onDestroy
                // already runs there, so both dialogs are dismissed before this returns.
                System.gc();
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

                // Building the loading dialog here means showLoadingDialog and
                // dismissLoadingDialog act on one shared instance.
                if (mLoadingDialog == null) {
                        mLoadingDialog  = createCustomDialogLoading(this);
                }

        }

        /**
         * The event is consumed only on the ACTION_DOWN of the secondary (usually right) button.
         * Later move and up events of the same gesture still go through super.
         */
        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {

                // A secondary mouse button press acts as the back button
                boolean isBackEventFromMouseClick = false;
                int buttonState = event.getButtonState();
                int action = event.getActionMasked();

                // getButtonState is compared with equality, not as a bit test. A press is
                // therefore caught only when the secondary button is the only button held.
                if(buttonState == MotionEvent.BUTTON_SECONDARY && action == MotionEvent.ACTION_DOWN ) {
                        onBackPressed();
                        isBackEventFromMouseClick = true;
                }
                if(isBackEventFromMouseClick) {
                        return true;
                }else {
                        return super.dispatchTouchEvent(event);
                }
        }

        /**
         * Adding 0.5 before the cast rounds to the nearest pixel. For example, 90 dp at density
         * 2.75 gives 247.5 + 0.5 = 248 px.
         */
        protected int dp2px(int dip) {

                float scale = getResources().getDisplayMetrics().density;

                return (int) (dip*scale + 0.5f);
        }

        /**
         * Inverse of dp2px, without rounding: 300 px at density 2 gives 150.0 dp.
         */
        public float px2dp(float px)
        {
                return px / getResources().getDisplayMetrics().density;
        }


        /**
         * Any thread may call this, because the toast is shown inside runOnUiThread.
         */
        protected void showToastMessage(final String message) {
                runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                                ToastUtil.showToastMessageWithSuperToast(BaseActivity.this, message);
                        }
                });
        }

        /**
         * Same as showToastMessage, but uses the error style and passes the concrete subclass's
         * simple name as the third argument.
         */
        protected void showToastErrorMessage(final String message) {
                runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                                ToastUtil.showErrorMessageWithSuperToast(BaseActivity.this, message, BaseActivity.this.getClass().getSimpleName());
                        }
                });
        }

        /**
         * Shows a dialog with one OK button that dismisses it, using the same builder reference
         * inside the listener. A touch outside also cancels it. Unlike the toast helpers it does
         * not switch threads, so call it on the UI thread.
         */
        protected void showDialogMessage(final String message) {

                final NiftyDialogBuilder dialogBuilder = NiftyDialogBuilder.getInstance(this);

                dialogBuilder
                        .withTitle(getString(R.string.plugin_name) + " 2.3.2")
                        .withIcon(getResources().getDrawable(R.drawable.ic_launcher))
                        .withMessage(message)
                        .withEffect(Effectstype.SlideBottom)
                        .withDialogColor(getResources().getColor(R.color.dialog_background))
                        .withTitleColor(getResources().getColor(R.color.white))
                        .withDividerColor(getResources().getColor(R.color.dialog_divider_color))
                        .withMessageColor(getResources().getColor(R.color.dialog_message_text_grey))
                        .withButton1Text(getString(R.string.ok))
                        .isCancelableOnTouchOutside(true)
                        .setButton1Click(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                        dialogBuilder.dismiss();
                                }
                        })
                        .show();
        }

        /**
         * Posted to the UI thread. Clearing the field after dismiss makes repeated calls harmless.
         * If dismiss throws, the exception is swallowed and the field stays set.
         */
        protected void dismissDialog() {

                runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                                if (mMaterialDialog != null) {
                                        try {
                                                mMaterialDialog.dismiss();
                                                mMaterialDialog = null;
                                        } catch (Exception e) {
                                        }
                                }
                        }
                });
        }


        public String getCurrentSSID() {
                return NetworkUtils.getCurrentSSID(this);
        }

        public String getCurrentBSSID() {
                return NetworkUtils.getCurrentBSSID(this);
        }


        /**
         * Creates the dialog if onCreate did not. It shows the dialog only when it is not already
         * visible, so repeated calls do not stack. It calls show directly, so it must run on the
         * UI thread.
         */
        protected void showLoadingDialog() {
                if (mLoadingDialog  == null) {
                        mLoadingDialog  = createCustomDialogLoading(this);
                }

                if(mLoadingDialog  != null) {
                        if(!mLoadingDialog.isShowing()) {
                                mLoadingDialog.show();
                        }
                }

        }

        /**
         * Returns false when the dialog was never built.
         */
        protected boolean isShowLoadingDialog() {

                if(mLoadingDialog == null) {
                        return false;
                }
                return mLoadingDialog.isShowing();
        }

        /**
         * Posted to the UI thread so worker threads can end the loading state. Exceptions from
         * dismiss are ignored, and the instance is kept for reuse.
         */
        protected void dismissLoadingDialog() {

                runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                                if (mLoadingDialog != null) {

                                        try {
                                                mLoadingDialog.dismiss();
                                        }catch(Exception e){

                                        }
                                }
                        }
                });
        }

        /**
         * Dialog loading
         */
        protected Dialog createCustomDialogLoading(Activity context) {

                // Styled with CustomDialogLoading and filled with the dialog_loading layout.
                // setCancelable(false) stops Back from closing it, so dismissLoadingDialog is what
                // ends it.
                Dialog dialog = new Dialog(context, R.style.CustomDialogLoading);

                View view = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
                dialog.setContentView(view);
                dialog.setCancelable(false);

                return dialog;
        }

        /**
         * Skips null and blank names and replaces spaces with underscores before logging with no
         * parameters. For example, "Send Code" is logged as "Send_Code", and " x" becomes "_x".
         */
        public void createFirebaseAnalyticsEvents(String event) {

                if(mFirebaseAnalytics == null) {
                        return;
                }

                if(event == null || event.trim().length() <=0) {
                        return;
                }
                if (event.contains(" ")) {
                        event = event.replace(" ", "_");
                }
                mFirebaseAnalytics.logEvent(event, null);

        }

        /**
         * Instance form of the static method; failures are shown through this activity.
         */
        public boolean executeTaskerTask(String uuid, DeviceState deviceState) {
                return executeTaskerTask(this, uuid, deviceState);
        }

        /**
         * Returns true only when the broadcast was sent. A Tasker status error or an unknown UUID
         * is logged and published over MQTT, and also shown through baseActivity when one is
         * given; the method then returns false.
         */
        public static boolean executeTaskerTask(final BaseActivity baseActivity, String uuid, DeviceState deviceState) {

                // The application context is used so the string lookup and the broadcast work even
                // when baseActivity is null.
                Context context = PluginApplication.getAppContext();

                boolean isTriggered = false;

                // The code treats any non-null status string as an error and reports its text
                // unchanged.
                final String errorMessage = TaskerIntent.testStatusString(context);
                if (errorMessage != null) {

                        Logger.e(errorMessage);

                        if(baseActivity != null) {

                                baseActivity.showToastInMainThread(errorMessage, false);

                        }
                        MQTTUtils.publishMQTTErrorMessage(errorMessage);

                } else {

                        // Only tasks stored in DataManager can run. The same UUID is passed to the
                        // TaskerIntent constructor below.
                        TaskerTask task = DataManager.getInstance().getTaskerTaskByUUID(uuid);

                        if (task == null) {
                                final String error = context.getString(R.string.invalid_tasker_task, uuid);
                                Logger.e(error);

                                if(baseActivity != null) {
                                        baseActivity.showToastInMainThread(error, false);
                                }
                                MQTTUtils.publishMQTTErrorMessage(error);

                        } else {

                                TaskerIntent i = new TaskerIntent(uuid);
                                // %requester is always set. The state variables below are added
                                // only when a device state is given.
                                i.addLocalVariable("%requester", "RM Plugin");

                                if(deviceState != null) {
                                        i.addLocalVariable("%on", String.valueOf(deviceState.isOn()));
                                        i.addLocalVariable("%bri", String.valueOf(deviceState.getBri()));
                                        // A Hue brightness runs up to 254: normalized is 0 to 1, percent 0 to 100.
                                        i.addLocalVariable("%bri_normalized", String.valueOf(deviceState.getBri() / 254f));
                                        // bri is scaled by 100 before dividing, then rounded. For
                                        // example, bri 127 gives 12700 / 254 = 50.0, so 50; bri
                                        // 200 gives 78.74, so 79.
                                        i.addLocalVariable("%bri_percent", String.valueOf(Math.round(deviceState.getBri() * 100 / 254f)));
                                        i.addLocalVariable("%hue", String.valueOf(deviceState.getHue()));
                                        i.addLocalVariable("%sat", String.valueOf(deviceState.getSat()));
                                        i.addLocalVariable("%ct", String.valueOf(deviceState.getCt()));
                                        // The string fields are added only when non-null. The
                                        // numeric ones above are always added.
                                        if(deviceState.getEffect() != null) {
                                                i.addLocalVariable("%effect", deviceState.getEffect());
                                        }
                                        if(deviceState.getAlert() != null) {
                                                i.addLocalVariable("%alert", deviceState.getAlert());
                                        }
                                        if(deviceState.getColormode() != null) {
                                                i.addLocalVariable("%colormode", deviceState.getColormode());
                                        }

                                }
                                // Success is published as an MQTT log message before the broadcast
                                // is sent. This path shows no toast.
                                String msg = "Tasker task '" + uuid + "' is triggered";
                                MQTTUtils.publishMQTTLogMessage(msg);
                                context.sendBroadcast(i);
                                isTriggered = true;
                        }
                }

                return isTriggered;
        }

        /**
         * Reads the toast and wear-notification settings on the calling thread, then posts the
         * display to the main looper. An error (isTaskerSuccess false) always posts, but still
         * shows only through the enabled channels. A success with both settings off posts nothing.
         * Every call in this class passes false.
         */
        private void showToastInMainThread(final String message, final boolean isTaskerSuccess) {

                final boolean settingsToast = SettingsManager.getInstance(BaseActivity.this).getToastSetting();
                final boolean wearNotify = SettingsManager.getInstance(BaseActivity.this).getNotifySetting();

                if (settingsToast || !isTaskerSuccess || wearNotify) {
                        // A Handler on the main looper lets the display run correctly whatever
                        // thread calls this.
                        Handler mainHandler = new Handler(this.getMainLooper());
                        final BaseActivity activity = this;
                        Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {
                                        if (isTaskerSuccess) {
                                                if (settingsToast) {
                                                        ToastUtil.showToastMessageWithSuperToast(activity, message);
                                                }
                                                if (wearNotify) {
                                                        ToastUtil.showNotification(activity, message);
                                                }
                                        } else {
                                                if (settingsToast) {
                                                        ToastUtil.showErrorMessageWithSuperToast(activity, message, null);
                                                }
                                                if (wearNotify) {
                                                        ToastUtil.showErrorNotification(activity, message);
                                                }
                                        }
                                }
                        };
                        mainHandler.post(myRunnable);
                }
        }


        /***
         *
         * Prompt select a device to test code
         *
         * @param testCodeInfo
         */
        protected void promptSelectDeviceForTestCode(final CodeInfo testCodeInfo) {
                // Builds a spinner dialog over the devices that can send codes. With an empty or
                // null list it only shows an error toast.
                ArrayList<DeviceInfo> sendCodeDeviceArrayList = DataManager.getInstance().getSendCodeDeviceArrayList();
                if (sendCodeDeviceArrayList != null && !sendCodeDeviceArrayList.isEmpty()) {

                        View view = getLayoutInflater().inflate(R.layout.dialog_spinner, null);
                        final Spinner spinner = (Spinner) view.findViewById(R.id.spinner_dialog);
                        DeviceSpinnerAdapter dataAdapter = new DeviceSpinnerAdapter(this, 0, sendCodeDeviceArrayList);
                        spinner.setAdapter(dataAdapter);

                        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                                        DeviceSpinnerAdapter spinnderAdapter = (DeviceSpinnerAdapter) spinner.getAdapter();
                                        // Records the pick and caches its MAC, so a later prompt,
                                        // even in another activity, can preselect it. A failed
                                        // lookup or save is ignored and leaves the position
                                        // recorded.
                                        spinnderAdapter.setSelectedPosition(position);
                                        mSelectedDeviceIndex = position;

                                        try{
                                                DeviceInfo device = spinnderAdapter.getItem(position);
                                                String mac = device.mac;
                                                CacheManager.saveStringCacheData(LAST_SELECTED_DEVICE_MAC, mac);

                                        }catch (Exception e){}

                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {
                                }

                        });


                        // Preselection falls back in order: an earlier pick in this activity, then
                        // the device that learned the code, then the cached last device. MACs are
                        // compared without colons and case-insensitively, so "AA:BB:CC:DD:EE:FF"
                        // matches "aabbccddeeff".
                        if (mSelectedDeviceIndex == -1) {
                                if (testCodeInfo.learnedByMac != null && !testCodeInfo.learnedByMac.isEmpty()) {
                                        for (DeviceInfo deviceInfo : sendCodeDeviceArrayList) {
                                                if (deviceInfo.mac.replace(":", "").equalsIgnoreCase(testCodeInfo.learnedByMac.replace(":", "") )) {
                                                        // The loop keeps scanning after a match, so a later
                                                        // matching device overwrites an earlier one.
                                                        mSelectedDeviceIndex = sendCodeDeviceArrayList.indexOf(deviceInfo);
                                                }
                                        }
                                }

                        }

                        if (mSelectedDeviceIndex == -1) {
                                String cachedMac = CacheManager.getStringCacheData(LAST_SELECTED_DEVICE_MAC);
                                if (cachedMac != null && !cachedMac.isEmpty()) {
                                        for (DeviceInfo deviceInfo : sendCodeDeviceArrayList) {
                                                if (deviceInfo.mac.replace(":", "").equalsIgnoreCase(cachedMac.replace(":", "") )) {
                                                        mSelectedDeviceIndex = sendCodeDeviceArrayList.indexOf(deviceInfo);
                                                }
                                        }
                                }
                        }

                        // With no match the spinner keeps its default first item.
                        if (mSelectedDeviceIndex != -1) {
                                spinner.setSelection(mSelectedDeviceIndex);
                        }

                        MaterialDialog.Builder mBuilder = new MaterialDialog.Builder(this);
                        mBuilder.customView(view, false);
                        // autoDismiss(false) keeps the dialog open after Test, so codes can be
                        // tried on several devices. The negative callback dismisses it explicitly.
                        mBuilder.autoDismiss(false);
                        mBuilder.title(R.string.edit_test_code);
                        mBuilder.positiveText(R.string.edit_test);
                        mBuilder.negativeText(R.string.cancel);
                        mBuilder.onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        dialog.dismiss();
                                }
                        });
                        mBuilder.onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        performTestCode(spinner, testCodeInfo);
                                }
                        });
                        // The dialog stays a local, not mMaterialDialog, so dismissDialog and
                        // onDestroy do not close it.
                        MaterialDialog materialDialog = mBuilder.build();
                        materialDialog.show();
                } else {
                        showToastErrorMessage(getString(R.string.error_dont_have_any_device_yet));
                }
        }

        /***
         * Test a code
         *
         * @param spinner
         * @param testCodeInfo
         */
        private void performTestCode(Spinner spinner, final CodeInfo testCodeInfo) {
                // Reads the spinner's item at click time and sends on a new thread so the UI
                // thread is not blocked. Nothing happens if the code or the device is null.
                final DeviceInfo selectedDevice = (DeviceInfo) spinner.getSelectedItem();
                if (testCodeInfo != null && selectedDevice != null) {
                        new Thread(new Runnable() {
                                @Override
                                public void run() {
                                        BaseBroadcastReceiver.send(BaseActivity.this, selectedDevice, testCodeInfo, true, true, true);
                                }
                        }).start();
                }
        }

        /***
         * Enable Quick Settings Tiles
         *
         * @param cls
         */
        public void enableQSTile(Class<?> cls) {
                // Enables the component for cls without killing the app; disableQSTile does the
                // reverse. The package manager keeps the setting across restarts.
                ComponentName component = new ComponentName(this, cls);
                PackageManager pm = getPackageManager();

                pm.setComponentEnabledSetting(component,
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
        }


        public void disableQSTile(Class<?> cls) {
                ComponentName component = new ComponentName(this, cls);
                PackageManager pm = getPackageManager();

                pm.setComponentEnabledSetting(component,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
        }


}
