/*
 * Settings screen for the built-in HTTP server. It starts and stops WebServerService, stores the
 * port, auto-start flag and login credentials through SettingsManager, and shows the URL of the
 * web console. onCreate binds the views in initUi, then configureWithData seeds each checkbox from
 * stored settings or the live service state and attaches the row click handlers. Starting the
 * server runs as a chain: a network check, address resolution in the base class, a port dialog,
 * then handleNewWebServerPort, which saves the port and starts the service. Starting, cancelling,
 * stopping and every port update refresh the console hint so it tracks whether the service is
 * running.
 */
package us.renlavex.tasker.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import us.renlavex.tasker.DialogSelectUsernamePassword;
import us.renlavex.tasker.R;
import us.renlavex.tasker.dialog.DialogSelectPortNumber;
import us.renlavex.tasker.managers.SettingsManager;
import us.renlavex.tasker.service.WebServerService;
import us.renlavex.tasker.utils.AppUtils;
import us.renlavex.tasker.utils.NetworkUtils;

public class HttpBridgeSettingsActivity extends BaseBridgeSettingsActivity {

    private final String TAG = getClass().getSimpleName();

    private View mGrpEnableWebServer;
    private CheckBox chkEnableWebServer;
    private TextView mTxtWebServerPort;

    private View mGrpEnableAutoStart;
    private CheckBox chkEnableAutoStart;

    private View mGrpEnableAuthentication;
    private CheckBox chkEnableAuthentication;

    private TextView mTxtUsername;
    private TextView mTxtPassword;

    private View mGrpWebConsoleInstructions;
    private TextView mTxtWebConsole;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_http_bridge_settings);
        setTitle(getString(R.string.api_server));

        initUi();

        configureWithData();
    }

    @Override
    protected int getIpConfigurationParentViewId() {
        return R.id.grpOptionList;
    }


    //region init UI
    private void initUi() {
        // Each row pairs a clickable group with a checkbox. Clicks are attached to the group, and
        // the handlers set the checkbox state themselves.
        mGrpEnableWebServer = findViewById(R.id.mGrpEnableWebServer);
        chkEnableWebServer = (CheckBox) findViewById(R.id.chkToast1);
        mTxtWebServerPort = (TextView) findViewById(R.id.lblToastDetails1);

        mGrpEnableAutoStart = findViewById(R.id.mGrpEnableAutoStart);
        chkEnableAutoStart = (CheckBox) findViewById(R.id.chkToast2);

        mGrpEnableAuthentication = findViewById(R.id.mGrpEnableAuthentication);
        chkEnableAuthentication = (CheckBox) findViewById(R.id.chkToast3);

        mGrpWebConsoleInstructions = findViewById(R.id.mGrpWebConsoleInstructions);
        mTxtWebConsole = (TextView) findViewById(R.id.lblToastDetails4);

        mTxtUsername = (TextView) findViewById(R.id.lblUsername);
        mTxtPassword = (TextView) findViewById(R.id.lblPassword);

        updateUsernameAndPassword();
    }

    private void configureWithData() {
        // The web server checkbox reflects whether the service is actually running rather than a
        // stored preference.
        boolean isServiceRunning = AppUtils.isServiceRunning(this, WebServerService.class);
        chkEnableWebServer.setChecked(isServiceRunning);
        mGrpEnableWebServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtnEnableWebServerClicked();
            }
        });

        int webServerPort = SettingsManager.getInstance(this).getWebServerPort();
        updateTxtWebServerPort(webServerPort);


        boolean isEnableAutoStart = SettingsManager.getInstance(this).getWebServerAutoStart();
        chkEnableAutoStart.setChecked(isEnableAutoStart);
        mGrpEnableAutoStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtnEnableAutoStartClicked();
            }
        });


        boolean isLoginEnabled = SettingsManager.getInstance(this).isEnableHttpBridgeAuthenticationEnabled();
        chkEnableAuthentication.setChecked(isLoginEnabled);
        mGrpEnableAuthentication.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtnEnableAuthenticationClicked();
            }
        });
        updateUsernameAndPassword();

        updateWebConsoleText();
    }
    //endregion


    //region actions
    private void onBtnEnableWebServerClicked() {
        // The checkbox is not consulted. The live service state alone decides whether a click
        // stops or starts the server.
        boolean shouldStop = AppUtils.isServiceRunning(this, WebServerService.class);
        if (shouldStop) {
            showToastErrorMessage("Stopping " + getString(R.string.api_server) + "...");
            stopWebServer();
            return;
        }


        // Starting is refused when no interface has an IP address, and cancelStartingWebServer
        // forces the checkbox off.
        if (!NetworkUtils.hasValidInterfaceWithIpAddress()) {
            showToastErrorMessage("Not connected to any network!");
            cancelStartingWebServer();
            return;
        }

        // The port dialog opens inside the address callback, so a port is asked for only after the
        // address step completes.
        resolveDefaultIpAddress(new IpAddressResultListener() {
            @Override
            public void onResult(String ipAddress) {

                new DialogSelectPortNumber(HttpBridgeSettingsActivity.this) {
                    @Override
                    public void onComplete(int webServerPort) {
                        handleNewWebServerPort(webServerPort);
                    }
                }.show();
            }
        });
    }

    /**
     * Used when a start is abandoned. Unlike stopWebServer, it leaves the keep-alive setting
     * untouched.
     */
    private void cancelStartingWebServer() {
        // keep the switch in the OFF position
        chkEnableWebServer.setChecked(false);
        stopService(new Intent(this, WebServerService.class));

        updateWebConsoleText();
    }

    private void stopWebServer() {
        chkEnableWebServer.setChecked(false);

        // Clearing keep-alive here mirrors handleNewWebServerPort, which sets it before starting.
        SettingsManager.getInstance(this).setEnableKeepAlive(false);
        stopService(new Intent(this, WebServerService.class));
        updateWebConsoleText();
    }


    private void handleNewWebServerPort(int webServerPort) {
        // The port and keep-alive are stored before startService, so both are in place when the
        // service is asked to start.
        SettingsManager.getInstance(this).setWebServerPort(webServerPort);
        SettingsManager.getInstance(this).setEnableKeepAlive(true);
        startService(new Intent(this, WebServerService.class));


        // The checkbox is set from a fresh running check rather than assumed true after
        // startService.
        boolean isServiceRunning = AppUtils.isServiceRunning(this, WebServerService.class);
        chkEnableWebServer.setChecked(isServiceRunning);

        updateTxtWebServerPort(webServerPort);
    }

    private void updateTxtWebServerPort(int webServerPort) {
        // Each port update also rebuilds the console URL, because the URL embeds the port.
        mTxtWebServerPort.setText(getString(R.string.web_server_port, webServerPort));
        updateWebConsoleText();
    }

    private void onBtnEnableAutoStartClicked() {
        // toggle
        boolean shouldAutoStart = !chkEnableAutoStart.isChecked();
        chkEnableAutoStart.setChecked(shouldAutoStart);

        SettingsManager.getInstance(this).setWebServerAutoStart(shouldAutoStart);
    }

    private void onBtnEnableAuthenticationClicked() {
        // Unchecking disables authentication at once and leaves the stored credentials in place.
        // Checking opens a dialog prefilled with those credentials.
        boolean shouldEnableAuthentication = !chkEnableAuthentication.isChecked();

        if (!shouldEnableAuthentication) {
            SettingsManager.getInstance(HttpBridgeSettingsActivity.this).setEnableHttpBridgeAuthentication(false);
            chkEnableAuthentication.setChecked(false);

            return;
        }


        String username = SettingsManager.getInstance(this).getUsername();
        String password = SettingsManager.getInstance(this).getPassword();
        new DialogSelectUsernamePassword(this, username, password) {
            @Override
            public void onComplete(String username, String password, boolean isAuthEnabled) {
                SettingsManager.getInstance(HttpBridgeSettingsActivity.this).setUsername(username);
                SettingsManager.getInstance(HttpBridgeSettingsActivity.this).setPassword(password);
                SettingsManager.getInstance(HttpBridgeSettingsActivity.this).setEnableHttpBridgeAuthentication(isAuthEnabled);

                chkEnableAuthentication.setChecked(isAuthEnabled);
                updateUsernameAndPassword();
            }
        }.show();

    }

    private void updateUsernameAndPassword() {
        String username = SettingsManager.getInstance(this).getUsername();
        String password = SettingsManager.getInstance(this).getPassword();

        // Both values are formatted into string resources as stored. This runs again after the
        // credentials dialog completes.
        String usernameString = getString(R.string.text_username, username);
        String passwordString = getString(R.string.text_password, password);

        mTxtUsername.setText(usernameString);
        mTxtPassword.setText(passwordString);
    }

    private void updateWebConsoleText() {
        // The hint block is visible only while the service runs, but the text is rebuilt on every
        // call, so it is current when the block reappears.
        boolean isServiceRunning = AppUtils.isServiceRunning(this, WebServerService.class);
        mGrpWebConsoleInstructions.setVisibility(isServiceRunning ? View.VISIBLE: View.GONE);

        int webServerPort = SettingsManager.getInstance(this).getWebServerPort();
        String ipAddress = NetworkUtils.getLocalIpAddressByMultipleLogics();
        String url = "http://" + ipAddress + ":" + webServerPort;

        String message = getString(R.string.txt_web_console_details, url);
        Spannable spannable = new SpannableString(message);

        // dim the whole message, then highlight the URL part
        int urlStartingIndex = message.indexOf(url);
        // Example: if the URL starts at index 10 and is 26 characters long, the whole message gets
        // the subtitle colour, and characters 10 up to 36 also get the value colour.
        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.settings_subtitle_50)),
                0,
                message.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.settings_value)),
                urlStartingIndex,
                urlStartingIndex + url.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        mTxtWebConsole.setText(spannable, TextView.BufferType.SPANNABLE);
    }
    //endregion
}
