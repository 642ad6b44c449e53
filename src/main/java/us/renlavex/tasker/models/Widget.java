/*
 * Ties a widget id to its icon name, title, device and code records, and macro and Tasker task
 * ids. Jackson ignores unknown JSON fields.
 */
package us.renlavex.tasker.models;

import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceInfo;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Widget {
    public int appWidgetId;
    public String iconResourceName;
    public String title;
    public DeviceInfo deviceInfo;
    public CodeInfo codeInfo;
    public String macroUUID;
    public String taskerTaskUUID;
    /**
     * Jackson needs this empty constructor to create an instance before it fills the fields.
     */
    public Widget()
    {

    }
    public Widget(int appWidgetId,String iconResourceName,String title, DeviceInfo deviceInfo,CodeInfo codeInfo,String macroUUID,String taskerTaskUUID)
    {
        this.appWidgetId=appWidgetId;
        this.iconResourceName=iconResourceName;
        this.title=title;
        this.deviceInfo=deviceInfo;
        this.codeInfo=codeInfo;
        this.macroUUID=macroUUID;
        this.taskerTaskUUID=taskerTaskUUID;
    }
}
