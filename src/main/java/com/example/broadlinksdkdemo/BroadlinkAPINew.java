/*
 * Wraps a native network SDK to discover, pair, query and control smart plugs, IR/RF remotes,
 * sensor hubs and similar devices, exchanging JSON strings built and parsed with Gson.
 * broadlinkInitNetwork must succeed before probing, because it computes the shared parse-file
 * directory and passes it to SDKInit, which sets the initialized flag. Most device calls go
 * through broadlinkExecuteCommand, which pairs the device's own JSON with a control string naming
 * the per-type .bl/.pat files and a request object keyed by a type-specific name such as
 * rm_send_req_t. Paired devices are kept in selectedDevices, guarded by a string constant lock,
 * and persisted through DataManager.
 */
package com.example.broadlinksdkdemo;

import android.content.Context;

import cn.com.broadlink.networkapi.NetworkAPI;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import us.renlavex.tasker.managers.DataManager;

public class BroadlinkAPINew extends BroadlinkAPI {
	/**
	 * Set to true only when SDKInit answers with code 0; getProbeList reads it directly and
	 * refuses to probe while it is false.
	 */
	private boolean isInitialized = false;
	
	/**
	 * Created lazily by getInstance, so the Context from the first call is kept for the life of
	 * the process.
	 */
	private static BroadlinkAPINew instance = null;
	private Context mContext = null;

	/**
	 * Stays null when the constructor's SDK lookup throws; every method that reaches the SDK
	 * through broadlinkExecuteCommand checks for that case first.
	 */
	private NetworkAPI mNetworkAPI;

	/**
	 * Created lazily by broadlinkInitNetwork or addDevice; entries are matched by MAC in
	 * isDeviceAdded.
	 */
	private ArrayList<DeviceInfo> selectedDevices;
	
	/**
	 * Filled from the version field of the SDKInit reply when present; left null otherwise.
	 */
	public String sdkVersionString;
	/**
	 * Static, so all instances share it; it is set by setupmFilePath and holds the directory where
	 * the per-type .bl and .pat files are looked up.
	 */
	public static String mFilepath;

	/**
	 * Used only as a monitor object: the lookup in isDeviceAdded and the add in addDevice both
	 * lock on this constant.
	 */
	private static final String SYNCHRONIZE_SELECTED_DEVICES_ARRAY = "SYNCHRONIZE_SELECTED_DEVICES_ARRAY";

	
	private static final String userlicense="YOUR_BROADLINK_USER_LICENSE";
	private static final String typelicense="YOUR_BROADLINK_TYPE_LICENSE";
	
	/**
	 * A failure to obtain the SDK unit is logged instead of thrown, leaving mNetworkAPI null so
	 * later calls return null, false or error values.
	 */
	protected BroadlinkAPINew(Context context) {
		this.mContext = context;
		this.isInitialized = false;

		try{
			mNetworkAPI = NetworkAPI.getInstanceBlNetworkUnit(mContext);
		}catch(Exception e){
			Logger.e(getClass().getSimpleName(),"Check app permissions");
			Logger.e(getClass().getSimpleName(),""+e);
		}

	}
	
	/**
	 * Returns the one shared instance; the context argument is ignored once the instance exists.
	 */
	public static BroadlinkAPINew getInstance(Context context) {
		if(instance == null) {
			instance = new BroadlinkAPINew(context);
		}
		return instance;
	}

    // Network Init
    // ----------------------------------------------------------------

    @Override
    public boolean isInitialized() {
        // Reports false when the SDK unit was never obtained, even if the flag had been set.
        if ((mNetworkAPI == null) || (instance == null)) return false;
        return isInitialized;
    }


    private String broadlinkUserLicense() {
        return userlicense;
    }
    private String broadlinkTypeLicense() {
        return  typelicense;
    }


    /**
     * Builds a new object on each call, so callers may add keys to it, as mid_SDKInit does with
     * filepath.
     */
    private JsonObject broadlinkStandardParams() {
        JsonObject jsonObjectParams = new JsonObject();
        jsonObjectParams.addProperty("typelicense", broadlinkTypeLicense());
        jsonObjectParams.addProperty("userlicense", broadlinkUserLicense());
        return jsonObjectParams;
    }

    /**
     * Builds the control string for dnaControl, for example type 10026, command refresh and
     * request rm_refresh_req_t give
     * {"command":"refresh","parsefile":"<dir>/10026.bl","patternfile":"<dir>/10026.pat","rm_refresh_req_t":{}}.
     */
    private String createControlJsonString(int intDeviceType, String command, String commandReq, JsonObject extraData) {
	    // The following parameters should be passed in the control string
	    // {"command": "discover","parsefile": "", "patternfile": "", "discover_req_t":{}}

        JsonObject in = new JsonObject();
        // Computes the directory on first use, so commands work even if broadlinkInitNetwork has
        // not set it yet.
        if((mFilepath==null) || (mFilepath.length()<=0)) setupmFilePath(mContext);
        String parseFile = mFilepath+ File.separator + intDeviceType + ".bl";
        String patternFile = mFilepath+ File.separator + intDeviceType + ".pat";

        File file = new File(parseFile);
        // A missing parse or pattern file is only logged; the command is still built and sent.
        if(!file.exists() )
        {
            Logger.e( parseFile + " does not exist");
        }

        file = new File(patternFile);
        if(!file.exists() )
        {
            Logger.e( patternFile + " does not exist");
        }

        in.addProperty("command", command);
        in.addProperty("parsefile", parseFile);
        in.addProperty("patternfile", patternFile);

        // A null request body becomes an empty object, so the request key is always present in the
        // control string.
        if (extraData == null) {
            extraData = new JsonObject();
        }
        in.add(commandReq, extraData);

        return in.toString();
    }
    
    /**
     * Overload for commands that need no request body; it passes null, which becomes an empty
     * object.
     */
    private JsonObject broadlinkExecuteCommand(DeviceInfo deviceInfo, String command, String commandReq) {
        return broadlinkExecuteCommand(deviceInfo, command, commandReq, null);
	}
	/**
	 * Returns null without calling the SDK when the SDK unit or device is missing; callers that
	 * chain get("response") on the result rely on their catch blocks to turn that into their own
	 * failure value.
	 */
	private JsonObject broadlinkExecuteCommand(DeviceInfo deviceInfo, String command, String commandReq, JsonObject data) {
        JsonObject jsonObjectOut = null;
		if (mNetworkAPI == null){
			Logger.e(getClass().getSimpleName(),"mNetworkAPI is uninitialized, check app permissions");
			return null;
        }
		if (deviceInfo == null) return jsonObjectOut;

        // The device's own JSON is sent as the info argument, alongside the control string
        // describing the command.
        String infoStr = deviceInfo.jsonString();
        String controlStr = createControlJsonString(deviceInfo.displayTypecode(), command, commandReq, data);

        String jsonStringOut = mNetworkAPI.dnaControl(infoStr, controlStr);
        Logger.d("dnaControl infoStr: " + infoStr);
        Logger.d("dnaControl controlStr: " + controlStr);
        Logger.json(""+jsonStringOut);
        // Output that does not parse as a JSON object counts as a failed call (code -1), so the
        // switch and send paths report an error and the field readers find no response.
        jsonObjectOut = BroadlinkAPIOld.safeParseResponseString(jsonStringOut);
        if (jsonObjectOut == null) {
            jsonObjectOut = new JsonObject();
            jsonObjectOut.addProperty("code", -1);
        }
        return jsonObjectOut;
    }

    /**
     * Checks for both files under mFilepath, named by the numeric type, for example 10026.bl and
     * 10026.pat; sendCodeOnce only logs the result.
     */
    private Boolean hasDownloadedTheParseLibrary(int devicetype) {
        File parseFile = new File(mFilepath+"/"+devicetype+".bl");
        File patternFile = new File(mFilepath+"/"+devicetype+".pat");
        if(parseFile.exists() && patternFile.exists())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

	/**
	 * Sends the two license strings plus filepath to SDKInit and returns true only for a reply
	 * whose code is 0; an empty, unparsable or non-zero reply leaves the flag untouched and
	 * returns false.
	 */
	private boolean mid_SDKInit(){
		boolean returnStatus = false;
		if (mNetworkAPI == null) return returnStatus;
		JsonObject jsonObjectParams = broadlinkStandardParams();
		jsonObjectParams.addProperty("filepath", mFilepath);
		String jsonstring = jsonObjectParams.toString();
		String jsonStringOut = mNetworkAPI.SDKInit(jsonstring);
		Logger.d("SDKInit "+jsonStringOut);
        if (jsonStringOut == null || jsonStringOut.length() <= 0) {
            Logger.e(getClass().getSimpleName(),"NEW BROADLINK INIT: No response\n"+jsonstring);
        } else {
            JsonObject jsonObjectOut = BroadlinkAPIOld.safeParseResponseString(jsonStringOut);
            if (jsonObjectOut == null){
                Logger.e(getClass().getSimpleName(),"NEW BROADLINK INIT: Failed to parse output json\n"+jsonStringOut);
            }else {
                int code = BroadlinkAPI.safeParseInt(jsonObjectOut.get("code"));
                // The version field is optional; a missing or non-string value is ignored.
                try {  this.sdkVersionString = jsonObjectOut.get("version").getAsString(); } catch (Exception e) {}
                String msg = "Unknown msg";
                // The message is used only for the success log line.
                if (jsonObjectOut.has("msg") && jsonObjectOut.get("msg") != null) { msg = jsonObjectOut.get("msg").getAsString(); }
                if (code == 0) {
                    this.isInitialized = true;
                    returnStatus = true;
                    Logger.d("NEW BROADLINK INIT: " + msg);
                }
            }
        }
		return returnStatus;
	}
	
	@Override
	public boolean broadlinkInitNetwork(){
		boolean returnStatus = false;
		if(this.isInitialized)
		{
			returnStatus = true;
		}
		else
		{
			if(this.selectedDevices == null) this.selectedDevices = new ArrayList<>();
            // The path must be set before mid_SDKInit, because that call passes mFilepath to the
            // SDK.
            setupmFilePath(mContext);
			this.isInitialized = mid_SDKInit();
			returnStatus = this.isInitialized;
		}
		
		return returnStatus;
	}

	/**
	 * Builds <filesDir>/<package name>/parseFiles, taking the files directory from the argument
	 * and the package name from the stored context, and stores it in the static field.
	 */
	private String setupmFilePath(Context context) {
		mFilepath = context.getFilesDir().getPath() +"/" + mContext.getPackageName()+"/parseFiles";
		return mFilepath;
	}
	
	// Device Control
	// ----------------------------------------------------------------

	@Override
	public ArrayList<DeviceInfo> getProbeList() {
		// Returns null when not initialized, when the probe reply has a non-zero code or no list,
		// or when the list cannot be mapped to DeviceInfo objects.
		ArrayList<DeviceInfo> tempDeviceArrayList = null;
		if (!isInitialized) return tempDeviceArrayList;

		JsonObject jsonObjectParams = new JsonObject();
		// Probe options passed to deviceProbe as JSON.
		jsonObjectParams.addProperty("scantime", 3000);
		jsonObjectParams.addProperty("interval", 1000);
		String jsonstring = jsonObjectParams.toString();
		String jsonObjectOutString = mNetworkAPI.deviceProbe(jsonstring);
		Logger.json(""+jsonObjectOutString);

        JsonArray listJsonArray = null;
		try{
		    // A null or non-object reply throws here and is swallowed, leaving the list null.
		    JsonObject jsonObjectOut = new JsonParser().parse(jsonObjectOutString).getAsJsonObject();
		    if (jsonObjectOut == null) return null;
		    int code = BroadlinkAPI.safeParseInt(jsonObjectOut.get("code"));
		    if (code != 0) return null;
		    listJsonArray = jsonObjectOut.get("list").getAsJsonArray();
		} catch (Exception e) {}

		if(listJsonArray == null) return null;

		// Renames keys in place so Gson can fill DeviceInfo; for example
		// {"type":10026,"lock":false} becomes {"typecode":10026,"locked":false}. Non-object
		// entries are left as they are.
		for (JsonElement jsonElement : listJsonArray) {
		    if (jsonElement instanceof JsonObject) {
                JsonObject item = (JsonObject)jsonElement;
				if (item.has("type")) {
					// SDK sends extra json key: type, instead of: typecode
					item.addProperty("typecode", item.get("type").getAsInt());
					item.remove("type");
				}
                if (item.has("lock")) {
                    // SDK sends key: lock, DeviceInfo expects: locked
                    try {
                        // A lock value that is not a boolean throws, so the key stays as lock and
                        // locked is not set.
                        boolean locked = item.get("lock").getAsBoolean();
                        item.remove("lock");
                        item.addProperty("locked", locked);
                    } catch (Exception e) {}
                }
            }
        }

		// Parse to deviceInfo array
		Gson gson = new Gson();
        Type deviceInfoType = new TypeToken<ArrayList<DeviceInfo>>(){}.getType();
		try {
		    tempDeviceArrayList = gson.fromJson(listJsonArray, deviceInfoType);
        } catch (Exception e) {
		    e.printStackTrace();
        }
		if(tempDeviceArrayList == null) return null;

		// Each probed device is marked as reached over the local network.
		for(DeviceInfo tempDevice: tempDeviceArrayList) {
			tempDevice.updateStatus("lan");
		}
		return tempDeviceArrayList;
	}

	@Override
	public boolean isDeviceAdded(DeviceInfo deviceInfo) {
		boolean returnStatus = false;
		if (this.selectedDevices == null) return returnStatus;

		synchronized (SYNCHRONIZE_SELECTED_DEVICES_ARRAY) {
			if(this.selectedDevices.size() > 0){
				if( (deviceInfo == null) || (deviceInfo.mac == null) )
				{
					return false;
				}else{
					for(DeviceInfo device: this.selectedDevices) {
						if(device.mac.equalsIgnoreCase(deviceInfo.mac)) {
							returnStatus = true;
							break;
						}
					}
				}
			}
		}
		return returnStatus;
	}


	@Override
	public String addDevice(DeviceInfo deviceInfo) {
		String errorString = null;
		if (deviceInfo == null || deviceInfo.mac == null) return errorString;

		JsonObject jsonObjectParams = new JsonObject();
		jsonObjectParams.addProperty("mac", deviceInfo.mac);
		// The type sent is the value of displayTypecode, not the raw typecode field.
		jsonObjectParams.addProperty("type", deviceInfo.displayTypecode());
		jsonObjectParams.addProperty("subdevice", deviceInfo.subdevice);
		jsonObjectParams.addProperty("password", deviceInfo.password);
		
        // The LAN address is sent only when known.
        if ( deviceInfo.lanaddr != null) { //optional
            jsonObjectParams.addProperty("lanaddr", deviceInfo.lanaddr);
		}
        String jsonstring = jsonObjectParams.toString();
		String jsonObjectOutString = mNetworkAPI.devicePair(jsonstring, 1);
		Logger.d("devicePair "+jsonstring);
		Logger.d("devicePair "+jsonObjectOutString);

		try{
		    JsonObject jsonObjectOut = new JsonParser().parse(jsonObjectOutString).getAsJsonObject();
		    errorString = BroadlinkAPIOld.handleResponseReturnErrorString(jsonObjectOut, "addDevice");
		    if (errorString != null && errorString.length() > 0) return errorString;

		    // An unreadable reply or a missing id or key throws here and fails the pair.
		    deviceInfo.id = jsonObjectOut.get("id").getAsInt();
		    deviceInfo.key = jsonObjectOut.get("key").getAsString();

            // Stores the id and key from the pair reply through DataManager before the device is
            // added to selectedDevices.
            DataManager.getInstance().addOrUpdateDeviceInfo(deviceInfo);
		} catch (Exception e) { return "Invalid pair reply"; }

		if(this.selectedDevices == null) this.selectedDevices = new ArrayList<>();

		// Checked before taking the lock, so the same MAC is not added to the list twice by
		// sequential calls.
		boolean deviceAlreadyAdded = isDeviceAdded(deviceInfo);

		synchronized (SYNCHRONIZE_SELECTED_DEVICES_ARRAY) {
			if(!deviceAlreadyAdded) this.selectedDevices.add(deviceInfo);
		}

		return null;
	}
	
	@Override
	public String getDeviceFirmware(DeviceInfo deviceInfo)	{
		String firmwareVersionString = null;
		if (deviceInfo == null || deviceInfo.mac ==null) return firmwareVersionString;

        // An id of zero or below is replaced with 1 on the device object itself, so the change
        // persists after the call.
        if(deviceInfo.id<=0) deviceInfo.id =1;

        JsonObject jsonObjectParams = new JsonObject();
		jsonObjectParams.addProperty("mac", deviceInfo.mac);
		jsonObjectParams.addProperty("type", deviceInfo.displayTypecode());
        jsonObjectParams.addProperty("subdevice", deviceInfo.subdevice);
        jsonObjectParams.addProperty("password", deviceInfo.password);

        if (deviceInfo.lanaddr != null) { //optional
            jsonObjectParams.addProperty("lanaddr", deviceInfo.lanaddr);
        }

        jsonObjectParams.addProperty("id", deviceInfo.id);
		// The key is included only after pairing has set one.
		if (deviceInfo.key != null) { //optional
            jsonObjectParams.addProperty("key", deviceInfo.key);
        }
		String jsonstring = jsonObjectParams.toString();

		String jsonObjectOutString = mNetworkAPI.deviceFirmwareVersion(jsonstring, 1);

		Logger.d("deviceFirmwareInformation " + jsonstring);
		Logger.d("deviceFirmwareInformation " + jsonObjectOutString);
		try{
			JsonObject jsonObjectOut = new JsonParser().parse(jsonObjectOutString).getAsJsonObject();

			firmwareVersionString = jsonObjectOut.get("firmware").getAsString();
			if (firmwareVersionString != null){
				if(firmwareVersionString.equalsIgnoreCase("fail")){
					firmwareVersionString = null;
				}
			}
		} catch (Exception e) {}

        Logger.d("Firmware: "+firmwareVersionString);

		return firmwareVersionString;

	}
	
	
	@Override
	protected String sendCodeOnce(DeviceInfo deviceInfo, CodeInfo code) {
		String returnString = null;
		if ((deviceInfo == null) || (code == null)) return returnString;
		int intDeviceType = deviceInfo.displayTypecode();
		if(intDeviceType<=0) return returnString;
		Boolean hasParsingLibrary = hasDownloadedTheParseLibrary(intDeviceType);
        Logger.d("hasParsingLibrary for "+intDeviceType+": "+hasParsingLibrary);
		
		// For switch-type devices the code is a flag: exactly "1", ignoring case, turns the device
		// on, and anything else, including null, turns it off.
		if (DeviceType.isSPCC(intDeviceType)) {
			if (code.code != null && code.code.equalsIgnoreCase("1") ) {
				returnString = SPCCOn(deviceInfo);
			} else {
				returnString = SPCCOff(deviceInfo);
			}
		}else if (DeviceType.isSPMini(intDeviceType)) {
			if (code.code != null && code.code.equalsIgnoreCase("1") ) {
				returnString = SPminiOn(deviceInfo);
			} else {
				returnString = SPminiOff(deviceInfo);
			}
		} else {
			// Any type not matched above is treated as a remote and sent the code data.
			returnString = RMSend(deviceInfo, code);
		}

		// On success, send the attached combo-codes one after another
		if (returnString == null){
			// Each combo code is sent through sendCode after sleeping its delay in milliseconds; a
			// zero or negative delay sends at once, and the result stays null whatever the combo
			// sends return.
			if ( (code.comboCodes != null) && ( code.comboCodes.size() > 0 ) ) {
				for (CodeInfo tempCode: code.comboCodes) {
					if (tempCode.delay > 0) {
						try {
							Thread.sleep(tempCode.delay);
						} catch (Exception e) {}
					}
					sendCode(deviceInfo, tempCode);
				}
				returnString = null;
			} else {
				returnString = null;
			}
		}

		return returnString;
	}
	
	@Override
	public String studyMode(DeviceInfo deviceInfo) {
		String errorString = null;
		if (deviceInfo == null) return errorString;
		
		if(deviceInfo.typecode == 10026 ||
		   deviceInfo.typecode == 10002 ){
			errorString = RMStudyMode(deviceInfo);
		}
		else if (deviceInfo.typecode == 10119 ||
				deviceInfo.typecode == 10123) {
			errorString = RMStudyMode(deviceInfo);
		}
		
		return errorString;
	}
	
	@Override
	public String getStudiedCode(DeviceInfo deviceInfo) {
		String studiedCode = null;
		if (deviceInfo == null)  return studiedCode;
		
		if(deviceInfo.typecode == 10026 ||
		   deviceInfo.typecode == 10002 ){
			studiedCode = RMGetCode(deviceInfo);
		}
		else if(deviceInfo.typecode == 10119 ||
				deviceInfo.typecode == 10123) {
			studiedCode = RMGetCode(deviceInfo);
		}
		else {
			studiedCode = RMGetCode(deviceInfo);
		}
		
		return studiedCode;
	}
	
	@Override
	public float getTemperature(DeviceInfo deviceInfo) {
		float temperature = -999;
		if (deviceInfo == null) return temperature;
		
		if (deviceInfo.typecode == 10002 ||
			deviceInfo.typecode == 90002) {
			temperature = RMTemperature(deviceInfo);
		}
		else if (deviceInfo.typecode == 10026 ||
				deviceInfo.typecode == 90026) {
			temperature = RMTemperature(deviceInfo);
		}
		else if (deviceInfo.typecode == 10119 ||
				deviceInfo.typecode == 90119) {
			temperature = RMTemperature(deviceInfo);
		}
		else if (deviceInfo.typecode == 10123 ||
				deviceInfo.typecode == 90123) {
			temperature = RMTemperature(deviceInfo);
		}
		
		return temperature;
	}
	
	/*
	 * Returns different kinds of status values depending on the device type
	 */
	@Override
	public int getStatus(DeviceInfo deviceInfo) {
		int status = -1;
		if (deviceInfo == null) return status;
		
		if (deviceInfo.typecode == 10026 ||
		    deviceInfo.typecode == 10002) {
			// For these types the status is the temperature cast to int, so 23.5 becomes 23, and a
			// failed read gives -999.
			status = (int) RMTemperature(deviceInfo);
		}
		else if (deviceInfo.typecode == 10119 ||
				deviceInfo.typecode == 10123) {
			status = (int) RMTemperature(deviceInfo);
		}
		else if ( deviceInfo.typecode == 10001 ) {
			status = SP2Status(deviceInfo);
		}
		else if (deviceInfo.typecode == 10016 ||
				deviceInfo.typecode == 10024) {
			// Returns the raw refresh status of these plug types, or -1 when it cannot be read.
			status = SPminiStatus(deviceInfo);
		}
		else if (deviceInfo.typecode == 10038) {
			status = SPminiStatus(deviceInfo);
		}
		else if (deviceInfo.typecode == 10035) {
			// Returns 0 or 1 for the main switch, or the raw status if it is not one of the four
			// known values.
			status = SPCCStatus(deviceInfo);
		}

		return status;
	}
	
	@Override
	public int getCCLightStatus(DeviceInfo deviceInfo) {
		int status = -1;
		if (deviceInfo == null) return status;
		
		if (deviceInfo.typecode == 10035) {
			status = SPCCLightStatus(deviceInfo);
		}
		
		return status;
	}
	
	/*
	 * Returns the current power consumption of a device (if supported)
	 * negative float value if device not supported or any other reason that would result in no value
	 */
	@Override
	public float getCurrentPower(DeviceInfo deviceInfo) {
		float currentPower = -1;
		if (deviceInfo == null) return currentPower;
		String deviceType = deviceInfo.getType();
		// A device whose getType result is null or empty returns -1 before its typecode is
		// checked.
		if(deviceType  == null || deviceType.length() <= 0) return currentPower;
		
		if (deviceInfo.typecode == 10001 || deviceInfo.typecode == 90001) {
			currentPower = SP2CurrentPower(deviceInfo);
		}
		
		return currentPower;
	}
	
	/*
	 * Not supported here, always returns null
	 */
	@Override
	public JsonObject getCurrentPowerCombo(DeviceInfo deviceInfo) {
		return null;
	}
	
	@Override
	protected String getDeviceState(DeviceInfo deviceInfo)	{
		String deviceState = null;
		if (deviceInfo == null || deviceInfo.mac ==null) return deviceState;
		// As in getDeviceFirmware, an id of zero or below is set to 1 on the device object.
		if(deviceInfo.id<=0) deviceInfo.id =1;
		for(int cycle=10;cycle>0;cycle--) {
			String errorString = null;
			JsonObject jsonObjectParams = new JsonObject();
			jsonObjectParams.addProperty("mac",deviceInfo.mac);
			jsonObjectParams.addProperty("type",deviceInfo.displayTypecode());
			jsonObjectParams.addProperty("subdevice",deviceInfo.subdevice);
			jsonObjectParams.addProperty("password",deviceInfo.password);
			jsonObjectParams.addProperty("id",deviceInfo.id);
			if (deviceInfo.lanaddr != null) {//optional
				jsonObjectParams.addProperty("lanaddr",deviceInfo.lanaddr);
			}
			if (deviceInfo.key != null) {//optional
				jsonObjectParams.addProperty("key",deviceInfo.key);
			}
			String jsonstring = jsonObjectParams.toString();
			String jsonObjectOutString = mNetworkAPI.deviceOnServer(jsonstring, 1);

			Logger.d("deviceOnServer " + jsonstring);
			Logger.d("deviceOnServer " + jsonObjectOutString);
			try{
				JsonObject jsonObjectOut = new JsonParser().parse(jsonObjectOutString).getAsJsonObject();
				// Possible response? { "code":0,"id":1,"msg":"ok","netstate":"NOT_INIT"}
				int code = safeParseInt(jsonObjectOut.get("code"));
				errorString = null;
				String state = null;
				if(jsonObjectOut.has("msg")){
					errorString = jsonObjectOut.get("msg").getAsString();
				}
				if(jsonObjectOut.has("netstate")){
					state = jsonObjectOut.get("netstate").getAsString();
				}
				// Remembered before the checks, so if all 10 rounds report NOT_INIT the loop ends
				// by returning NOT_INIT; if every round throws, the result stays null.
				deviceState = state;
				if(code != 0 || state == null) {
					return errorString;
				}
				if (!state.equalsIgnoreCase("NOT_INIT")){
					return state;
				}
				// Still NOT_INIT: wait and ask again

			} catch (Exception e) {}
			// Waits 7 x 100 ms, about 0.7 s, between rounds; an interrupt ends only the current
			// wait, not the retry loop.
			for(int c = 0; c<7;c++) {
				try {
					Thread.sleep(100);
				} catch (Exception e){
					e.printStackTrace();
					break;
				}
			}
		}
		return deviceState;
	}

	// SPCC
	// Status bit 0 is the main switch, bit 1 is the light (upper bits 0xFFFC)
	//
	public String SPCCOn(DeviceInfo deviceInfo) {
		// Reads the light first so the write keeps it: light on gives 0xFFFC0003 (bits 0 and 1
		// set), light off gives 0xFFFC0001. A failed read (-1) counts as light off.
		boolean lightOn = false;
		
		int ledOnOffStatus = SPCCLightStatus(deviceInfo);
		if (ledOnOffStatus == 1) {
			lightOn = true;
		}
		
		int status = lightOn ? 0xFFFC0003 : 0xFFFC0001;

		JsonObject extraData = new JsonObject();
		extraData.addProperty("status", status);
		JsonObject jsonObjectOut = broadlinkExecuteCommand(deviceInfo, "control", "spmini_control_req_t", extraData);
		return BroadlinkAPIOld.handleResponseReturnErrorString(jsonObjectOut, "SPCCOn");
	}
	
	/**
	 * Clears bit 0 and keeps the light bit: light on gives 0xFFFC0002, light off gives 0xFFFC0000.
	 * Each call makes two SDK calls, a refresh and then a control.
	 */
	public String SPCCOff(DeviceInfo deviceInfo) {
		boolean lightOn = false;
		
		int ledOnOffStatus = SPCCLightStatus(deviceInfo);
		if (ledOnOffStatus == 1) {
			lightOn = true;
		}
		
		int status = lightOn ? 0xFFFC0002 : 0xFFFC0000;

		JsonObject extraData = new JsonObject();
		extraData.addProperty("status", status);
		JsonObject jsonObjectOut = broadlinkExecuteCommand(deviceInfo, "control", "spmini_control_req_t", extraData);
		return BroadlinkAPIOld.handleResponseReturnErrorString(jsonObjectOut, "SPCCOff");
	}
	
	@Override
	public String SPCCLightOn(DeviceInfo deviceInfo) {
		boolean isOn = false;
		
		int onOffStats = SPCCStatus(deviceInfo);
		if (onOffStats == 1) {
			isOn = true;
		}
		
		int status = isOn ? 0xFFFC0003 : 0xFFFC0002;

		JsonObject extraData = new JsonObject();
		extraData.addProperty("status", status);
		JsonObject jsonObjectOut = broadlinkExecuteCommand(deviceInfo, "control", "spmini_control_req_t", extraData);
		return BroadlinkAPIOld.handleResponseReturnErrorString(jsonObjectOut, "SPCCLightOn");
	}
	
	@Override
	public String SPCCLightOff(DeviceInfo deviceInfo) {
		boolean isOn = false;
				
		int onOffStats = SPCCStatus(deviceInfo);
		if (onOffStats == 1) {
			isOn = true;
		}
		
		int status = isOn ? 0xFFFC0001 : 0xFFFC0000;

		JsonObject extraData = new JsonObject();
		extraData.addProperty("status", status);
		JsonObject jsonObjectOut = broadlinkExecuteCommand(deviceInfo, "control", "spmini_control_req_t", extraData);
		return BroadlinkAPIOld.handleResponseReturnErrorString(jsonObjectOut, "SPCCLightOff");
	}
	
	/**
	 * Reduces the full status to bit 0: 0xFFFC0000 and 0xFFFC0002 give 0, 0xFFFC0001 and
	 * 0xFFFC0003 give 1; any other value, including -1, is returned unchanged.
	 */
	private int SPCCStatus(DeviceInfo deviceInfo) {
		int status = SPminiStatus(deviceInfo);
		if (status == 0xFFFC0000 || status == 0xFFFC0002) {
			status = 0;
		} else if (status == 0xFFFC0001 || status == 0xFFFC0003) {
			status = 1;
		}
		
		return status;
	}
	
	/**
	 * Reduces the full status to bit 1: 0xFFFC0000 and 0xFFFC0001 give 0, 0xFFFC0002 and
	 * 0xFFFC0003 give 1; other values pass through unchanged.
	 */
	public int SPCCLightStatus(DeviceInfo deviceInfo) {
		int status = SPminiStatus(deviceInfo);
		if (status == 0xFFFC0000 || status == 0xFFFC0001) {
			status = 0;
		} else if (status == 0xFFFC0002 || status == 0xFFFC0003) {
			status = 1;
		}
		
		return status;
	}

	/**
	 * Reads the status once and reports both bits in a map; returns null only for -1, and any
	 * unrecognized value reports both as 1. For example 0xFFFC0001 gives on_off_status 1 and
	 * led_status 0.
	 */
	public HashMap<String, Object> getControsStatus(DeviceInfo deviceInfo) {
		HashMap<String, Object> params = null;
		int status = SPminiStatus(deviceInfo);

		if (status == -1) {
			return params;
		}

		boolean isOff = (status == 0xFFFC0000 || status == 0xFFFC0002);
		boolean isLightOff = (status == 0xFFFC0000 || status == 0xFFFC0001);

		params = new HashMap<>();
		params.put("on_off_status", isOff ? 0 : 1);
		params.put("led_status", isLightOff ? 0 : 1);

		return params;
	}

	// SPMini
	//
	private String SPminiOn(DeviceInfo deviceInfo) {
		// Unlike the four-value form used by the SPCC methods, these plugs take a plain 1 or 0.
		int status = 1;
		
		JsonObject extraData = new JsonObject();
		extraData.addProperty("status", status);

		JsonObject jsonObjectOut = broadlinkExecuteCommand(deviceInfo, "control", "spmini_control_req_t", extraData);

		return BroadlinkAPIOld.handleResponseReturnErrorString(jsonObjectOut, "SPminiOn");
	}
	
	private String SPminiOff(DeviceInfo deviceInfo) {
		int status = 0;
		
		JsonObject extraData = new JsonObject();
		extraData.addProperty("status", status);
		JsonObject jsonObjectOut = broadlinkExecuteCommand(deviceInfo, "control", "spmini_control_req_t", extraData);
		return BroadlinkAPIOld.handleResponseReturnErrorString(jsonObjectOut, "SPminiOff");
	}
	
	// Returns -1 as status if couldn't get the device status
	private int SPminiStatus(DeviceInfo deviceInfo) {
		// Reads response.spmini_refresh_res_t.status; a null or error reply makes the chain throw,
		// which leaves -1.
		JsonObject jsonObjectOut = broadlinkExecuteCommand(deviceInfo, "refresh", "spmini_refresh_req_t");
		int status = -1;
		try {
			status = jsonObjectOut.get("response").getAsJsonObject().get("spmini_refresh_res_t").getAsJsonObject().get("status").getAsInt();
		} catch (Exception e) {}
		return status;
	}
	
	// SP2
	//
	private String SP2On(DeviceInfo deviceInfo) {
		// Same 1/0 status as the SPMini methods, but under the sp2_control_req_t request key.
		int status = 1;
		
		JsonObject extraData = new JsonObject();
		extraData.addProperty("status", status);

		JsonObject jsonObjectOut = broadlinkExecuteCommand(deviceInfo, "control", "sp2_control_req_t", extraData);

		return BroadlinkAPIOld.handleResponseReturnErrorString(jsonObjectOut, "SP2On");
	}
	
	private String SP2Off(DeviceInfo deviceInfo) {
		int status = 0;
		
		JsonObject extraData = new JsonObject();
		extraData.addProperty("status", status);
		JsonObject jsonObjectOut = broadlinkExecuteCommand(deviceInfo, "control", "sp2_control_req_t", extraData);
		return BroadlinkAPIOld.handleResponseReturnErrorString(jsonObjectOut, "SP2Off");
	}
	
	// Returns -1 as status if couldn't get the device status
	private int SP2Status(DeviceInfo deviceInfo) {
		// Reads response.sp2_refresh_res_t.status, or -1 if any part of that path is missing.
		JsonObject jsonObjectOut = broadlinkExecuteCommand(deviceInfo, "refresh", "sp2_refresh_req_t");
		int status = -1;
		try {
			status = jsonObjectOut.get("response").getAsJsonObject().get("sp2_refresh_res_t").getAsJsonObject().get("status").getAsInt();
		} catch (Exception e) {}
		return status;
	}
	
	// Returns -1 if couldn't determine the power consumption
	private float SP2CurrentPower(DeviceInfo deviceInfo) {
		// Reads response.sp2_curpower_res_t.curpower as a float.
		JsonObject jsonObjectOut = broadlinkExecuteCommand(deviceInfo, "currentpower", "sp2_curpower_req_t");
		float currentPower = -1;
		try {
			currentPower = jsonObjectOut.get("response").getAsJsonObject().get("sp2_curpower_res_t").getAsJsonObject().get("curpower").getAsFloat();
		} catch (Exception e) {}
		return currentPower;
	}
	
	// RM stuff
	//
	private String RMSend(DeviceInfo deviceInfo, CodeInfo code) {
		// Strips at most one leading and one trailing double quote, so "abc" wrapped in quotes is
		// sent as abc; a null or empty code returns an error without calling the device.
		String codeString = code.code;
		String returnString = "Empty code string";
		if (codeString == null || codeString.length() <= 0) {
			return returnString;
		}
		if (codeString.startsWith("\"")) {
			codeString = codeString.substring(1);
		}
		if (codeString.endsWith("\"")) {
			codeString = codeString.substring(0, codeString.length() - 1);
		}
		JsonObject extraData = new JsonObject();
		extraData.addProperty("data", codeString);

		JsonObject jsonObjectOut = broadlinkExecuteCommand(deviceInfo, "send", "rm_send_req_t", extraData);

		return BroadlinkAPIOld.handleResponseReturnErrorString(jsonObjectOut, "RMSend");
	}
	
	/**
	 * Asks the device to start learning; the learned code is fetched later with RMGetCode.
	 */
	private String RMStudyMode(DeviceInfo deviceInfo) {
		JsonObject jsonObjectOut = broadlinkExecuteCommand(deviceInfo, "study", "rm_study_req_t");

		return BroadlinkAPIOld.handleResponseReturnErrorString(jsonObjectOut, "RMStudyMode");
	}
	
	private String RMGetCode(DeviceInfo deviceInfo) {
		String returnString = null;
		JsonObject jsonObjectOut = broadlinkExecuteCommand(deviceInfo, "code", "rm_code_req_t");
		try {
			// toString yields the JSON text of data, which for a string includes its quotes; the
			// steps below strip them, so a stored value of abc comes back as abc.
			returnString = jsonObjectOut.get("response").getAsJsonObject().get("rm_code_res_t").getAsJsonObject().get("data").toString();
			if (returnString.startsWith("\"")) {
				returnString = returnString.substring(1);	
			} 
			if (returnString.endsWith("\"")) {
				returnString = returnString.substring(0, returnString.length() - 1);
			}

		} catch (Exception e) {
			returnString = null;
		}
		return returnString;
	}
	
	/**
	 * Sends a refresh and returns only the error check; the reply body is not read.
	 */
	private String RMRefresh(DeviceInfo deviceInfo) {
		JsonObject jsonObjectOut = broadlinkExecuteCommand(deviceInfo, "refresh", "rm_refresh_req_t");
		return BroadlinkAPIOld.handleResponseReturnErrorString(jsonObjectOut, "RMRefresh");
	}
	
	// Combines temp_integer and temp_decimal; returns -999 if unavailable
	private float RMTemperature(DeviceInfo deviceInfo) {
		float temperatureValue = -999f;
		JsonObject jsonObjectOut = broadlinkExecuteCommand(deviceInfo, "refresh", "rm_refresh_req_t");
		try {
			// Joins the JSON texts of temp_integer and temp_decimal with a dot, so 23 and 5 give
			// "23.5" and then 23.5f; a missing field or a non-numeric result leaves -999.
			String s = "" + jsonObjectOut.get("response").getAsJsonObject().get("rm_refresh_res_t").getAsJsonObject().get("status").getAsJsonObject().get("rm_status_t").getAsJsonObject().get("temp_integer").toString();
			s = s+".";
			s =s + jsonObjectOut.get("response").getAsJsonObject().get("rm_refresh_res_t").getAsJsonObject().get("status").getAsJsonObject().get("rm_status_t").getAsJsonObject().get("temp_decimal").toString();
			temperatureValue = Float.parseFloat(s);
		} catch (Exception e) {}
		return temperatureValue;
	}

	// A1
	@Override
	public A1Status A1Refresh(DeviceInfo deviceInfo) {
        // Returns null when the refresh reply has no a1_refresh_res_t object or A1Status rejects
        // it.
        A1Status a1status = null;
	    JsonObject jsonObjectOut = broadlinkExecuteCommand(deviceInfo, "refresh", "a1_refresh_req_t");
        try {
			JsonObject responseJsonObject = jsonObjectOut.get("response").getAsJsonObject().get("a1_refresh_res_t").getAsJsonObject();
			a1status = new A1Status(responseJsonObject);
		} catch (Exception e) {
			e.printStackTrace();
			a1status = null;
		}

        return a1status;
	}

	// S1c
	@Override
	public S1Status S1CRefresh(DeviceInfo deviceInfo) {
		// Makes three SDK calls in order; the sensor list is required, while failures of the alarm
		// and defence reads are only logged and the partly filled status is returned.
		S1Status s1status = null;

		// Sensor list
		try {
			// The sensor array under sensor_list_res_t is what the later alarm and defence data
			// are applied to.
			JsonArray sensorListArray = broadlinkExecuteCommand(deviceInfo, "sensorlist", "sensor_list_req_t").get("response").getAsJsonObject().get("sensor_list_res_t").getAsJsonObject().get("sensor").getAsJsonArray();
            s1status = new S1Status(sensorListArray);
		} catch (Exception e) { e.printStackTrace(); s1status = null; }

        if (s1status == null) return s1status;

        // Sensor alarm list
        try {
            // Applies the alarm status array to the sensors already parsed.
            JsonArray alarmListArray = broadlinkExecuteCommand(deviceInfo, "getsensoralarm", "sensor_alarmstatus_req_t").get("response").getAsJsonObject().get("sensor_alarmstatus_res_t").getAsJsonObject().get("status").getAsJsonArray();
            s1status.handleSensorAlarmArray(alarmListArray);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // System defence
        try {
            // Passes the whole sensor_getdefencelist_res_t object to the status.
            JsonObject systemDefenceJsonSub = broadlinkExecuteCommand(deviceInfo, "getsystemdefence", "sensor_getdefencelist_req_t").get("response").getAsJsonObject().get("sensor_getdefencelist_res_t").getAsJsonObject();
            s1status.handleSystemDefence(systemDefenceJsonSub);
        } catch (Exception e) { e.printStackTrace(); }

        return s1status;
	}

	@Override
	public String S1CCancel(DeviceInfo deviceInfo) {
		// Sends a cancel request with an empty body and returns the error check.
		JsonObject jsonObjectOut = broadlinkExecuteCommand(deviceInfo, "cancelsystemalarm", "sensor_cancelalarm_req_t");
		return BroadlinkAPIOld.handleResponseReturnErrorString(jsonObjectOut, "S1CCancel");
	}

	/**
	 * Sets the defence level with the delays and count from the device's last S1 status,
	 * defaulting to 0, 0 and 3; the device must be non-null since its s1status is read directly.
	 */
	public String S1CArm(DeviceInfo deviceInfo, int defenceLevel) {
		int delaymin = 0;
		int delaysec = 0;
		int count = 3;

		if(deviceInfo.s1status != null && deviceInfo.s1status.delayMin != null) {
			delaymin = deviceInfo.s1status.delayMin;
		}
        if(deviceInfo.s1status != null && deviceInfo.s1status.delaySec != null) {
            delaysec = deviceInfo.s1status.delaySec;
        }
        if(deviceInfo.s1status != null && deviceInfo.s1status.count != null) {
            count = deviceInfo.s1status.count;
        }

		JsonObject extraData = new JsonObject();
		extraData.addProperty("defence", defenceLevel);
        extraData.addProperty("delaymin", delaymin);
        extraData.addProperty("delaysec", delaysec);
        extraData.addProperty("count", count);
        // An empty sensor list is always sent.
        extraData.add("sensorlist", new JsonArray());
		JsonObject jsonObjectOut = broadlinkExecuteCommand(deviceInfo, "setsystemdefence", "sensor_setdefencelist_req_t", extraData);
		return BroadlinkAPIOld.handleResponseReturnErrorString(jsonObjectOut, "S1CArm");
	}

	// MP1
	@Override
	public MP1Status MP1Refresh(DeviceInfo deviceInfo) {
		// Not supported here: always returns null without contacting the device.
		return null;
	}

	// Honyar

	// JSON payload for refresh request
	private JsonObject HONYARSwitch2Refresh(DeviceInfo deviceInfo) {
		// Returns the switch_refresh_res_t object from the refresh reply, or null when the reply
		// or that key is missing.
		JsonObject jsonObjectOut = broadlinkExecuteCommand(deviceInfo, "refresh", "switch_refresh_req_t");
		try {
			return jsonObjectOut.get("response").getAsJsonObject().get("switch_refresh_res_t").getAsJsonObject();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
