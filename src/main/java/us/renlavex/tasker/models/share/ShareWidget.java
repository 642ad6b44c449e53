/*
 * Holds a widget's id, title, icon name and icon data with its device and code records, using
 * snake_case field names.
 */
package us.renlavex.tasker.models.share;

import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceInfo;

import java.io.Serializable;

public class ShareWidget implements Serializable {
    public int widget_id;
    public String widget_title;
    public String icon_name;
    public String icon_data;
    public DeviceInfo device_info;
    public CodeInfo code_info;
}
