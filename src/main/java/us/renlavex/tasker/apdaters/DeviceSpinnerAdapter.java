/*
 * Adapter for a Spinner of DeviceInfo items. Both the closed box (getView) and the open dropdown
 * rows (getDropDownView) use row_device_list and the shared viewHandler. viewHandler fills the
 * name, detail, status and special instructions as DeviceListAdapter does. It also gives the row a
 * background when its position equals mSelectedPosition. Only setSelectedPosition writes that
 * field, so the caller must keep it in step, and rows already drawn change only when they are next
 * bound.
 */
package us.renlavex.tasker.apdaters;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.broadlinksdkdemo.DeviceInfo;

import java.util.List;

import us.renlavex.tasker.R;
import us.renlavex.tasker.managers.SettingsManager;

/**
 * Adapter for the device spinner.
 * Uses row_device_list layout like other device lists, with a background
 * highlighting the selected row.
 */
public class DeviceSpinnerAdapter extends ArrayAdapter<DeviceInfo> {

    /**
     * This field starts at 0, so the first item is highlighted until setSelectedPosition is
     * called.
     */
    private int mSelectedPosition;

    public void setSelectedPosition(int position) {
        mSelectedPosition = position;
    }

    private Context mContext;
    private LayoutInflater mInflater;
    private int mResource;
    private List<DeviceInfo> items;

    // Constructors
    public DeviceSpinnerAdapter(@NonNull Context context, @LayoutRes int resource,
                                @NonNull List objects) {
        super(context, resource, objects);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mResource = resource;
        // The given list becomes the base adapter's data, and viewHandler reads it through
        // getItem.
        items = objects;
    }

    /**
     * getView:
     * this method renders the selected item in the box.
     */
    @Override
    @NonNull
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent){

        //check for reuse, otherwise initialize
        if(convertView == null){
            // Inflating with a null parent means the root layout_* attributes in the XML are not
            // applied against the spinner.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.row_device_list, null, false);
            convertView.setTag(new ViewHolder(convertView));
        }

        // Sharing viewHandler keeps the closed box and the dropdown rows identical apart from the
        // selection background.
        viewHandler(convertView, position);

        return convertView;
    }

    /**
     * getDropDownView:
     * this renders the dropdown rows when the box is expanded.
     */
    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // reusing the old view
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.row_device_list, null, false);
            convertView.setTag(new ViewHolder(convertView));
        }

        viewHandler(convertView, position);

        return convertView;
    }


    static class ViewHolder {
        LinearLayout grpRow;
        TextView lblDeviceName;
        TextView lblDeviceInfo;
        TextView lblDeviceOnlineStatus;
        TextView lblSpecialInstructions;

        public ViewHolder(View parent) {
            // grpRow is the row container and the view that receives the selection background.
            grpRow = (LinearLayout)parent.findViewById(R.id.grpRowDevice);
            lblDeviceName = (TextView)parent.findViewById(R.id.lblDeviceName);
            lblDeviceInfo = (TextView)parent.findViewById(R.id.lblDeviceInfo);
            lblDeviceOnlineStatus = (TextView)parent.findViewById(R.id.lblDeviceOnlineStatus);
            lblSpecialInstructions = (TextView)parent.findViewById(R.id.lblSpecialInstructions);
        }
    }

    //
    // Main logic for filling in the rows
    //
    private void viewHandler(View convertView, int position) {
        // The labels are written only inside the null check, so a null item leaves the view's
        // current contents as they were.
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

        if (model != null) {
            strDeviceName = model.name;
            // The unit is read on every bind, so a changed setting appears the next time a row is
            // drawn.
            fahrenheit = SettingsManager.getInstance(mContext).isTemperatureFahrenheit();
            strDeviceInfo = model.displayString(false, true, true, true, fahrenheit);
            strDeviceOnlineStatus = "";


            isSupported = model.checkSupported(true);
            if (!isSupported) {
                strDeviceOnlineStatus = mContext.getString(R.string.device_not_supported);
            } else {
                String friendlyStatus = model.getFriendlyStatus(true);
                if (friendlyStatus != null) {
                    strDeviceOnlineStatus = friendlyStatus;
                }
            }

            // Supported devices use the settings_value colour here, not the settings_subtitle_50
            // colour of the device list.
            onlineStatusColor = getContext().getResources().getColor(!isSupported ? R.color.red : R.color.settings_value);


            strSpecialInstructions = model.specialInstructions(mContext);
            hasSpecialInstructions = false;
            if (strSpecialInstructions != null && strSpecialInstructions.trim().length() > 0) {
                hasSpecialInstructions = true;
            }

            boolean isSelected = position == mSelectedPosition;
            // For example, with mSelectedPosition 2, only the row at position 2 gets
            // spinner_device_bg. Resource 0 removes any background, which also clears a highlight
            // left on a recycled view.
            holder.grpRow.setBackgroundResource(isSelected ? R.drawable.spinner_device_bg : 0);
            holder.lblDeviceName.setText(strDeviceName);
            holder.lblDeviceInfo.setText(strDeviceInfo);
            holder.lblDeviceOnlineStatus.setText(strDeviceOnlineStatus);
            holder.lblDeviceOnlineStatus.setTextColor(onlineStatusColor);
            // A status that is blank after trimming collapses the label, and the same rule applies
            // to the special instructions below.
            holder.lblDeviceOnlineStatus.setVisibility(strDeviceOnlineStatus.trim().length() > 0 ? View.VISIBLE : View.GONE);
            holder.lblSpecialInstructions.setText( (hasSpecialInstructions ? strSpecialInstructions : ""));
            holder.lblSpecialInstructions.setVisibility( (hasSpecialInstructions ? View.VISIBLE : View.GONE));

        }
    }


}
