/*
 * Renders DeviceInfo rows with a name, a detail line, a status line and optional special
 * instructions. getView clears a recycled row and then derives each label from the model. The
 * detail text uses the temperature unit from SettingsManager. The status text comes either from
 * the support check or from the device's friendly status. The status and instruction labels are
 * collapsed whenever their text is blank.
 */
package us.renlavex.tasker.apdaters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.example.broadlinksdkdemo.DeviceInfo;

import java.util.ArrayList;

import us.renlavex.tasker.R;
import us.renlavex.tasker.managers.SettingsManager;

/**
 * - Adapter being used to populate a listview with a list of devices
 * - Has its own layout file
 */
public class DeviceListAdapter extends ArrayAdapter<DeviceInfo> {
    Context mContext;


    /**
     * Custom adapter constructor
     * @param context
     * @param objects
     */
    public DeviceListAdapter(Context context, ArrayList<DeviceInfo> objects) {
        super(context, R.layout.row_device_list, objects);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());

            convertView = inflater.inflate(R.layout.row_device_list, parent, false);

            convertView.setTag(new ViewHolder(convertView));
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        String strDeviceName;
        String strDeviceInfo;
        String strDeviceOnlineStatus;
        String strSpecialInstructions;
        boolean hasSpecialInstructions;
        boolean isSupported;
        int onlineStatusColor;
        boolean fahrenheit;

        DeviceInfo model = getItem(position);

        // Clearing and hiding before the null check means a null item shows a blank row instead of
        // the previous device's data.
        holder.lblDeviceName.setText("");
        holder.lblDeviceInfo.setText("");
        holder.lblDeviceOnlineStatus.setText("");
        holder.lblSpecialInstructions.setText("");

        holder.lblDeviceOnlineStatus.setVisibility(View.GONE);
        holder.lblSpecialInstructions.setVisibility(View.GONE);


        if (model != null) {
            strDeviceName = model.name;
            // The unit is read on every bind, so a settings change appears on the next redraw
            // without rebuilding the adapter.
            fahrenheit = SettingsManager.getInstance(mContext).isTemperatureFahrenheit();
            // Of the displayString arguments, only the last depends on settings; the other flags
            // are fixed for this list.
            strDeviceInfo = model.displayString(false, true, true, true, fahrenheit);
            strDeviceOnlineStatus = "";


            isSupported = model.checkSupported(true);
            // An unsupported device shows the not-supported text. A supported one shows
            // getFriendlyStatus, or nothing if that returns null.
            if (!isSupported) {
                strDeviceOnlineStatus = mContext.getString(R.string.device_not_supported);
            } else {
                String friendlyStatus = model.getFriendlyStatus(true);
                if (friendlyStatus != null) {
                    strDeviceOnlineStatus = friendlyStatus;
                }
            }

            // Red marks unsupported devices; every other status uses the settings_subtitle_50
            // colour.
            onlineStatusColor = getContext().getResources().getColor(!isSupported ? R.color.red : R.color.settings_subtitle_50);


            strSpecialInstructions = model.specialInstructions(mContext);
            hasSpecialInstructions = false;
            // Whitespace-only instructions count as none: for example, "  " trims to length 0 and
            // the label stays GONE.
            if (strSpecialInstructions != null && strSpecialInstructions.trim().length() > 0) {
                hasSpecialInstructions = true;
            }


            holder.lblDeviceName.setText(strDeviceName);
            holder.lblDeviceInfo.setText(strDeviceInfo);
            holder.lblDeviceOnlineStatus.setText(strDeviceOnlineStatus);
            holder.lblDeviceOnlineStatus.setTextColor(onlineStatusColor);
            // Trimming here means a status made only of spaces also collapses the label.
            holder.lblDeviceOnlineStatus.setVisibility(strDeviceOnlineStatus.trim().length() > 0 ? View.VISIBLE : View.GONE);
            holder.lblSpecialInstructions.setText( (hasSpecialInstructions ? strSpecialInstructions : ""));
            holder.lblSpecialInstructions.setVisibility( (hasSpecialInstructions ? View.VISIBLE : View.GONE));

        }

        return convertView;
    }

    /*
     All inner layout views for row are grouped here
     */
    static class ViewHolder {
        TextView lblDeviceName;
        TextView lblDeviceInfo;
        TextView lblDeviceOnlineStatus;
        TextView lblSpecialInstructions;

        /**
         * The four labels are looked up once per inflated row, not on every bind.
         */
        public ViewHolder(View parent) {
            lblDeviceName = (TextView)parent.findViewById(R.id.lblDeviceName);
            lblDeviceInfo = (TextView)parent.findViewById(R.id.lblDeviceInfo);
            lblDeviceOnlineStatus = (TextView)parent.findViewById(R.id.lblDeviceOnlineStatus);
            lblSpecialInstructions = (TextView)parent.findViewById(R.id.lblSpecialInstructions);
        }
    }


}
