/*
 * Picks one of three SDK back ends for a device and gives them shared logic: repeated IR sends,
 * on/off sends, a port-and-ARP reachability check for MP1 devices, and a full status refresh that
 * saves the device through DataManager. It also rebuilds devices and IR codes from the JSON files
 * the Broadlink app writes to external storage. Four of those files (jsonDevice, jsonButton,
 * jsonIrCode, jsonSubIr) are each parsed with Gson and then joined by id. JSON helpers return
 * sentinels such as -1 or null instead of throwing, and callers check for those values.
 */
package com.example.broadlinksdkdemo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.orhanobut.logger.Logger;
import com.stealthcopter.networktools.ARPInfo;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;

import us.renlavex.tasker.managers.DataManager;

/*
 * BroadlinkAPI.java
 *
 * Main API that our plugin uses to interface with Broadlink devices with the appropriate
 * underlying SDK
 */
public abstract class BroadlinkAPI {
    // Factory method to instantiate the appropriate SDK for the target device
    public static BroadlinkAPI getSDKForDevice(Context context,DeviceInfo deviceinfo){
        // The full-SDK test runs first, so a device that passes both checks gets the full back
        // end. A device that passes neither falls back to the old SDK.
        return (deviceinfo.checkFullSDKDevice()) ? BroadlinkAPIFull.getInstance(context) : (deviceinfo.checkNewDevice() ? BroadlinkAPINew.getInstance(context) : BroadlinkAPIOld.getInstance(context));
    }
    // Abstracted method to obtain device online state
    public abstract boolean broadlinkInitNetwork();
    public abstract boolean isInitialized();
    public abstract boolean isDeviceAdded(DeviceInfo di);
    public abstract ArrayList<DeviceInfo> getProbeList();
    public abstract String addDevice(DeviceInfo di);
    protected abstract String getDeviceState(DeviceInfo di);
    /**
     * MP1 devices skip the SDK state query and use the network probe below. All other devices
     * defer to the subclass.
     */
    public String getDeviceRawOnlineState(DeviceInfo di) { return di.checkMP1Device() ? getMP1DeviceState(di) : getDeviceState(di); }
    private String getMP1DeviceState(DeviceInfo di){
        // Returns "OFFLINE" when the device or its address is null, when port 80 does not answer
        // within 500 ms, or when an ARP lookup throws. Any other reachable device is reported as
        // "LOCAL".
        String rv = "OFFLINE";
        if(di!=null && di.lanaddr!=null){
            String lanaddr = di.lanaddr;
            if(lanaddr.contains(":")){
                String[] components = lanaddr.split(":");
                lanaddr = components[0];
            }
            boolean reachable = NetworkUtil.isReachable(lanaddr,80,500);
            if(reachable==false){
                rv = "OFFLINE";
            } else {
                try {
                    String ip_address = ARPInfo.getIPAddressFromMAC(di.mac);
                    if(ip_address!=null && !ip_address.equalsIgnoreCase(lanaddr)){
                        di.lanaddr = di.lanaddr.replace(lanaddr,ip_address);
                        rv = "LOCAL";
                    } else {
                        String mac_address = ARPInfo.getMACFromIPAddress(lanaddr);
                        if(mac_address!=null && mac_address.equalsIgnoreCase(di.mac)){
                            rv = "LOCAL";
                        } else {
                            rv = "LOCAL";
                        }
                    }
                } catch (Exception e){
                }
            }
        }
        return rv;
    }
    // Sending an infrared command to the device
    protected abstract String sendCodeOnce(DeviceInfo di,CodeInfo code);
    public String sendCode(DeviceInfo di,CodeInfo code){
        if(di==null){
            return null;
        }
        if(code==null){
            return null;
        }
        // Clamps the repeat count to 1..999. For example, 0 or a negative value sends once, and
        // 5000 sends 999 times.
        int repeat = (code.repeat < 1) ? 1 : code.repeat;
        if(repeat>999){
            repeat = 999;
        }
        for(int i=0;i<repeat;i++){
            // The first non-null result from a send is returned at once and ends the loop. Null
            // results are retried with a 100 ms pause, and null comes back only after every repeat
            // yields null.
            String rv = sendCodeOnce(di,code);
            if(rv==null){
                if(repeat>1){
                    try {
                        // The interrupt is swallowed and the thread's interrupted flag is not
                        // restored. The loop goes on with the next repeat.
                        Thread.sleep(100);
                    } catch (InterruptedException e){ ;
                    }
                }
            } else {
                return rv;
            }
        }
        return null;
    }
    // Sending an on/off command to the device
    public String sendOnOffCode(DeviceInfo di,boolean status){
        // Wraps the on/off flag in a CodeInfo so it goes through the same repeat and null-check
        // path as IR codes.
        CodeInfo tempCodeInfo = new CodeInfo(status);
        return sendCode(di,tempCodeInfo);
    }
    public abstract float getTemperature(DeviceInfo di);
    public abstract int getStatus(DeviceInfo di);
    public abstract int getCCLightStatus(DeviceInfo di);
    public abstract float getCurrentPower(DeviceInfo di);
    public abstract JsonObject getCurrentPowerCombo(DeviceInfo di);
    public abstract String getDeviceFirmware(DeviceInfo di);
    public abstract A1Status A1Refresh(DeviceInfo di);
    public abstract S1Status S1CRefresh(DeviceInfo di);
    public abstract MP1Status MP1Refresh(DeviceInfo di);
    public abstract String studyMode(DeviceInfo di);
    public abstract String getStudiedCode(DeviceInfo di);
    public abstract String S1CCancel(DeviceInfo di);
    public abstract String SPCCLightOn(DeviceInfo di);
    public abstract String SPCCLightOff(DeviceInfo di);
    // Methods for extracting properties of Device/CodeInfo types from native Broadlink App
    protected DeviceInfo getBroadlinkAppDeviceWithMac(DeviceInfo di) {
        DeviceInfo rv = null;
        // Reads devices parsed from the Broadlink app's files and matches them to the given device
        // by MAC, ignoring case. A null result means no file data or no match. di must not be null
        // once any entry has a MAC.
        ArrayList<DeviceInfo> deviceInfoArray = getBroadlinkAppDeviceInfoArray();
        if (deviceInfoArray != null){
            for (DeviceInfo tempDeviceInfo : deviceInfoArray) {
                if(tempDeviceInfo.mac != null){
                    if(tempDeviceInfo.mac == null)
                    {
                        rv = tempDeviceInfo;
                        break;
                    } else if(tempDeviceInfo.mac.equalsIgnoreCase(di.mac) == true){
                        // There is no break here, so with duplicate MACs the last matching entry
                        // is returned.
                        rv = tempDeviceInfo;
                    }
                }
            }
        }
        return rv;
    }
    private ArrayList<DeviceInfo> deviceInfoArrayList;
    private ArrayList<CodeInfo> codeInfoArrayList;
    public ArrayList<DeviceInfo> getBroadlinkAppDeviceInfoArray(){
        // When this field is set it is returned as is. Otherwise a fresh list is built from the
        // jsonDevice file on every call.
        if (deviceInfoArrayList != null){
            return deviceInfoArrayList;
        }
        ArrayList<DeviceInfo> tempDeviceInfoArrayList = null;
        ArrayList<JsonDevice> jsonDevicesArray = getBroadlinkAppJsonDevices();
        if (jsonDevicesArray != null && jsonDevicesArray.isEmpty() == false){
            tempDeviceInfoArrayList = new ArrayList<>();
            for (JsonDevice jsonDevice : jsonDevicesArray){
                DeviceInfo di = new DeviceInfo(jsonDevice);
                // Entries without a MAC are dropped, so callers can compare MACs on every returned
                // device.
                if(di.mac != null){
                    tempDeviceInfoArrayList.add(di);
                }
            }
        }
        // Null when the file is missing, unreadable, unparsable or empty.
        return tempDeviceInfoArrayList;
    }
    public ArrayList<CodeInfo> getBroadlinkAppCodeInfoArray(){
        ArrayList<CodeInfo> tempCodeInfoArrayList;
        // A held non-empty list is reused. Otherwise the list is rebuilt, and it is null unless
        // all four files parse into non-empty lists.
        if (codeInfoArrayList != null && !codeInfoArrayList.isEmpty()){
            tempCodeInfoArrayList = codeInfoArrayList;
        } else {
            tempCodeInfoArrayList = null;
            ArrayList<JsonButton> jsonButtonsArray = getBroadlinkAppJsonButtons();
            if (jsonButtonsArray != null && jsonButtonsArray.isEmpty() == false) {
                ArrayList<JsonIrCode> jsonIrCodesArray = getBroadlinkAppJsonIrCodes();
                if (jsonIrCodesArray != null && jsonIrCodesArray.isEmpty() == false) {
                    ArrayList<JsonSubIr> jsonSubIrsArray = getBroadlinkAppJsonSubIrs();
                    if (jsonSubIrsArray != null && jsonSubIrsArray.isEmpty() == false) {
                        ArrayList<JsonDevice> jsonDevicesArray = getBroadlinkAppJsonDevices();
                        if (jsonDevicesArray != null && jsonDevicesArray.isEmpty() == false) {
                            tempCodeInfoArrayList = new ArrayList<>();
                            for (JsonSubIr jsonSubIr : jsonSubIrsArray) {
                                JsonDevice tempJsonDevice = null;
                                // Links each sub-IR entry to its device by numeric id. If no
                                // device matches, the device stays null. If several match, the
                                // last one is used.
                                for (JsonDevice jsonDevice : jsonDevicesArray) {
                                    if (jsonDevice.id == jsonSubIr.deviceId) {
                                        tempJsonDevice = jsonDevice;
                                    }
                                }
                                // Every button is paired with every IR code, and CodeInfo.isValid
                                // decides which triples belong together. The cost grows as sub-IRs
                                // × buttons × IR codes.
                                for (JsonButton jsonButton : jsonButtonsArray) {
                                    for (JsonIrCode jsonIrCode : jsonIrCodesArray) {
                                        if (CodeInfo.isValid(jsonSubIr,jsonButton,jsonIrCode)) {
                                            CodeInfo codeInfo = new CodeInfo(tempJsonDevice, jsonSubIr, jsonButton, jsonIrCode);
                                            // Codes whose code string is null or empty are left
                                            // out of the result.
                                            if(codeInfo.code != null && codeInfo.code.length() > 0){
                                                tempCodeInfoArrayList.add(codeInfo);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return tempCodeInfoArrayList;
    }
    /**
     * Gson parse errors are caught and logged, giving null. Gson also returns null for an empty
     * document. The next three loaders follow this same pattern for their own files.
     */
    private static ArrayList<JsonDevice> getBroadlinkAppJsonDevices(){
        ArrayList<JsonDevice> rv = null;
        String jsonDevicePath = getBroadlinkAppFilePath("jsonDevice");
        if(jsonDevicePath!=null) {
            String jsonDeviceString = FileUtil.readFromFile(jsonDevicePath);
            if (jsonDeviceString != null) {
                Gson gson = new Gson();
                Type type = new TypeToken<ArrayList<JsonDevice>>() {
                }.getType();
                try {
                    rv = gson.fromJson(jsonDeviceString, type);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return rv;
    }
    private static ArrayList<JsonIrCode> getBroadlinkAppJsonIrCodes(){
        ArrayList<JsonIrCode> rv = null;
        String jsonIrCodePath = getBroadlinkAppFilePath("jsonIrCode");
        if(jsonIrCodePath!=null) {
            String jsonIrCodeString = FileUtil.readFromFile(jsonIrCodePath);
            if (jsonIrCodeString != null) {
                Gson gson = new Gson();
                Type type = new TypeToken<ArrayList<JsonIrCode>>() {
                }.getType();
                try {
                    rv = gson.fromJson(jsonIrCodeString, type);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return rv;
    }


    private static ArrayList<JsonButton> getBroadlinkAppJsonButtons(){
        ArrayList<JsonButton> rv = null;
        String jsonButtonPath = getBroadlinkAppFilePath("jsonButton");
        if(jsonButtonPath!=null) {
            String jsonButtonString = FileUtil.readFromFile(jsonButtonPath);
            if (jsonButtonString != null) {
                Gson gson = new Gson();
                Type type = new TypeToken<ArrayList<JsonButton>>() {
                }.getType();
                try {
                    rv = gson.fromJson(jsonButtonString, type);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return rv;
    }
    private static ArrayList<JsonSubIr> getBroadlinkAppJsonSubIrs(){
        ArrayList<JsonSubIr> rv = null;
        String jsonSubIrPath = getBroadlinkAppFilePath("jsonSubIr");
        if(jsonSubIrPath!=null) {
            String jsonSubIrString = FileUtil.readFromFile(jsonSubIrPath);
            if (jsonSubIrString != null) {
                Gson gson = new Gson();
                Type type = new TypeToken<ArrayList<JsonSubIr>>() {
                }.getType();
                try {
                    rv = gson.fromJson(jsonSubIrString, type);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return rv;
    }
    /**
     * True only if all six shared-data files are found. The first missing one stops the scan.
     */
    public static boolean checkBroadlinkAppSharedData() {
        boolean rv = true;
        ArrayList<String> filenamesArrayList = new ArrayList<>();
        filenamesArrayList.add("jsonDevice");
        filenamesArrayList.add("jsonButton");
        filenamesArrayList.add("jsonIrCode");
        filenamesArrayList.add("jsonSubIr");
        filenamesArrayList.add("jsonScene");
        filenamesArrayList.add("jsonShortcut");
        for (String filename : filenamesArrayList) {
            String filepath = getBroadlinkAppFilePath(filename);
            if (filepath == null || filepath.length() <= 0) {
                rv = false;
                break;
            }
        }
        return rv;
    }
    /**
     * Uses the jsonIrCode file's modification time as the marker for the whole shared-data set.
     * Returns 0 when that file is not found.
     */
    public static long getBroadlinkAppSharedDataLastModified() {
        long rv = 0;
        String filepath = getBroadlinkAppFilePath("jsonIrCode");
        if(filepath!=null && filepath.length()>0) {
            rv = FileUtil.lastModified(filepath);
        }
        return rv;
    }
    public static boolean checkBroadlinkAppInstalled(Context context){
        boolean rv = false;
        final String packageName = "com.broadlink.rmt";
        PackageManager packageManager = context.getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, which leaves
            // the result false.
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            rv = true;
        } catch(PackageManager.NameNotFoundException e) {
        }
        return rv;
    }

    private static String getBroadlinkAppFilePath(String filename){
        String rv = null;
        if(filename!=null && filename.length()>0) {
            String myBroadlinkDirString = "broadlink";
            File externalDir = Environment.getExternalStorageDirectory();
            // Looks for <external storage>/broadlink/<newremote>/, matching the folder name
            // case-insensitively. This needs read access to external storage.
            File myBroadlinkDir = new File(externalDir + "/" + myBroadlinkDirString);
            if (myBroadlinkDir.exists() == true) {
                String folders[] = myBroadlinkDir.list();
                if (folders != null && folders.length > 0) {
                    File newRemoteDir = null;
                    for (String folderName : folders) {
                        if (folderName.equalsIgnoreCase("newremote")) {
                            newRemoteDir = new File(externalDir + "/" + myBroadlinkDirString + "/" + folderName);
                            if (newRemoteDir.isDirectory()) {
                                break;
                            }
                        }
                    }
                    if (newRemoteDir != null) {
                        // SharedData/<filename> is tried first, then cache/SharedData/<filename>.
                        // The result is null if neither exists or any earlier directory is
                        // missing.
                        File sharedDataFile = new File(newRemoteDir + "/SharedData/" + filename);
                        if (sharedDataFile.exists()) {
                            rv = sharedDataFile.getAbsolutePath();
                        } else {
                            sharedDataFile = new File(newRemoteDir + "/cache/SharedData/" + filename);
                            if (sharedDataFile.exists()) {
                                rv = sharedDataFile.getAbsolutePath();
                            }
                        }
                    }
                }
            }
        }
        return rv;
    }

    // Helper methods for dealing with getting data from JSON types
    public static int safeParseInt(JsonElement jsonElement){
        // Returns -1 for null, for an empty string, or when neither a numeric read nor a base-10
        // parse of the text works. For example, "abc" yields -1. A real value of -1 cannot be told
        // apart from a failure.
        int rv = -1;
        if(jsonElement==null){
            rv = -1;
        } else {
            boolean valid = true;
            try {
                rv = jsonElement.getAsInt();
            } catch (Exception e){
                rv = -1;
                e.printStackTrace();
                valid = false;
            }
            if(valid==false){
                valid = true;
                try {
                    // The fallback parses the element's text directly, so text such as " 12" with
                    // a leading space still fails and gives -1.
                    String s = jsonElement.getAsString();
                    if(s!=null && s.length() > 0){
                        rv = Integer.parseInt(s,10);
                    } else {
                        valid = false;
                    }
                } catch (Exception ee){
                    rv = -1;
                    ee.printStackTrace();
                    valid = false;
                }
                if(valid==false){
                    rv = -1;
                }
            }
        }
        return rv;
    }
    public static JsonObject safeParseResponseString(String responseString){
        JsonObject root = null;
        // Null or empty input, malformed JSON, and valid JSON that is not an object (for example
        // an array) all give null, because getAsJsonObject throws and the exception is caught.
        if(responseString!=null && responseString.length()>0){
            try {
                JsonParser jp = new JsonParser();
                JsonElement je = jp.parse(responseString);
                root = je.getAsJsonObject();
            } catch(Exception e){
                root = null;
                e.printStackTrace();
            }
        }
        return root;
    }
    // Methods for updating device status
    public static boolean updateDeviceStatus(Context context,DeviceInfo di){
        // Returns false when the back end is not initialized or the device could not be added, and
        // true once a status query has run. Adding the device when needed must happen before any
        // query.
        boolean broadlinkUpdate = false;
        BroadlinkAPI BL = BroadlinkAPI.getSDKForDevice(context,di);
        if(BL.isInitialized()==false) {
            // Nothing to update since not initialized
            return broadlinkUpdate;
        } else if(BL.isDeviceAdded(di)==true){
            Logger.d("Device is already added");
        } else{
            String result = BL.addDevice(di);
            // A non-null result from addDevice marks the device "REMOTE", saves it and skips all
            // queries.
            if(result!=null){
                di.updateStatus("REMOTE");
                DataManager.getInstance().addOrUpdateDeviceInfo(di);
                return broadlinkUpdate;
            }
        }
        broadlinkUpdate = true;
        // Each query below keeps the old value when the back end returns its invalid sentinel:
        // -999 for temperature, -1 for on/off states, or a negative power. Timestamps are stored
        // in Unix seconds.
        String online_state = BL.getDeviceRawOnlineState(di);
        di.updateStatus(online_state);
        String deviceFirmware = BL.getDeviceFirmware(di);
        if(deviceFirmware!=null){
            di.firmware = deviceFirmware;
        }
        if (di.checkCanGetTemperature()) {
            float temperature = BL.getTemperature(di);
            if (temperature != -999) { // check if valid
                di.temperature = temperature;
                di.temperatureTimestamp = System.currentTimeMillis() / 1000L;
            }
        }
        if (di.checkOnOffDevice()){
            int updatestatus = BL.getStatus(di);
            if (updatestatus != -1) { // check if valid
                di.onOffStatus = updatestatus;
                di.onOffStatusTimestamp = System.currentTimeMillis() / 1000L;
            }
        }
        if (di.checkControsDevice()){
            int updatestatus = BL.getCCLightStatus(di);
            if (updatestatus != -1) { // check if valid
                di.ccLightOnOffStatus = updatestatus;
                di.ccLightOnOffStatusTimestamp = System.currentTimeMillis() / 1000L;
            }
        }
        if (di.checkCanGetCurrentPower()) {
            float powerstate = BL.getCurrentPower(di);
            if (powerstate >= 0) { // check if valid
                di.currentPower = powerstate;
                di.currentPowerTimestamp = System.currentTimeMillis() / 1000L;
            }
        }
        if(di.checkA1Device()){
            A1Status a1status = BL.A1Refresh(di);
            if(a1status != null){
                di.a1status = a1status;
            }
        }
        if(di.checkS1Device()){
            S1Status s1status = BL.S1CRefresh(di);
            if(s1status != null){
                di.s1status = s1status;
            }
        }
        // Refreshed for every MP1; a failed refresh keeps the previous status.
        if(di.checkMP1Device()){
            MP1Status mp1status = BL.MP1Refresh(di);
            if(mp1status != null){
                di.mp1status = mp1status;
            }
        }

        // Saves every field that was updated in one write after all queries have run.
        DataManager.getInstance().addOrUpdateDeviceInfo(di);

        return broadlinkUpdate;
    }
}
