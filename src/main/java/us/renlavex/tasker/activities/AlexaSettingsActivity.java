/*
 * Builds and runs the settings screen for the Amazon Echo server: it starts or stops AlexaService,
 * keeps auto-start and stay-awake preferences in SettingsManager, and opens the related device,
 * task, wizard, discovery and tutorial screens. onCreate finds the views and applies stored
 * settings before any click handler can run. Each onResume rechecks whether the service runs,
 * rebuilds the device list on a background thread and registers for EventBus events, which onPause
 * unregisters. The status line draws on three sources: that device list, stored counts and
 * addresses in SettingsManager, and values carried by NumAlexaWebServer and
 * LastKnownAlexaServerAddress events.
 */
package us.renlavex.tasker.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.example.broadlinksdkdemo.DeviceInfo;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import us.renlavex.tasker.R;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.managers.SettingsManager;
import us.renlavex.tasker.models.AlexaDevice;
import us.renlavex.tasker.models.AlexaDiscovery.LastKnownAlexaServerAddress;
import us.renlavex.tasker.models.AlexaDiscovery.NumAlexaWebServer;
import us.renlavex.tasker.plugin.PluginApplication;
import us.renlavex.tasker.thread.BgThread;
import us.renlavex.tasker.upnp.AlexaService;
import us.renlavex.tasker.utils.AppUtils;
import us.renlavex.tasker.utils.NetworkUtils;

public class AlexaSettingsActivity extends BaseBridgeSettingsActivity
{
    private final String TAG = getClass().getSimpleName();

    private static final String SYNCHRONIZE_DATA_ARRAY = "SYNCHRONIZE_DATA_ARRAY";

    /**
     * Mixed list of DeviceInfo and AlexaDevice entries whose size feeds the status line; it is
     * null until initialiseData first finishes and is replaced whole, never edited, under the
     * SYNCHRONIZE_DATA_ARRAY lock.
     */
    private ArrayList<Object> dataArray;

    // Group
    private View mGrpEnableAlexa;
    private CheckBox chkEnableAlexa;

    private View mGrpEnableAutoStart;
    private CheckBox chkEnableAutoStart;

    private CheckBox chkStayAwake;
    private View grpAlexaDeviceList;
    private View grpAlexaDiscovery;
    private View grpAlexaWizard;
    private View grpAlexaVideoTutorial;
    private TextView lblStatus;
    private View grpTaskerTaskList;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alexa_settings);
        setTitle(getString(R.string.amazon_echo_server));

        initializeUI();
        configureWithData();

    }// end onCreate() -------------------------------------------------------------------------

    @Override
    protected void onResume()
    {
        super.onResume();
        // Update display
        boolean isServiceRunning = AppUtils.isServiceRunning(AlexaSettingsActivity.this, AlexaService.class);
        // The service may have been started or stopped elsewhere while this screen was hidden, so
        // the checkbox is read again from the real service state.
        chkEnableAlexa.setChecked(isServiceRunning);
        // The device lists are read off the UI thread; initialiseData then posts its own status
        // update back to the UI thread once the list is stored.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                initialiseData();
            }
        }).start();

        // Registration lasts only while the screen is in front, so onEventMainThread handlers
        // never touch views of a paused activity.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause()
    {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    protected int getIpConfigurationParentViewId()
    {
        // Gives the base class the id of the option-list container.
        return R.id.grpOptionList;
    }

    private void initializeUI()
    {
        // Setting > Enable Alexa
        this.mGrpEnableAlexa = findViewById(R.id.mGrpEnableAlexa);
        // The checkboxes only show state; the enclosing group views receive the clicks and toggle
        // them in code.
        this.chkEnableAlexa = (CheckBox) findViewById(R.id.chkToast1);

        // Setting > Auto start after boot
        this.mGrpEnableAutoStart = findViewById(R.id.mGrpEnableAutoStart);
        this.chkEnableAutoStart = (CheckBox) findViewById(R.id.chkToast2);

        View grpStayAwake = findViewById(R.id.grpSettingScreenAwake);

        grpStayAwake.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onGroupStayAwakeClicked(view);
            }
        });

        this.chkStayAwake = (CheckBox) findViewById(R.id.chkStayAwake);

        this.grpAlexaDeviceList = findViewById(R.id.grpSettingAlexaDevices);
        this.grpAlexaDeviceList.setClickable(true);
        this.grpAlexaDeviceList.setAlpha(1.0f);

        this.grpAlexaDeviceList.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onGroupAlexaDeviceListClicked(view);
            }
        });

        this.grpTaskerTaskList = findViewById(R.id.grpSettingTaskerTasks);
        this.grpTaskerTaskList.setClickable(true);
        this.grpTaskerTaskList.setAlpha(1.0f);

        this.grpTaskerTaskList.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onGroupTaskeTaskListClicked(view);
            }
        });

        this.grpAlexaDiscovery = findViewById(R.id.grpSettingAlexaDiscovery);
        this.grpAlexaDiscovery.setClickable(true);
        this.grpAlexaDiscovery.setAlpha(1.0f);

        this.grpAlexaDiscovery.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onGroupAlexaDiscoveryClicked(view);
            }
        });

        // The old discovery entry and the new wizard entry are each shown or hidden by their own
        // stored flag, so either, both or neither may appear.
        boolean showOldWizard = SettingsManager.getShowAlexaOldWizard();
        this.grpAlexaDiscovery.setVisibility( showOldWizard ? View.VISIBLE : View.GONE );

        this.grpAlexaWizard = findViewById(R.id.grpAlexaWizard);
        this.grpAlexaWizard.setClickable(true);
        this.grpAlexaWizard.setAlpha(1.0f);

        this.grpAlexaWizard.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onGroupAlexaWizardClicked(view);
            }
        });

        boolean showNewWizard = SettingsManager.getShowAlexaNewWizard();
        this.grpAlexaWizard.setVisibility( showNewWizard ? View.VISIBLE : View.GONE );

        this.grpAlexaVideoTutorial = findViewById(R.id.grpSettingAlexaVideoTutorial);
        this.grpAlexaVideoTutorial.setClickable(true);
        this.grpAlexaVideoTutorial.setAlpha(1.0f);

        this.grpAlexaVideoTutorial.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onGroupAlexaVideoTutorialClicked(view);
            }
        });

        this.lblStatus = (TextView) findViewById(R.id.lblStatus);
        // Kept hidden until updateStatusTextUI finds the service running with a non-negative
        // server count.
        this.lblStatus.setVisibility(View.GONE);

    }// end initializeUI() ---------------------------------------------------------------------

    private void configureWithData()
    {
        // Update display
        boolean isServiceRunning = AppUtils.isServiceRunning(AlexaSettingsActivity.this, AlexaService.class);
        // Repeats the check made in onResume, so the checkbox is already right before onResume
        // runs.
        this.chkEnableAlexa.setChecked(isServiceRunning);

        //  Setting > Enable Alexa

        this.mGrpEnableAlexa.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBtnEnableAlexaClicked();
            }
        });

        // Setting > Auto start after boot
        boolean isEnableAutoStart = SettingsManager.getInstance(this).getAlexaAutoStart();
        // The auto-start checkbox starts from the stored preference; later clicks toggle it and
        // write it back together.
        this.chkEnableAutoStart.setChecked(isEnableAutoStart);

        this.mGrpEnableAutoStart.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBtnEnableAutoStartClicked();
            }
        });

        this.chkStayAwake.setChecked(SettingsManager.getInstance(this).getStayAwakeSetting());

    }// end configureWithData() -----------------------------------------------------------------

    private void onBtnEnableAlexaClicked()
    {
        // The running service decides the branch, not the checkbox, so a stale checkbox cannot
        // send a stop to a stopped service or a start to a running one.
        boolean shouldStop = AppUtils.isServiceRunning(null, AlexaService.class);

        if( shouldStop )
        {
            showToastErrorMessage("Stopping " + getString(R.string.amazon_echo_server) + "...");
            this.chkEnableAlexa.setChecked(false);
            this.lblStatus.setVisibility(View.GONE);

            // Keep-alive is cleared before the stop is queued on the background thread, so the
            // setting already reads off by the time the stop runs.
            SettingsManager.getInstance(this).setEnableAlexaKeepAlive(false);

            BgThread.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    stopService(new Intent(AlexaSettingsActivity.this, AlexaService.class));
                }
            });
        }
        else if( !NetworkUtils.hasValidInterfaceWithIpAddress() )
        {
            showToastErrorMessage("Not connected to any network!");
            this.chkEnableAlexa.setChecked(false);
            this.lblStatus.setVisibility(View.GONE);

            // Try to stop service if supposedly running
            stopService(new Intent(AlexaSettingsActivity.this, AlexaService.class));
        }
        else
        {
            // Keep-alive is set before the service starts.
            SettingsManager.getInstance(this).setEnableAlexaKeepAlive(true);

            // Start service
            startService( new Intent(AlexaSettingsActivity.this, AlexaService.class) );

            // Update display
            boolean isServiceRunning = AppUtils.isServiceRunning(AlexaSettingsActivity.this, AlexaService.class);
            this.chkEnableAlexa.setChecked(isServiceRunning);
        }

    }// end onBtnEnableAlexaClicked() ----------------------------------------------------------

    private void onBtnEnableAutoStartClicked()
    {
        // The new value is the opposite of the checkbox, and the same value goes both to the view
        // and to SettingsManager, so the two stay equal.
        boolean check = !this.chkEnableAutoStart.isChecked();
        this.chkEnableAutoStart.setChecked(check);
        SettingsManager.getInstance(this).setAlexaAutoStart(check);

    }// end onBtnEnableAutoStartClicked() -------------------------------------------------------

    private void onGroupStayAwakeClicked(View view)
    {
        // Toggles the checkbox first, then stores its new state, so the stored setting always
        // equals what is shown; the toast appears only when the option is turned on.
        this.chkStayAwake.setChecked(!this.chkStayAwake.isChecked());
        SettingsManager.getInstance(this).setStayAwakeSetting(this.chkStayAwake.isChecked());

        if ( this.chkStayAwake.isChecked() == true )
        {
            String message = getString(R.string.keep_screen_on_toast);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void onGroupAlexaDeviceListClicked(View view)
    {
        Intent intent = new Intent(this, AlexaDeviceListActivity.class);
        startActivity(intent);
    }

    private void onGroupTaskeTaskListClicked(View view)
    {
        Intent intent = new Intent(this, TaskerTaskListActivity.class);
        startActivity(intent);
    }

    private void onGroupAlexaWizardClicked(View view)
    {
        Intent intent = new Intent(this, WizardActivity.class);
        startActivity(intent);
    }

    private void onGroupAlexaDiscoveryClicked(View view)
    {
        Intent intent = new Intent(this, AlexaDiscoverActivity.class);
        startActivity(intent);
    }

    private void onGroupAlexaVideoTutorialClicked(View view)
    {
        String youtubeVideoId;

        // Choose a random video from among a pre-programmed list of tutorial videos
        if ( Math.random() < 0.5 )
            youtubeVideoId = "DJIhEyMQ0TI";
        else
            youtubeVideoId = "QUKYKhK57sc";


        // However, allow user to override if setup to do so
        String overrideId = SettingsManager.getAlexaTutorialYouTubeID();
        // A stored override replaces the pick only when, trimmed, it is longer than 10 characters;
        // null, blank or shorter values are ignored, and the untrimmed value is what gets used.
        if ( overrideId != null && overrideId.trim().length() > 10 )
            youtubeVideoId = overrideId;

        // Three steps are tried in order: the vnd.youtube scheme for an installed YouTube app,
        // then a plain http watch URL for any browser, and last a toast plus copying that URL to
        // the clipboard.
        try
        {
            // First try to open in YouTube app
            Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + youtubeVideoId));
            startActivity(appIntent);
        }
        catch (Exception e)
        {
            try
            {
                // Then try standard Intent
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + youtubeVideoId));
                startActivity(webIntent);
            }
            catch (Exception e1)
            {
                // Then yield and copy link to clipboard instead -->
                String url = "http://www.youtube.com/watch?v=" + youtubeVideoId;
                showToastErrorMessage("Unable to open YouTube link: " + url);

                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // The clip is labelled with the application name, and the URL is its text.
                ClipData clip = ClipData.newPlainText(PluginApplication.getApplicationName(), url);
                clipboard.setPrimaryClip(clip);
                showToastMessage("Link copied to clipboard");
            }
        }

    }// end onGroupAlexaVideoTutorialClicked() -------------------------------------------------

    /**
     * Keeps only devices that are both supported and on/off capable, then adds every AlexaDevice.
     * For example, 10 DeviceInfo entries of which 7 pass and 5 Alexa devices give a list of 12.
     */
    protected void initialiseData()
    {
        ArrayList<Object> list = new ArrayList<>();

        ArrayList<DeviceInfo> deviceList = DataManager.getInstance().getSupportedDeviceArrayList(false);
        // Copy (but only those that can be turned on and off)
        for (DeviceInfo deviceInfo : deviceList)
        {
            if (deviceInfo.checkSupported() && deviceInfo.checkOnOffDevice())
            {
                list.add(deviceInfo);
            }
        }

        ArrayList<AlexaDevice> alexaDevices = DataManager.getInstance().getAlexaDeviceArrayList(false);

        for (AlexaDevice alexaDevice : alexaDevices)
        {
            list.add(alexaDevice);
        }

        // The new list is swapped in under the same lock that updateStatusTextUI takes to read its
        // size, so the count comes from one whole list.
        synchronized (SYNCHRONIZE_DATA_ARRAY)
        {
            dataArray = list;
        }

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Passing -1 and null makes updateStatusTextUI use the stored server count and
                // address.
                updateStatusTextUI(-1, null);
            }
        });

    }// end initialiseData() -------------------------------------------------------------------

    /**
     * A negative numRunning or a null localIpAddress means use the value stored in SettingsManager
     * instead; event handlers pass a real value for just one of the two.
     */
    public void updateStatusTextUI(int numRunning, String localIpAddress)
    {
        int numRunningAlexaWebServers = SettingsManager.getInstance(this).getNumberOfAlexaWebServersRunning();

        if ( numRunning >= 0 )
            numRunningAlexaWebServers = numRunning;

        String lastKnownAlexaWebServerAddress = SettingsManager.getInstance(this).getLastKnownAlexaWebServerAddress();

        if ( localIpAddress != null )
            lastKnownAlexaWebServerAddress = localIpAddress;

        boolean isServiceRunning = AppUtils.isServiceRunning(AlexaSettingsActivity.this, AlexaService.class);

        // The label shows only while the service runs and the server count is zero or more;
        // otherwise it is hidden and emptied.
        if (        isServiceRunning == true
                &&  numRunningAlexaWebServers >= 0  )
        {
            // Get count in a thread-safe way -->
            int totalDevicesCount;

            synchronized (SYNCHRONIZE_DATA_ARRAY)
            {
                // Data may not be loaded yet when an event arrives
                totalDevicesCount = dataArray != null ? dataArray.size() : 0;
            }

            // Each web server handles up to 25 devices
            int totalWebserverCount = 0;

            if (totalDevicesCount > 0)
                totalWebserverCount = (int) Math.ceil(totalDevicesCount / 25.0f);

            try
            {
                // The formatted string takes four arguments in order: running servers, needed
                // servers, device count and address.
                String string = getString(R.string.num_alexa_webservers_active, numRunningAlexaWebServers, totalWebserverCount, totalDevicesCount, lastKnownAlexaWebServerAddress);
                this.lblStatus.setText(string);
                this.lblStatus.setVisibility(View.VISIBLE);
            }
            catch (Exception ignored)
            {
            }
        }
        else
        {
            this.lblStatus.setVisibility(View.GONE);
            this.lblStatus.setText("");
        }

    }// end updateStatusTextUI() ---------------------------------------------------------------

    /**
     * EventBus calls this on the main thread for each posted NumAlexaWebServer; negative counts
     * are dropped, and a valid count replaces only the stored count in the status line.
     */
    public void onEventMainThread(NumAlexaWebServer model)
    {
        if ( model.actualCount >= 0 )
            updateStatusTextUI(model.actualCount, null);
    }

    /**
     * Handles LastKnownAlexaServerAddress the same way: a null address is dropped, and otherwise
     * only the address is replaced while the server count comes from settings.
     */
    public void onEventMainThread(LastKnownAlexaServerAddress model)
    {
        if ( model.localIpAddress != null )
            updateStatusTextUI(-1, model.localIpAddress);
    }

}// end class AlexaSettingsActivity ========================================================
