package com.example.broadlinksdkdemo;

import java.util.UUID;

import us.renlavex.tasker.plugin.PluginApplication;
import us.renlavex.tasker.utils.DeviceUtil;

/** A device and a code sent together to a peer (class name is part of the push protocol). */
public class DeviceCodeCombo {
    public String id;
    public DeviceInfo deviceInfo;
    public CodeInfo codeInfo;
    public String fromDevice;

    public DeviceCodeCombo() {
    }

    public DeviceCodeCombo(DeviceInfo deviceInfo, CodeInfo codeInfo) {
        this.id = UUID.randomUUID().toString();
        this.deviceInfo = deviceInfo;
        this.codeInfo = codeInfo;
        this.fromDevice = DeviceUtil.deviceId(PluginApplication.getAppContext());
    }
}
