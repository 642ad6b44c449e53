/*
 * Shows one swipe list of the supported on/off devices followed by the user-created Alexa devices,
 * sorted. Swiping a custom Alexa device deletes it, tapping it opens its editor, and tapping a
 * supported device opens a rename dialog. Each onResume rebuilds the list on a worker thread,
 * publishes it and a new adapter under a lock, then attaches the adapter and refreshes the labels
 * on the UI thread. Between onResume and onPause the activity is registered on EventBus, and
 * web-server count and address events refresh the status label.
 */
package us.renlavex.tasker.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.example.broadlinksdkdemo.DeviceInfo;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.orhanobut.logger.Logger;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;

import us.renlavex.tasker.R;
import us.renlavex.tasker.apdaters.AlexaDeviceListAdapter;
import us.renlavex.tasker.customviews.PinnedSectionListView;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.managers.SettingsManager;
import us.renlavex.tasker.models.AlexaDevice;
import us.renlavex.tasker.models.AlexaDiscovery.LastKnownAlexaServerAddress;
import us.renlavex.tasker.models.AlexaDiscovery.NumAlexaWebServer;
import us.renlavex.tasker.request.MyDataCallback;
import us.renlavex.tasker.upnp.AlexaService;
import us.renlavex.tasker.utils.AnimationUtils;
import us.renlavex.tasker.utils.AppUtils;

/**
 * The activity used to display a list of created Alexa Devices.
 * It extends the BaseActivity
 *
 */
public class AlexaDeviceListActivity extends BaseActivity implements SwipeMenuListView.OnMenuItemClickListener {

    /**
     * A string literal used as the lock around dataArray, held by the background loader, by swipe
     * deletion and by the device count.
     */
    private final static String SYNCHRONIZE_DATA_ARRAY = "SYNCHRONIZE_DATA_ARRAY";

    private View lblBottomInstructions;
    private PinnedSectionListView listView;
    /**
     * Wraps the same list object as dataArray, so a removal from dataArray shows once
     * notifyDataSetChanged runs.
     */
    private AlexaDeviceListAdapter<Object> adapter;
    /**
     * Holds DeviceInfo entries first, then AlexaDevice entries; the whole reference is replaced on
     * each resume rather than edited in place.
     */
    private ArrayList<Object> dataArray;
    private TextView lblStatus;
    private TextView lblTopInstructions;

    /**
     * @see Activity#onCreate(Bundle)
     *
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alexa_device_list);
        initialiseUI();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is built off the main thread; initialiseData posts its view work back with
        // runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                initialiseData();
            }
        }).start();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        // Unregistering here matches the register call in each onResume, so events are delivered
        // only while the activity is resumed.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    protected void initialiseUI() {

        lblTopInstructions = findViewById(R.id.lblInstruction);
        lblTopInstructions.setText(getString(R.string.swipe_to_delete_custom_alexa_device));

        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // Only rows whose adapter view type is 1 get the delete item; rows of any other
                // type open no swipe menu.
                switch (menu.getViewType()) {
                    case 1:
                        SwipeMenuItem deleteItem = new SwipeMenuItem(
                                getApplicationContext());
                        deleteItem.setBackground(R.color.red);
                        // 90 dp is converted to pixels, because the width is set in pixels.
                        deleteItem.setWidth(dp2px(90));
                        deleteItem.setIcon(android.R.drawable.ic_menu_delete);
                        menu.addMenuItem(deleteItem);
                        break;
                }
            }
        };
        lblStatus = findViewById(R.id.lblStatus);
        // Hidden until updateStatusTextUI finds the service running with a usable server count.
        lblStatus.setVisibility(View.GONE);
        lblBottomInstructions = findViewById(R.id.txt_alexa_rediscover_devices);

        listView = findViewById(R.id.listView);
        listView.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);
        listView.setMenuCreator(creator);
        listView.setOnMenuItemClickListener(this);
        listView.setOnItemClickListener(listItemClickItem);
        listView.setPadding(0, 0, 0, 0);

        View btnAddDevice = findViewById(R.id.btn_add_device);
        btnAddDevice.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBtnAddDevice(v);
            }
        });
    }

    /**
     * Runs on a worker thread. With 2 supported on/off devices and 3 custom devices, the list
     * holds 5 items, and positions 0 and 1 are the DeviceInfo rows.
     */
    protected void initialiseData() {

        ArrayList<Object> listviewData = new ArrayList<Object>();

        int numOnOffDevices = 0;

        final ArrayList<DeviceInfo> deviceList = DataManager.getInstance().getSupportedDeviceArrayList(false);
        for ( final DeviceInfo deviceInfo : deviceList ) {
            // A device is listed only if it is both supported and an on/off device.
            if ( deviceInfo.checkSupported() && deviceInfo.checkOnOffDevice() ) {
                listviewData.add( deviceInfo );
                numOnOffDevices++;
            }
        }

        ArrayList<AlexaDevice> alexaDevices = DataManager.getInstance().getAlexaDeviceArrayList(false);
        // A bare AlexaDevice instance serves as the Comparator that orders the custom devices.
        Collections.sort(alexaDevices, new AlexaDevice());

        for ( final AlexaDevice alexaDevice : alexaDevices ) {
            listviewData.add( alexaDevice );
        }

        // The list and its adapter are swapped together under the lock, so deletion and the status
        // count never see a half-built state.
        synchronized (SYNCHRONIZE_DATA_ARRAY){
            dataArray = listviewData;
            adapter = new AlexaDeviceListAdapter<Object>(this, dataArray);
        }

        // Copied into a final local so the UI runnable below can read it.
        final int finalNumOnOffDevices = numOnOffDevices;

        /*
        * Send analytics data
        * */
        final FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        if (mFirebaseAnalytics != null) {
            // Reports the combined size. With the 2 + 3 example above, the property is "5".
            mFirebaseAnalytics.setUserProperty("num_alexa_devices", String.valueOf(dataArray.size()));
        }

        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                // setAdapter and every text change stay on the UI thread.
                if ( listView != null )
                    listView.setAdapter( adapter );

                String instruction = getString( R.string.swipe_to_delete_custom_alexa_device );
                // The auto-configure hint is added in front only when at least one supported
                // on/off device was found.
                if ( finalNumOnOffDevices > 0 ){
                    instruction = getString( R.string.alexa_auto_configure_sp_devices) + " " + instruction;
                }
                if ( lblTopInstructions != null )
                    lblTopInstructions.setText (instruction);

                // Passing -1 and null makes updateStatusTextUI fall back to the values stored in
                // SettingsManager.
                updateStatusTextUI( -1, null );

            }
        });
    }


    /**
     * Index 0 is the only menu item the creator adds, which is delete. Returning true leaves the
     * menu open.
     */
    public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
        switch (index) {
            case 0:
                // delete
                if ( 0 <= position && position < this.getItemCount()) {
                    synchronized (SYNCHRONIZE_DATA_ARRAY) {
                        final Object object = dataArray.get(position);
                        // Only custom AlexaDevice rows are deleted, both from the shown list and
                        // from DataManager; a DeviceInfo at that position is left as it is.
                        if ( object instanceof AlexaDevice ) {
                            dataArray.remove(object);
                            DataManager.getInstance().removeAlexaDevice((AlexaDevice) object);
                        }
                    }
                    // Called outside the lock; it posts notifyDataSetChanged to the UI thread.
                    refreshListView();
                }
                break;
        }
        // false : close the menu; true : not close the menu
        return true;
    }

    private void onBtnAddDevice( View view ) {
        final Intent intent = new Intent(this, AlexaDeviceActivity.class);
        startActivity(intent);
    }

    private int getItemCount() {
        if ( dataArray == null ) {
            return 0;
        } else {
            synchronized (SYNCHRONIZE_DATA_ARRAY) {
                return dataArray.size();
            }
        }
    }

    /**
     * Posting to the UI thread lets this be called from any thread, including the dialog callback.
     */
    protected void refreshListView() {
        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    private AdapterView.OnItemClickListener listItemClickItem = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick( AdapterView<?> parent, View viewParam, int position, long id ) {
            // The position is bounds-checked against the current list before indexing.
            if ( 0 <= position && position < dataArray.size() ) {
                final Object object = dataArray.get(position);
                if ( object instanceof AlexaDevice ) {
                    Intent intent = new Intent(AlexaDeviceListActivity.this, AlexaDeviceActivity.class);
                    final AlexaDevice alexaDevice = (AlexaDevice) object;
                    // The editor gets the device's uuid under the key "alexaDeviceUUID"; opening
                    // the editor from the add button passes no extra.
                    intent.putExtra("alexaDeviceUUID", alexaDevice.uuid);
                    startActivity(intent);
                }
                if ( object instanceof DeviceInfo ) {
                    final DeviceInfo deviceInfo = (DeviceInfo) object;
                    promptDeviceName( deviceInfo );
                }
            }
        }
    };

    /**
     * Only logs: the list size on success, a fixed message when the list is null, and the error
     * text on failure.
     */
    protected MyDataCallback<ArrayList<AlexaDevice>> mApiGetAlexaDeviceCallback = new MyDataCallback<ArrayList<AlexaDevice>>() {
        @Override
        public void success(ArrayList<AlexaDevice> alexaDevices) {
            if(alexaDevices == null){
                Log.e("GET AlexaDevice", "Success");
                return;
            }
            Logger.e("GET AlexaDevice", "AlexaDevice: " + alexaDevices.size());
        }
        @Override
        public void failure(Throwable error) {
            Logger.e("GET AlexaDevice :" + error.toString(), "Failed");
        }
    };

    /**
     * The dialog is skipped if the activity is finishing. Input is prefilled with nameForAlexa and
     * is trimmed, so "  Lamp " is saved as "Lamp". Blank input closes the dialog with nothing
     * saved.
     */
    protected void promptDeviceName( final DeviceInfo deviceInfo ) {
        if ( !isFinishing() ) {

            final String deviceName = deviceInfo.nameForAlexa();

            new MaterialDialog.Builder(this)
                    .title(R.string.txt_alexa_device_name)
                    .content(R.string.txt_alexa_device_name_details)
                    .inputType(InputType.TYPE_CLASS_TEXT)
                    .input(getString(R.string.txt_alexa_device_name_hint), deviceName, false, new MaterialDialog.InputCallback() {
                        @Override
                        public void onInput(MaterialDialog dialog, CharSequence input) {
                            if (input != null && input.toString().trim().length() > 0 ) {
                                deviceInfo.name = input.toString().trim();
                                // The renamed flag is set together with the new name before
                                // DataManager stores the device.
                                deviceInfo.renamed = true;
                                DataManager.getInstance().addOrUpdateDeviceInfo(deviceInfo);
                                refreshListView();
                                dialog.dismiss();

                                // A service restart follows a successful rename only; cancelling
                                // or blank input does not restart it.
                                restartAlexaService();

                            } else {
                                dialog.dismiss();
                            }
                        }
                    })
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel)
                    .show();
        }
    }

    /**
     * Does nothing unless AlexaService is already running; in that case it is stopped and started
     * again, and the rediscover hint is shaken.
     */
    protected void restartAlexaService(){
        if ( AppUtils.isServiceRunning(this, AlexaService.class) ) {
            stopService(new Intent(this, AlexaService.class ));
            startService(new Intent(this, AlexaService.class ));

            if ( lblBottomInstructions != null ) {
                AnimationUtils.shakeAnimationView(this, lblBottomInstructions, 456 );
            }
        }
    }


    /**
     * A negative count or a null address means the value stored in SettingsManager is used. The
     * label shows only when the service runs and the count is non-negative. For example, 30 listed
     * devices give ceil(30/25) = 2 needed servers, 25 give 1, and 0 give 0.
     */
    public void updateStatusTextUI( int numRunningWebServersParam, String localIpAddressParam ) {

        final int numRunningWebServers = SettingsManager.getInstance(this).getNumberOfAlexaWebServersRunning();
        int numRunningAlexaWebServers = numRunningWebServersParam>=0?numRunningWebServersParam:numRunningWebServers;

        final String localIpAddressString = SettingsManager.getInstance(this).getLastKnownAlexaWebServerAddress();
        String lastKnownAlexaWebServerAddress = localIpAddressParam!=null?localIpAddressParam:localIpAddressString;

        boolean isServiceRunning = AppUtils.isServiceRunning(this, AlexaService.class);

        if ( isServiceRunning && numRunningAlexaWebServers >= 0 ) {

            int totaldevices = 0;
            synchronized (SYNCHRONIZE_DATA_ARRAY) {
                // the list is loaded on a background thread and may not be ready yet
                totaldevices = dataArray == null ? 0 : dataArray.size();
            }
            int totalAlexaWebServers = 0;
            if ( totaldevices > 0 ) {
                // each web server handles up to 25 devices
                totalAlexaWebServers = (int) Math.ceil( totaldevices / 25.0F );
            }

            // The format arguments are, in order: running servers, needed servers, device count
            // and address.
            String statusString = getString(R.string.num_alexa_webservers_active, numRunningAlexaWebServers, totalAlexaWebServers, totaldevices, lastKnownAlexaWebServerAddress );

            lblStatus.setText(statusString);
            lblStatus.setVisibility(View.VISIBLE);
        } else {
            lblStatus.setVisibility(View.GONE);
            lblStatus.setText("");
        }

    }

    /**
     * The "MainThread" handler name makes EventBus deliver this on the UI thread; events with a
     * negative count are ignored.
     */
    public void onEventMainThread( final NumAlexaWebServer eventNumAlexaWebServer ) {
        if (eventNumAlexaWebServer.actualCount >= 0) {
            updateStatusTextUI(eventNumAlexaWebServer.actualCount, null);
        }
    }

    /**
     * An event without an address is ignored, so a stored address is never replaced by null.
     */
    public void onEventMainThread( final LastKnownAlexaServerAddress lastKnownAlexaServerAddress  ) {
        if (lastKnownAlexaServerAddress.localIpAddress != null) {
            updateStatusTextUI( -1,lastKnownAlexaServerAddress.localIpAddress );
        }
    }
}
