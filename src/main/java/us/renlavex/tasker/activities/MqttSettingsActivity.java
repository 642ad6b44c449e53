/*
 * Settings screen for the MQTT client, where each row toggles or edits one value held by
 * SettingsManager and updates its label, and the enable row starts or stops MQTTService.
 * configureWithData must run after initUI because it uses the views that initUI looks up; it seeds
 * each control from SettingsManager or, for the enable box, from whether MQTTService is running,
 * and wires each row's click handler. Broker IP and port are edited in MaterialDialog input
 * dialogs and credentials in DialogSelectUsernamePassword, and each saves to SettingsManager
 * before refreshing its label.
 */
package us.renlavex.tasker.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import us.renlavex.tasker.DialogSelectUsernamePassword;
import us.renlavex.tasker.R;
import us.renlavex.tasker.managers.SettingsManager;
import us.renlavex.tasker.service.MQTTService;
import us.renlavex.tasker.thread.BgThread;
import us.renlavex.tasker.utils.AppUtils;
import us.renlavex.tasker.utils.NetworkUtils;

public class MqttSettingsActivity extends BaseBridgeSettingsActivity {

    private CheckBox chkEnableMQTT;
    private CheckBox chkEnableAutoStart;
    private CheckBox chkEnableAuthentication;
    private TextView mTxtBrokerIP;
    private TextView mTxtMQTTPort;
    private TextView mTxtUsername;
    private TextView mTxtPassword;

    /**
     * Row containers that take the clicks; the click handlers are attached to these rows rather
     * than to the check boxes.
     */
    private View mGrpEnableMQTT;
    private View mGrpEnableAutoStart;
    private View mGrpBrokerIP;
    private View mGrpMQTTPort;
    private View mGrpEnableAuthentication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mqtt_settings);
        initUI();

        configureWithData();
    }

    private void initUI(){
        mGrpEnableMQTT = findViewById(R.id.mGrpEnableMQTT);
        chkEnableMQTT = (CheckBox) findViewById(R.id.chkToastEnableMQTT);
        mGrpEnableAutoStart = findViewById(R.id.mGrpEnableAutoStart);
        chkEnableAutoStart = (CheckBox) findViewById(R.id.chkToastAutostart);
        mGrpBrokerIP = findViewById(R.id.mGrpBrokerIp);
        mTxtBrokerIP = (TextView) findViewById(R.id.lblToastDetails2);
        mGrpMQTTPort = findViewById(R.id.mGrpMQTTPort);
        mTxtMQTTPort = (TextView) findViewById(R.id.lblToastDetails4);
        mGrpEnableAuthentication = findViewById(R.id.mGrpEnableMQTTAuthentication);
        chkEnableAuthentication = (CheckBox) findViewById(R.id.chkEnableAuth);
        mTxtUsername = (TextView) findViewById(R.id.lblUsername);
        mTxtPassword = (TextView) findViewById(R.id.lblPassword);
    }

    private void configureWithData(){
        // enable mqtt service
        boolean isServiceRunning = AppUtils.isServiceRunning(MqttSettingsActivity.this, MQTTService.class);
        // The enable box reflects whether MQTTService is running at this moment, not a stored
        // setting.
        chkEnableMQTT.setChecked(isServiceRunning);
        mGrpEnableMQTT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtnEnableMQTTClicked();
            }
        });

        // enable autostart
        boolean isEnableAutoStart = SettingsManager.getInstance(this).isMQTTAutostart();
        chkEnableAutoStart.setChecked(isEnableAutoStart);
        mGrpEnableAutoStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtnEnableAutoStartClicked();
            }
        });

        // broker ip
        mGrpBrokerIP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtnBrokerIPClicked();
            }
        });
        String brokerIp = SettingsManager.getInstance(this).getMQTTBrokerIP();
        updateBrokerIPText(brokerIp);

        // Mqtt port
        mGrpMQTTPort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtnMQTTPortClicked();
            }
        });
        int port = SettingsManager.getInstance(this).getMQTTPort();
        updateMQTTPortText(String.valueOf(port));

        // username, password
        boolean isLoginEnabled = SettingsManager.getInstance(this).isMQTTAuthenticationEnabled();
        chkEnableAuthentication.setChecked(isLoginEnabled);
        mGrpEnableAuthentication.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtnEnableAuthenticationClicked();
            }
        });
        updateUsernameAndPassword();
    }

    private void onBtnEnableMQTTClicked(){
        // A running service means this tap stops it; otherwise the tap tries to start it.
        boolean shouldStop = AppUtils.isServiceRunning(null, MQTTService.class);
        if (shouldStop){
            showToastErrorMessage("Stopping " + getString(R.string.mqtt_client) + "...");

            chkEnableMQTT.setChecked(false);
            // Keep-alive is cleared and the box unchecked first; the stop itself is handed to the
            // BgThread handler instead of being called here.
            SettingsManager.getInstance(MqttSettingsActivity.this).setEnableKeepAliveMqtt(false);
            BgThread.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    stopService(new Intent(MqttSettingsActivity.this, MQTTService.class));
                }
            });
        }else{
            // no ip address => stop and start enable switch
            if (NetworkUtils.hasValidInterfaceWithIpAddress() == false){
                showToastErrorMessage("Not connected to any network!");

                chkEnableMQTT.setChecked(false);
                stopService(new Intent(this, MQTTService.class));
            }else{
                // Keep-alive is saved as enabled before startService; the box is then set from the
                // running check, which can still read false because startService returns before
                // the service has started.
                SettingsManager.getInstance(this).setEnableKeepAliveMqtt(true);
                startService(new Intent(this, MQTTService.class));
                boolean isServiceRunning = AppUtils.isServiceRunning(MqttSettingsActivity.this, MQTTService.class);
                chkEnableMQTT.setChecked(isServiceRunning);
            }
        }
    }

    /**
     * The stored broker IP is the prefilled text, and the true flag allows empty input, so an
     * empty string can be saved and shown as "IP: ".
     */
    public void onBtnBrokerIPClicked(){
        String brokerIP = SettingsManager.getInstance(this).getMQTTBrokerIP();
        new MaterialDialog.Builder(this)
                .title(getString(R.string.mqtt_settings_broker_ip_address))
                .content(getString(R.string.mqtt_settings_enter_broker_ip_address))
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input("eg: 192.168.1.123", brokerIP, true, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        // The label and the stored setting get the same raw text; it is not
                        // checked as an address.
                        updateBrokerIPText(input.toString());
                        SettingsManager.getInstance(MqttSettingsActivity.this).setMQTTBrokerIP(input.toString());
                        dialog.dismiss();
                    }
                })
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .show();
    }

    public void onBtnMQTTPortClicked(){
        int mqttPort = SettingsManager.getInstance(this).getMQTTPort();
        // The number input type limits the keyboard to digits, but empty input is allowed, so
        // parsing below can fail.
        new MaterialDialog.Builder(this)
                .title(getString(R.string.mqtt_settings_port))
                .content(getString(R.string.mqtt_settings_enter_port))
                .inputType(InputType.TYPE_CLASS_NUMBER)
                .input("1883", String.valueOf(mqttPort), true, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        // empty or out-of-range input keeps the current port
                        int newPort;
                        try {
                            // Parsing fails on empty text or on digits beyond int range, e.g. ""
                            // or "99999999999", and the dialog then closes with the stored port
                            // unchanged.
                            newPort = Integer.parseInt(input.toString());
                        } catch (NumberFormatException e) {
                            dialog.dismiss();
                            return;
                        }
                        // The label shows the raw input rather than newPort, so typing "01883"
                        // stores 1883 but shows "Port: 01883".
                        updateMQTTPortText(input.toString());
                        SettingsManager.getInstance(MqttSettingsActivity.this).setMQTTPort(newPort);
                        dialog.dismiss();
                    }
                })
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .show();
    }

    public void updateBrokerIPText(String value){
        String text = "IP: " + value;
        mTxtBrokerIP.setText(text);
    }

    public void updateMQTTPortText(String value){
        String text = "Port: " + value;
        mTxtMQTTPort.setText(text);
    }

    /**
     * Toggles whether the Mqtt service is started automatically.
     */
    private void onBtnEnableAutoStartClicked() {
        // The new state is the inverse of the box, e.g. an unchecked box gives true, which is both
        // shown and stored.
        boolean isAutoStartEnabled = (chkEnableAutoStart.isChecked() == false) ? true : false;

        chkEnableAutoStart.setChecked(isAutoStartEnabled);
        SettingsManager.getInstance(MqttSettingsActivity.this).setMQTTAutostart(isAutoStartEnabled);
    }

    public void onBtnEnableAuthenticationClicked(){
        // Turning off takes effect at once; turning on opens the credentials dialog, and the box
        // is checked only when its onComplete reports isAuthEnabled as true.
        boolean shouldEnableAuthentication = (chkEnableAuthentication.isChecked() == false) ? true : false;

        if (!shouldEnableAuthentication) {
            SettingsManager.getInstance(MqttSettingsActivity.this).setMQTTEnableAuthentication(false);
            chkEnableAuthentication.setChecked(false);
        } else{
            String username = SettingsManager.getInstance(this).getMQTTUsername();
            String password = SettingsManager.getInstance(this).getMQTTPassword();
            // The dialog is prefilled with the stored credentials; onComplete saves all three
            // values before the labels are read back from SettingsManager.
            new DialogSelectUsernamePassword(this, username, password){
                @Override
                public void onComplete(String username, String password, boolean isAuthEnabled) {
                    SettingsManager.getInstance(MqttSettingsActivity.this).setMQTTUsername(username);
                    SettingsManager.getInstance(MqttSettingsActivity.this).setMQTTPassword(password);
                    SettingsManager.getInstance(MqttSettingsActivity.this).setMQTTEnableAuthentication(isAuthEnabled);

                    chkEnableAuthentication.setChecked(isAuthEnabled);

                    updateUsernameAndPassword();
                }
            }.show();
        }
    }

    /**
     * Both labels come from the stored values through format strings, so they show what was saved
     * rather than what a dialog held.
     */
    private void updateUsernameAndPassword(){
        String username = SettingsManager.getInstance(this).getMQTTUsername();
        String password = SettingsManager.getInstance(this).getMQTTPassword();

        String usernameString = getString(R.string.text_username, username);
        String passwordString = getString(R.string.text_password, password);
        mTxtUsername.setText(usernameString);
        mTxtPassword.setText(passwordString);
    }

    /**
     * Supplies 0 as the IP configuration parent view id to the base class.
     */
    @Override
    protected int getIpConfigurationParentViewId() {
        return 0;
    }
}
