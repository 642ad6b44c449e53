/*
 * Adds a default-IP row to subclass screens when the device has several network interfaces. The
 * row shows the stored address and opens a picker of the network IP and MAC pairs.
 * resolveDefaultIpAddress gives a listener the stored address when still usable. It prompts when
 * none is stored with several interfaces, or when the stored one is stale. Otherwise it falls back
 * to the first Wi-Fi or Ethernet address.
 */
package us.renlavex.tasker.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import us.renlavex.tasker.R;
import us.renlavex.tasker.dialog.DialogSelectDefaultIpAddress;
import us.renlavex.tasker.managers.SettingsManager;
import us.renlavex.tasker.utils.NetworkUtils;

/**
 * Extends Base Activity to select and display the default IP configuration. The configuration view is added at
 * onStart to the view returned by getIpConfigurationParentViewId, which subclasses must implement.
 */
public abstract class BaseBridgeSettingsActivity extends BaseActivity {
    private View mIpConfigView;
    private TextView mIpConfigLabel;

    /**
     * Each click opens a fresh picker; the choice is saved as the default and shown in the label.
     */
    private View.OnClickListener mOnIpConfigClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DialogSelectDefaultIpAddress dialog  = new DialogSelectDefaultIpAddress(BaseBridgeSettingsActivity.this, NetworkUtils.getNetworkIpAndMacPairs()) {
                @Override
                public void onSelected(String value) {
                    SettingsManager.getInstance(BaseBridgeSettingsActivity.this).setDefaultNetworkIP(value);
                    setIpConfigViewLabel(value);
                }
            };
            dialog.show();
        }
    };

    protected abstract int getIpConfigurationParentViewId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onStart() {
        super.onStart();

        if (NetworkUtils.hasManyNetworkInterfaces()) {
            // This guard stops the row from being added again on each onStart.
            if (mIpConfigView == null) {
                ViewGroup parentView = (ViewGroup) findViewById(getIpConfigurationParentViewId());
                mIpConfigView = getLayoutInflater().inflate(R.layout.default_ip_setting, parentView, false );
                mIpConfigView.setOnClickListener(mOnIpConfigClickListener);

                mIpConfigLabel = (TextView) mIpConfigView.findViewById(R.id.labelIpConfig);

                String config_ip_address = SettingsManager.getInstance(this).getDefaultNetworkIP();
                setIpConfigViewLabel(config_ip_address);
                // If the subclass id matches no view, the row is built and labeled but never
                // attached. Because the field is then non-null, later onStart calls do not try
                // again.
                if(parentView != null){
                    parentView.addView(mIpConfigView);
                }
            }
        }
    }

    /**
     * True only when there are several interfaces and no address is stored.
     */
    boolean defaultIpNeeded( final String config_ip_address) {
        return NetworkUtils.hasManyNetworkInterfaces() && config_ip_address == null;
    }

    /**
     * True when an address is stored but NetworkUtils.getFirstWifiOrEthernetIpAddress returns null
     * for it.
     */
    boolean defaultIpNoLongerValid(final String config_ip_address) {
        return NetworkUtils.getFirstWifiOrEthernetIpAddress(config_ip_address) == null && config_ip_address != null;
    }

    /**
     * Checked in order: missing default, then stale default, then the stored address in the
     * details text. Does nothing until onStart has built the label.
     */
    protected void setIpConfigViewLabel(String config_ip_address) {
        if (mIpConfigLabel != null) {
            if (defaultIpNeeded( config_ip_address)) {
                mIpConfigLabel.setText(getString(R.string.no_config_default_ip_address));
            } else if (defaultIpNoLongerValid(config_ip_address)) {
                mIpConfigLabel.setText(getString(R.string.invalid_config_ip_address_warning));
            } else {
                mIpConfigLabel.setText(getString(R.string.config_default_ip_address_details,config_ip_address ));
            }
        }
    }

    interface IpAddressResultListener {
        void onResult(String ipAddress);
    }

    /**
     * In the prompt branch, the listener fires only after the user picks, before the label and
     * stored default are updated. Otherwise it fires at once. A null listener is accepted.
     */
    protected void resolveDefaultIpAddress(final IpAddressResultListener listener) {
        String config_ip_address = SettingsManager.getInstance(this).getDefaultNetworkIP();
        if (defaultIpNeeded(config_ip_address) || defaultIpNoLongerValid(config_ip_address)) {
            DialogSelectDefaultIpAddress dialog  = new DialogSelectDefaultIpAddress(BaseBridgeSettingsActivity.this, NetworkUtils.getNetworkIpAndMacPairs()) {
                @Override
                public void onSelected(String value) {
                    if (listener != null) {
                        listener.onResult(value);
                    }
                    setIpConfigViewLabel(value);
                    SettingsManager.getInstance(BaseBridgeSettingsActivity.this).setDefaultNetworkIP(value);
                }
            };
            dialog.show();

        } else {
            if (config_ip_address != null && listener != null) {
                listener.onResult(config_ip_address);
            } else if (listener != null) {
                // Reached when nothing is stored and there are not several interfaces. The
                // fallback address is passed on without being saved.
                listener.onResult(NetworkUtils.getFirstWifiOrEthernetIpAddress(null));
            }
        }
    }
}
