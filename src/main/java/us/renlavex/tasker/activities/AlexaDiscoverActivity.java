/*
 * Shows a growing log of discovery and Alexa messages that arrive over EventBus, each appended to
 * the list in the order it arrives, above a status line that counts web servers and devices. The
 * log list and its adapter are created once in onCreate, so entries survive pause and resume, but
 * nothing arrives while the activity is paused. On each resume a worker thread rebuilds the device
 * list, which is used only for its size, and then posts a status refresh to the UI thread.
 */
package us.renlavex.tasker.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.example.broadlinksdkdemo.DeviceInfo;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import us.renlavex.tasker.R;
import us.renlavex.tasker.apdaters.AlexaDiscoveryListAdapter;
import us.renlavex.tasker.customviews.PinnedSectionListView;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.managers.SettingsManager;
import us.renlavex.tasker.models.AlexaDevice;
import us.renlavex.tasker.models.AlexaDiscovery.AlexaCommandTroubleshoot;
import us.renlavex.tasker.models.AlexaDiscovery.AlexaDiscoverResponse;
import us.renlavex.tasker.models.AlexaDiscovery.AlexaLogModel;
import us.renlavex.tasker.models.AlexaDiscovery.LastKnownAlexaServerAddress;
import us.renlavex.tasker.models.AlexaDiscovery.MSearch;
import us.renlavex.tasker.models.AlexaDiscovery.MSearchResponse;
import us.renlavex.tasker.models.AlexaDiscovery.NumAlexaWebServer;
import us.renlavex.tasker.upnp.AlexaService;
import us.renlavex.tasker.utils.AppUtils;

/**
 * The activity used to display a list of events occurred on Alexa domain.
 * It extends the BaseActivity
 *
 */
public class AlexaDiscoverActivity extends BaseActivity {

    /**
     * Two separate literal locks: one guards the message log and the other guards the device list
     * used for counting.
     */
    private final static String SYNCHRONIZE_DATA_ARRAY = "SYNCHRONIZE_DATA_ARRAY";
    private final static String SYNCHRONIZE_ALEXA_DEVICES_ARRAY = "SYNCHRONIZE_ALEXA_DEVICES_ARRAY";

    private PinnedSectionListView listView;
    private TextView lblInstruction;
    private TextView lblStatus;
    private AlexaDiscoveryListAdapter<Object> adapter;
    /**
     * Log entries in arrival order; the adapter wraps this same list, so appending to it and
     * notifying shows each new entry.
     */
    private ArrayList<Object> dataArray;
    /**
     * Read only for its size by updateStatusTextUI; it stays null until the first resume finishes
     * loading.
     */
    private ArrayList<Object> alexaDevicesList;

    /**
     * @see Activity#onCreate(Bundle)
     *
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alexa_discovery);

        initialiseUI();
        // Runs after initialiseUI, so listView is already found when the adapter is attached.
        initialiseData();
    }

    @Override
    protected void onResume() {
        super.onResume();

        EventBus.getDefault().register(this);

        // Registration comes first, so log events posted while the device list loads are still
        // appended.
        new Thread(new Runnable() {
            @Override
            public void run() {
                updateAlexaDevicesList();

                runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        updateStatusTextUI( -1, null );
                    }
                });

            }
        }).start();

    }

    @Override
    protected void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    protected void initialiseData() {
        dataArray = new ArrayList<>();
        adapter = new AlexaDiscoveryListAdapter<>(this, dataArray);
        if ( listView != null )
            listView.setAdapter( adapter );
    }

    private void initialiseUI() {
        lblInstruction = findViewById(R.id.lblInstruction);
        lblStatus = findViewById(R.id.lblStatus);
        lblStatus.setVisibility(View.GONE);
        listView = findViewById(R.id.listView);
        listView.setPadding(0, 0, 0, 0);

    }

    /**
     * Uses the same filter as the device list screen, but skips sorting because only the count is
     * used.
     */
    private void updateAlexaDevicesList(){
        ArrayList<Object> listviewData = new ArrayList<Object>();

        final ArrayList<DeviceInfo> deviceList = DataManager.getInstance().getSupportedDeviceArrayList(false);
        for ( final DeviceInfo deviceInfo : deviceList ) {
            if ( deviceInfo.checkSupported() && deviceInfo.checkOnOffDevice() ) {
                listviewData.add( deviceInfo );
             }
        }

        final ArrayList<AlexaDevice> alexaDevices = DataManager.getInstance().getAlexaDeviceArrayList(false);
        for ( final AlexaDevice alexaDevice : alexaDevices ) {
            listviewData.add( alexaDevice );
        }

        // The finished list is published by a single reference swap under its lock.
        synchronized (SYNCHRONIZE_ALEXA_DEVICES_ARRAY){
            alexaDevicesList = listviewData;
        }
    }

    /**
     * Follows the same rules as the device list screen. If building or setting the text throws,
     * the exception is swallowed and the label keeps its previous state.
     */
    public void updateStatusTextUI( int numRunningWebServersParam, String localIpAddressParam ) {

        final int numRunningWebServers = SettingsManager.getInstance(this).getNumberOfAlexaWebServersRunning();
        int numRunningAlexaWebServers = numRunningWebServersParam>=0?numRunningWebServersParam:numRunningWebServers;

        final String localIpAddressString = SettingsManager.getInstance(this).getLastKnownAlexaWebServerAddress();
        String lastKnownAlexaWebServerAddress = localIpAddressParam!=null?localIpAddressParam:localIpAddressString;

        boolean isServiceRunning = AppUtils.isServiceRunning(this, AlexaService.class);

        if ( isServiceRunning && numRunningAlexaWebServers >= 0 ) {

            int totaldevices = 0;
            synchronized (SYNCHRONIZE_ALEXA_DEVICES_ARRAY) {
                // the list is loaded on a background thread and may not be ready yet
                totaldevices = alexaDevicesList == null ? 0 : alexaDevicesList.size();
            }
            int totalAlexaWebServers = 0;
            if ( totaldevices > 0 ) {
                // each web server handles up to 25 devices
                totalAlexaWebServers = (int) Math.ceil( totaldevices / 25.0F );
            }

            try {
                String statusString = getString(R.string.num_alexa_webservers_active, numRunningAlexaWebServers, totalAlexaWebServers, totaldevices, lastKnownAlexaWebServerAddress);

                lblStatus.setText(statusString);
                lblStatus.setVisibility(View.VISIBLE);
            } catch ( Exception ignored ){}
        } else {
            lblStatus.setVisibility(View.GONE);
            lblStatus.setText("");
        }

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
     * Calls the adapter directly, so it must run on the UI thread; its callers here are the
     * main-thread event handlers.
     */
    protected void refreshListView() {
        adapter.notifyDataSetChanged();
    }

    private void scrollToBottom() {
        listView.post(new Runnable() {
            @Override
            public void run() {
                // Selects the last row after layout; with an empty list this passes -1.
                listView.setSelection( adapter.getCount() - 1 );
            }
        });
    }

    /**
     * Appends under the log lock, then redraws after the lock is released.
     */
    private void addDataObject( final Object object) {
        synchronized (SYNCHRONIZE_DATA_ARRAY) {
            dataArray.add( object );
        }
            refreshListView();
    }

    /**
     * Each message type below is appended to the log as it is, without filtering.
     */
    public void onEventMainThread( final MSearch message ) {
        addDataObject( message );
    }

    public void onEventMainThread( final MSearchResponse message ) {
        addDataObject( message );
    }

    public void onEventMainThread( final AlexaDiscoverResponse message ) {
        addDataObject( message );
    }

    public void onEventMainThread( final AlexaCommandTroubleshoot message ) {
        addDataObject( message );
    }

    public void onEventMainThread( final AlexaLogModel message ) {
        addDataObject( message );
    }


    /**
     * Negative counts are ignored; a valid count overrides the stored value for this one refresh
     * only.
     */
    public void onEventMainThread( final NumAlexaWebServer eventNumAlexaWebServer ) {
        if (eventNumAlexaWebServer.actualCount >= 0) {
            updateStatusTextUI(eventNumAlexaWebServer.actualCount, null);
        }
    }

    /**
     * A non-null address overrides the stored one for this refresh, and the server count falls
     * back to the stored setting.
     */
    public void onEventMainThread( final LastKnownAlexaServerAddress lastKnownAlexaServerAddress  ) {
        if (lastKnownAlexaServerAddress.localIpAddress != null) {
            updateStatusTextUI( -1, lastKnownAlexaServerAddress.localIpAddress );
        }
    }
}
