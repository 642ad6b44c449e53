/*
 * Wraps the Broadlink BLNetwork SDK, which takes JSON request strings, as a singleton device API.
 * Each operation builds a JsonObject holding api_id and command (plus mac, data or settings),
 * passes it through broadlinkExecuteCommand to BLNetwork.requestDispatch, and parses the JSON
 * reply. Most replies are reduced to an error string, where null means no error, by
 * handleResponseReturnErrorString. Others become a float or int, with -999 or -1 meaning no value.
 * broadlinkInitNetwork sets the isInitialized flag that isInitialized() reports, and addDevice
 * records devices in the selectedDevices list, which is guarded by a shared lock.
 */
package com.example.broadlinksdkdemo;

import android.content.Context;

import cn.com.broadlink.blnetwork.BLNetwork;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.orhanobut.logger.Logger;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class BroadlinkAPIOld extends BroadlinkAPI {

	/**
	 * Sent as the license and type_license values of the network_init request in
	 * broadlinkInitNetwork.
	 */
	public static final String mLicenseString = "YOUR_BROADLINK_LICENSE";
	public static final String mTypeLicenseString = "YOUR_BROADLINK_TYPE_LICENSE";

	/**
	 * Becomes true only when network_init answers code 0, or code 3 with "Network is running". It
	 * is reset to false when any other code comes back.
	 */
	private boolean isInitialized = false;

	private Context mContext = null;
	/**
	 * Stays null if the SDK could not be obtained in the constructor. broadlinkExecuteCommand then
	 * logs an error and returns null for every request.
	 */
	private BLNetwork mBlNetwork;

	/**
	 * Lazily created singleton. The Context of the first getInstance call is the one kept for the
	 * life of the process.
	 */
	private static BroadlinkAPIOld instance = null;

	protected BroadlinkAPIOld(Context context) {
		mContext = context;
		isInitialized = false;
		// A failure here is logged rather than thrown, so the object is still built. It can never
		// initialise, because isInitialized() checks mBlNetwork.
		try {
			mBlNetwork = BLNetwork.getInstanceBLNetwork(context);
		} catch (Exception e) {
			Logger.e(getClass().getSimpleName(), "Check app permissions");
			Logger.e(getClass().getSimpleName(), "" + e);
		}
	}

	/** Get instance */
	public static BroadlinkAPIOld getInstance(Context context) {
		// Later calls ignore their context argument and return the first instance.
		if(instance == null) {
			instance = new BroadlinkAPIOld(context);
		}
		return instance;
	}

	@Override
	public boolean isInitialized() {
		// Both license getters return constants, so in practice this is the isInitialized flag,
		// gated on the SDK handle existing.
		return (mBlNetwork != null &&
				broadlinkLicense() != null &&
				broadlinkTypeLicense() != null &&
				instance != null ?
				isInitialized : false);
	}

    // custom
    private String broadlinkLicense() {
        return mLicenseString;
    }

    // custom
    private String broadlinkTypeLicense() {
        return mTypeLicenseString;
    }

	/**
	 * Base of every request: the SDK dispatches on api_id, and command names the operation.
	 */
	private JsonObject broadlinkStandardParams(int api_id, String command) {
		JsonObject jsonObjectParams = new JsonObject();
		jsonObjectParams.addProperty("api_id", api_id);
		jsonObjectParams.addProperty("command", command);
		return jsonObjectParams;
	}

	private JsonObject broadlinkExecuteCommand(JsonObject params) {
		JsonObject object = null;
		if (mBlNetwork == null) {
			Logger.e(getClass().getSimpleName(), "mBlNetwork is uninitialized, check app permissions");
		} else {
			// get command
			String command = (params.has("command") ? params.get("command").getAsString()+": " : "");
			// A present command always ends in ": ", so it is never blank. Only a missing command
			// (as in RM2Send) falls back to the "rm2_send" label, which is used just for the debug
			// log.
			command = (command.trim().length() > 0 ? command : "rm2_send");
			// data is read only to log its length. The payload itself is sent untouched inside
			// params.
			String data = (params.has("data") ? params.get("data").getAsString()+": " : "");
			int length = data.length();
			// The whole request is serialised to one JSON string. The reply is also a JSON string,
			// which is logged before parsing.
			String responseString = mBlNetwork.requestDispatch(params.toString());
			Logger.d("command: "+command+" • data length: "+length);
			Logger.json(""+responseString);
			// return json object
			try {
				// A reply that is not a JSON object, or is null, leaves the result null. Callers
				// treat null as "no response".
				object = new JsonParser().parse(responseString).getAsJsonObject();
			} catch (Exception e) {
				object = null;
				e.printStackTrace();
			}
		}
		return object;
	}

	private JsonObject broadlinkExecuteCommand(int api_id, String command, String mac) {
		JsonObject jsonObjectParams = broadlinkStandardParams(api_id, command);
		jsonObjectParams.addProperty("mac", mac);
		return broadlinkExecuteCommand(jsonObjectParams);
	}

	private JsonObject broadlinkExecuteCommand(int api_id, String command) {
		JsonObject jsonObjectParams = broadlinkStandardParams(api_id, command);
		return broadlinkExecuteCommand(jsonObjectParams);
	}

	/**
	 * Returns null when out is null or code is 0, so null means success to callers. Otherwise it
	 * joins the mapped error text and the reply's msg, e.g. code 5 with text "Timeout" and msg
	 * "busy" gives "Timeout (busy)". With neither present it gives an empty string.
	 */
	public static String handleResponseReturnErrorString (JsonObject out, String command) {
		String result = null;
		if (out != null) {
			// error code 0 means no error, anything else is a problem
			int code = safeParseInt(out.get("code"));
			if (code != 0) {
				// something went wrong
				String codeErrorMessage = BroadlinkConstants.getErrorMessage(code);
				if (command != null && command.trim().length() > 0) {
					Logger.e("command: "+command);
				}
				Logger.e("status code: "+code+" --> "+codeErrorMessage);

				Logger.e("response: "+out.toString());
				// take result to be returned
				result = "";
				if (codeErrorMessage != null && codeErrorMessage.length() > 0) {
					result += codeErrorMessage;
				}
				if (out.has("msg")) {
					String msg = out.get("msg").getAsString();
					result += " ("+msg+")";
				}
				// Trimming removes the leading space that " (msg)" leaves when there is no mapped
				// error text, giving "(msg)".
				result = result.trim();
			}
		}
		return result;
	}

	/**			**/
	/** Methods **/
	/**			**/

	// initialise network
	@Override
	public boolean broadlinkInitNetwork() {
		// if already initialized
		if (isInitialized) {
			return true;
		}

		// The added-device list is created here as well as in addDevice, so whichever runs first
		// sets it up.
		if (selectedDevices == null) {
			selectedDevices = new ArrayList<>();
		}

		// init network
		JsonObject jsonObjectParams = broadlinkStandardParams(1, "network_init");
		// The SDK receives the licenses and server endpoints only through this network_init
		// request.
		jsonObjectParams.addProperty("license", (broadlinkLicense()));
		jsonObjectParams.addProperty("type_license", (broadlinkTypeLicense()));
		// add other items
		jsonObjectParams.addProperty("main_udp_ser", "cloud.broadlink.com.cn");
		jsonObjectParams.addProperty("backup_udp_ser", "backup.broadlink.com.cn");
		jsonObjectParams.addProperty("main_tcp_ser", "backup.broadlink.com.cn");
		jsonObjectParams.addProperty("main_udp_port", 16384);
		jsonObjectParams.addProperty("backup_udp_port", 1812);
		jsonObjectParams.addProperty("main_tcp_port", 80);
		JsonObject out = broadlinkExecuteCommand(jsonObjectParams);
		// No parsed reply leaves isInitialized unchanged, which is false here because the early
		// return above handled true.
		if (out == null) {
			Logger.e(getClass().getSimpleName(), "BROADLINK INIT: No response from network_init command");
			return false;
		}
		int code = safeParseInt(out.get("code"));
		String msg = "Unknown msg";
		if (out.has("msg") && out.get("msg") != null) {
			msg = out.get("msg").getAsString();
		}
		// Code 3 with "Network is running" means an earlier init already started the network, so
		// both branches mark the instance initialised.
		if (code == 0) {
			// initialized ok!
			isInitialized = true;
			Logger.d("BROADLINK INIT: "+msg);
		}
		else if (code == 3 && msg != null && msg.trim().equalsIgnoreCase("Network is running")) {
			// also ok
			isInitialized = true;
			Logger.d("BROADLINK INIT: "+msg + " (treat as success)");
		} else {
			Logger.e(getClass().getSimpleName(), "BROADLINK INIT: "+msg);
			isInitialized = false;
			return false;
		}

		return true;
	}

	// check broadlink SDK version
	public JsonObject broadlinkVersion() {
		return broadlinkExecuteCommand(2, "SDK_version");
	}

	// easy config to send our wifi ssid and password to the device
	public String easyConfig(String ssid, String password, boolean isVersion2) {
		// Returns null on success or the error text from handleResponseReturnErrorString.
		// isVersion2 is sent as 1 or 0 in broadlinkv2.
		JsonObject jsonObjectParams = broadlinkStandardParams(10000, "easyconfig");
		jsonObjectParams.addProperty("ssid", ssid);
		jsonObjectParams.addProperty("password", password);
		jsonObjectParams.addProperty("broadlinkv2", (isVersion2 ? 1 : 0));
		JsonObject out = broadlinkExecuteCommand(jsonObjectParams);
		String errorMessage = handleResponseReturnErrorString(out, "easyConfig");
		return errorMessage;
	}

	// probe list to list all the available devices
	@Override
	public ArrayList<DeviceInfo> getProbeList() {
		// Up to three probe attempts, each followed by a 2000 ms sleep when nothing usable comes
		// back. Three failures cost about 6 s plus SDK time.
		int numTimes = 3;
		ArrayList<DeviceInfo> list = null;
		while (numTimes > 0) {
			numTimes--;
			JsonArray listJsonArray = null;
			// A null reply or a missing "list" throws here and is swallowed, leaving listJsonArray
			// null, which counts as an empty probe.
			try {
				JsonObject out = broadlinkExecuteCommand(11, "probe_list");
				listJsonArray = out.get("list").getAsJsonArray();
			} catch (Exception e) {
			}
			if (listJsonArray == null || listJsonArray.size() <= 0) {
				try {
					Thread.sleep(2000);
				} catch (Exception e) {
				}
			} else {
				for (Object streamObject : listJsonArray) {
					if (streamObject instanceof JsonObject) {
						JsonObject obj = (JsonObject) streamObject;
						// The string type is replaced by its numeric typecode only when DeviceType
						// maps it to a positive value. Unmapped types keep the "type" key.
						if (obj.has("type")) {
							String stringType = obj.get("type").getAsString();
							int intType = DeviceType.getDeviceTypeInt(stringType);
							if (intType > 0) {
								obj.addProperty("typecode", intType);
								obj.remove("type");
							}
						}
						// An integer lock becomes a boolean "locked" (1 is true, anything else
						// false) before Gson binding. A non-numeric lock is left as it is.
						if (obj.has("lock")) {
							try {
								int lock = obj.get("lock").getAsInt();
								obj.remove("lock");
								obj.addProperty("locked", lock == 1);
							} catch (Exception e) {
							}
						}
					}
				}
				list = null;
				Gson gson = new Gson();
				Type listType = new TypeToken<ArrayList<DeviceInfo>>() {
				}.getType();
				try {
					// A Gson mapping failure leaves list null, which takes the sleep-and-retry
					// path below.
					list = gson.fromJson(listJsonArray, listType);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (list == null || list.size() <= 0) {
					try {
						Thread.sleep(2000);
					} catch (Exception e) {
					}
				} else {
					// Every returned device is marked with status "local", since it was found by
					// the local probe.
					for (DeviceInfo item : list) {
						String deviceType = item.getType();
						item.setType(deviceType);
						item.updateStatus("local");
					}
					return list;
				}
			}
		}
		// Returns null, not an empty list, after all three attempts fail.
		return null;
	}


	// adds device to wi-fi network
	private ArrayList<DeviceInfo> selectedDevices;
	/**
	 * A single shared String constant serves as the lock object for every read and write of
	 * selectedDevices.
	 */
	private static final String SYNCHRONIZE_SELECTED_DEVICES_ARRAY = "SYNCHRONIZE_SELECTED_DEVICES_ARRAY";
	@Override
	public boolean isDeviceAdded(DeviceInfo deviceInfo) {
		// Matches on MAC, ignoring case. A null list, null device or null mac gives false.
		boolean found = false;
		if (selectedDevices != null) {
			synchronized (SYNCHRONIZE_SELECTED_DEVICES_ARRAY) {
				if (selectedDevices.size() > 0 && deviceInfo != null && deviceInfo.mac != null) {
					for (DeviceInfo model : selectedDevices) {
						if (model.mac.equalsIgnoreCase(deviceInfo.mac)) {
							found = true;
							break;
						}
					}
				}
			}
		}
		return found;
	}
	@Override
	public String addDevice(DeviceInfo deviceInfo) {
		// check cant be null or new
		String errorMessage = null;
		// Null, MAC-less, unsupported or new devices, and those failing checkValidKey, are not
		// sent to the SDK. errorMessage stays null for them.
		if (deviceInfo == null || deviceInfo.mac == null
				|| !deviceInfo.checkSupported() || deviceInfo.checkNewDevice()) {
		}
		// check lock password
		else if (!deviceInfo.checkValidKey()) {

		} else {
			JsonObject jsonObjectParams = broadlinkStandardParams(12, "device_add");
			// DeviceInfo adds its own fields to the device_add request and returns the object that
			// is sent.
			jsonObjectParams = deviceInfo.addDeviceJsonParams(jsonObjectParams);
			if (selectedDevices == null) {
				selectedDevices = new ArrayList();
			}
			JsonObject out = broadlinkExecuteCommand(jsonObjectParams);
			errorMessage = handleResponseReturnErrorString(out, "addDevice");
			// Treats both null and empty error strings as success. The device is appended only if
			// no entry with the same MAC exists.
			if (errorMessage == null || errorMessage.length() <= 0) {
				boolean isAdded = isDeviceAdded(deviceInfo);
				synchronized (SYNCHRONIZE_SELECTED_DEVICES_ARRAY) {
					if (!isAdded) {
						selectedDevices.add(deviceInfo);
					}
				}
			}
		}
		return errorMessage;
	}

	// send a code once, chosen by device type
	@Override
	protected String sendCodeOnce(DeviceInfo deviceInfo, CodeInfo codeInfo) {
		String errorMessage = null;
		if (deviceInfo == null) {
		} else if (codeInfo == null) {
		} else {
			// Dispatches by the type string, ignoring case. Unknown types fall through to RM2Send.
			String deviceType = deviceInfo.getType();
			if (deviceType != null && deviceType.length() > 0) {
				if (deviceType.equalsIgnoreCase("SP1")) {
					// Only the code "1" switches the socket on. Any other code, including null,
					// switches it off.
					if (codeInfo.code != null && codeInfo.code.equalsIgnoreCase("1")) {
						errorMessage = SP1On(deviceInfo);
					} else {
						errorMessage = SP1Off(deviceInfo);
					}
				} else if (deviceType.equalsIgnoreCase("SP2")) {
					if (codeInfo.code != null && codeInfo.code.equalsIgnoreCase("1")) {
						errorMessage = SP2On(deviceInfo);
					} else {
						errorMessage = SP2Off(deviceInfo);
					}
				} else if (deviceType.equalsIgnoreCase("MP2")) {
					// MP2 devices are driven with the same sp2_control requests as SP2.
					if (codeInfo.code != null && codeInfo.code.equalsIgnoreCase("1")) {
						errorMessage = SP2On(deviceInfo);
					} else {
						errorMessage = SP2Off(deviceInfo);
					}
				} else if (deviceType.equalsIgnoreCase("SPMini-CC")) {
					// SPMini-CC uses sp3_control with mask 2. The light methods below use mask 1.
					if (codeInfo.code != null && codeInfo.code.equalsIgnoreCase("1")) {
						errorMessage = SPCCOn(deviceInfo);
					} else {
						errorMessage = SPCCOff(deviceInfo);
					}
				}  else if (deviceType.equalsIgnoreCase("RM1")) {
					errorMessage = RM1Send(deviceInfo, codeInfo.code);
				}  else if (deviceType.equalsIgnoreCase("RM3Mini")) {
					// RM3Mini is named explicitly but takes the same RM2Send path as the default
					// branch.
					errorMessage = RM2Send(deviceInfo, codeInfo.code);
				}  else {
					errorMessage = RM2Send(deviceInfo, codeInfo.code);
				}

				// take action after sending code if wait or combo commands
				if (errorMessage == null) {
					// process comboCodes
					if (codeInfo.comboCodes != null && codeInfo.comboCodes.size() > 0) {
						// Combo sub-codes run only after the primary send returns null. Each waits
						// its own delay in milliseconds first, and their results are discarded.
						for (CodeInfo subCode : codeInfo.comboCodes) {
							if (subCode.delay > 0) {
								try {
									Thread.sleep(subCode.delay);
								} catch (Exception e) {
								}
							}
							sendCode(deviceInfo, subCode);
						}
					}
				}
			}
		}
		return errorMessage;
	}

	// to catch new code from a remote
	@Override
	public String studyMode(DeviceInfo deviceInfo) {
		String errorMessage = null;
		if (deviceInfo != null) {
			// RM1 gets rm1_study and every other type gets rm2_study. A null or empty type returns
			// null without a request.
			String deviceType = deviceInfo.getType();
			if (deviceType != null && deviceType.length() > 0) {
				if(deviceType.equalsIgnoreCase("RM1")){
					errorMessage = RM1StudyMode(deviceInfo);
				}else {
					errorMessage = RM2StudyMode(deviceInfo);
				}
			}
		}
		return errorMessage;
	}
	@Override
	public String getStudiedCode(DeviceInfo deviceInfo) {
		String studiedCode = null;
		if (deviceInfo != null) {
			// Reads the code captured after studyMode, using the same RM1 or RM2 split. It returns
			// null on failure or when the type is missing.
			String deviceType = deviceInfo.getType();

			if (deviceType != null && deviceType.length() > 0) {
				if(deviceType.equalsIgnoreCase("RM1")){
					studiedCode = RM1Code(deviceInfo);
				}else {
					studiedCode = RM2Code(deviceInfo);
				}

			}
		}
		return studiedCode;
	}


	// get temperature
	@Override
	public float getTemperature(DeviceInfo deviceInfo) {
		// -999 is the sentinel for "no temperature", matching the defaults inside A1Temperature,
		// RM1Auth and RM2Refresh.
		float result = -999;
		if (deviceInfo != null) {
			// The typecode check comes before the type string, so a device with typecode 10004
			// always reads through a1_refresh.
			if (deviceInfo.typecode == 10004){
				result = A1Temperature(deviceInfo);
			}else {
				String deviceType = deviceInfo.getType();
				if (deviceType != null && deviceType.length() > 0) {
					// For RM1 the temperature comes from the rm1_auth reply, which sends
					// deviceInfo.password.
					result=( deviceType.equalsIgnoreCase("RM1") ? RM1Auth(deviceInfo, deviceInfo.password) :RM2Refresh(deviceInfo));
				}
				}
		}
		return result;
	}
	// get device status
	@Override
	public int getStatus(DeviceInfo deviceInfo) {
		// Maps typecode groups to status queries. Any other typecode, or a null or empty type,
		// returns -1.
		int result = -1;
		if (deviceInfo != null) {
			String deviceType = deviceInfo.getType();
			if (deviceType != null && deviceType.length() > 0) {
				if(deviceInfo.typecode == 10000 ){
					// Both RM queries return a temperature, so the status is that value truncated,
					// e.g. 23.7 gives 23, and a failure gives -999.
					result=(int)RM1Auth(deviceInfo,deviceInfo.password);
				}else
					if(deviceInfo.typecode == 10002 || deviceInfo.typecode==10039  || deviceInfo.typecode==10127){
					result=(int)RM2Refresh(deviceInfo);
				}else
					if(deviceInfo.typecode == 10001 ||deviceInfo.typecode == 30016 ||deviceInfo.typecode == 10016 )
					{
						result = SP2Status(deviceInfo);
					}else
					if(deviceInfo.typecode == 10035 || deviceInfo.typecode==10038 )
					{
						result = SP3Status(deviceInfo);
					}
				}
		}
		return result;
	}

	@Override
	public int getCCLightStatus(DeviceInfo deviceInfo) {
		// No request is made. The result is always -1.
		int result = -1;
		return result;
	}

	@Override
	public JsonObject getCurrentPowerCombo(DeviceInfo deviceInfo) {
		JsonObject result = null;
		if (deviceInfo != null) {
			String deviceType = deviceInfo.getType();
			if (deviceType != null && deviceType.length() > 0) {
					// Every device with a non-empty type is queried with sp2_24_power, whatever
					// its type. Null means no reply or a non-zero code.
					result = SP2CurrentPower(deviceInfo);
			}
		}
		return result;
	}


		// get SP2 current power
	@Override
	public float getCurrentPower(DeviceInfo deviceInfo) {
		float result = -1;
		if (deviceInfo != null) {
			String deviceType = deviceInfo.getType();
			if (deviceType != null && deviceType.length() > 0) {
				JsonObject jsonObject = SP2CurrentPower(deviceInfo);
				if (jsonObject != null) {
					try {
						// Missing or non-numeric current_power leaves -1.
						result = jsonObject.get("current_power").getAsFloat();
					} catch (Exception e) {
					}
				}
			}
		}
		return result;
	}

	// get firmware
	@Override
	public String getDeviceFirmware(DeviceInfo deviceInfo) {
		String result = null;
		// Null is returned for no reply, a non-zero code or a missing version field.
		JsonObject out = broadlinkExecuteCommand(4, "device_firmware", deviceInfo.mac);
		if (out != null) {
			int code = safeParseInt(out.get("code"));
			if (code == 0) {
				if (out.has("version")) {
					result = out.get("version").getAsString();
					Logger.i("Firmware: "+result);
				}
			}
		}
		return result;
	}


    // update the name or lock of a device info
    public String updateDevice(DeviceInfo deviceInfo, String name, boolean isLocked) {
        // Sends the new name and the lock flag as 1 or 0 in a single device_update. Returns null
        // on success.
        JsonObject jsonObjectParams = broadlinkStandardParams(13, "device_update");
        jsonObjectParams.addProperty("mac", deviceInfo.mac);
        jsonObjectParams.addProperty("name", name);
        jsonObjectParams.addProperty("lock", (isLocked ? 1 : 0));

        JsonObject out = broadlinkExecuteCommand(jsonObjectParams);
        String errorMessage = handleResponseReturnErrorString(out, "updateDevice");
        return errorMessage;
    }


    // get device LAN ip
    public String getDeviceLanIp(DeviceInfo deviceInfo) {
        String result = null;
        JsonObject out = broadlinkExecuteCommand(15, "device_lan_ip", deviceInfo.mac);
        if (out != null) {
            int code = safeParseInt(out.get("code"));
            String msg = (out.has("msg") ? out.get("msg").getAsString() : null);
            String lan_ip = (out.has("lan_ip") ? out.get("lan_ip").getAsString() : null);
            // The same return slot carries either the LAN IP (code 0) or the reply's msg. Either
            // can be null if the field is absent.
            result = (code == 0 ? lan_ip : msg);
        }
        return result;
    }

    // get device state
	@Override
	protected String getDeviceState(DeviceInfo deviceInfo) {
		String status = null;
		// Up to 10 polls, and each NOT_INIT reply waits 7 × 100 ms. The worst case is about 7 s,
		// after which the last status, "NOT_INIT", is returned.
		int count = 10;
		while (count > 0) {
			// try get device state
			JsonObject out = broadlinkExecuteCommand(16, "device_state", deviceInfo.mac);
			// no reply, so no state to read: keep the last one (null before the first)
			if (out == null) {
				break;
			}
			int code = safeParseInt(out.get("code"));
			String msg = (out.has("msg") ? out.get("msg").getAsString() : null);
			// Read before the code check, so an error reply overwrites any earlier status with its
			// own or null.
			status = (out.has("status") ? out.get("status").getAsString() : null);
			// if status error, means no state to return, exit loop
			if (code != 0 || status == null) {
				return msg;
			}
			// if not NOT_INIT then thats what we want, exit loop
			if (!status.equalsIgnoreCase("NOT_INIT")) {
				return status;
			} else {
				// NOT_INIT, so wait a bit and loop around again
				count--;
				// wait and loop
				int pauses = 0;
				// An interrupted sleep ends the wait early but still lets the outer loop poll
				// again.
				while (pauses < 7) {
					try {
						Thread.sleep(100);
						pauses++;
					} catch (Exception e) {
						e.printStackTrace(); // some error
						break;
					}
				}
			}
		}
		return status;
	}

    /** 	 	**/
    /** SP1 **/
    /**	 	**/

    // SP1 auth
    private JsonObject SP1Auth(DeviceInfo deviceInfo) {
        // The auth and refresh helpers return the raw reply, or null, without checking its code.
        return broadlinkExecuteCommand(41, "sp1_auth", deviceInfo.mac);
    }

    // SP1 refresh (ping)
    private JsonObject SP1Refresh(DeviceInfo deviceInfo) {
        return broadlinkExecuteCommand(43, "sp1_refresh", deviceInfo.mac);
    }

    // SP1 on
    private String SP1On(DeviceInfo deviceInfo) {
        // The on and off helpers differ only in status 1 or 0. Both return null on success.
        JsonObject jsonObjectParams = broadlinkStandardParams(42, "sp1_control");
        jsonObjectParams.addProperty("status", 1);
        jsonObjectParams.addProperty("mac", deviceInfo.mac);
        JsonObject out = broadlinkExecuteCommand(jsonObjectParams);
        String errorMessage = handleResponseReturnErrorString(out, "SP1On");
        return errorMessage;
    }

    // SP1 off
    private String SP1Off(DeviceInfo deviceInfo) {
        JsonObject jsonObjectParams = broadlinkStandardParams(42, "sp1_control");
        jsonObjectParams.addProperty("status", 0);
        jsonObjectParams.addProperty("mac", deviceInfo.mac);
        JsonObject out = broadlinkExecuteCommand(jsonObjectParams);
        String errorMessage = handleResponseReturnErrorString(out, "SP1Off");
        return errorMessage;
    }

    /**		**/
	/** SP2 **/
	/**		**/

	// SP2 on
	private String SP2On(DeviceInfo deviceInfo) {
		JsonObject jsonObjectParams = broadlinkStandardParams(72, "sp2_control");
		jsonObjectParams.addProperty("status", 1);
		jsonObjectParams.addProperty("mac", deviceInfo.mac);
		JsonObject out = broadlinkExecuteCommand(jsonObjectParams);
		String errorMessage = handleResponseReturnErrorString(out, "SP2On");
		return errorMessage;
	}

	// SP2 off
	public String SP2Off(DeviceInfo deviceInfo) {
		JsonObject jsonObjectParams = broadlinkStandardParams(72, "sp2_control");
		jsonObjectParams.addProperty("status", 0);
		jsonObjectParams.addProperty("mac", deviceInfo.mac);
		JsonObject out = broadlinkExecuteCommand(jsonObjectParams);
		String errorMessage = handleResponseReturnErrorString(out, "SP2Off");
		return errorMessage;
	}
	// SPMini-CC on
	private String SPCCOn(DeviceInfo deviceInfo) {
		// The four sp3_control helpers differ only in status (1 or 0) and mask (2 here, 1 for the
		// light pair).
		JsonObject jsonObjectParams = broadlinkStandardParams(83, "sp3_control");
		jsonObjectParams.addProperty("status", 1);
		jsonObjectParams.addProperty("mac", deviceInfo.mac);
		jsonObjectParams.addProperty("mask", 2);
		JsonObject out = broadlinkExecuteCommand(jsonObjectParams);
		String errorMessage = handleResponseReturnErrorString(out, "SPCCOn");
		return errorMessage;
	}
	// SPMini-CC off
	public String SPCCOff(DeviceInfo deviceInfo) {
		JsonObject jsonObjectParams = broadlinkStandardParams(83, "sp3_control");
		jsonObjectParams.addProperty("status", 0);
		jsonObjectParams.addProperty("mac", deviceInfo.mac);
		jsonObjectParams.addProperty("mask", 2);
		JsonObject out = broadlinkExecuteCommand(jsonObjectParams);
		String errorMessage = handleResponseReturnErrorString(out, "SPCCOff");
		return errorMessage;
	}
	// SPMini-CC light on
	@Override
	public String SPCCLightOn(DeviceInfo deviceInfo) {
		JsonObject jsonObjectParams = broadlinkStandardParams(83, "sp3_control");
		jsonObjectParams.addProperty("status", 1);
		jsonObjectParams.addProperty("mac", deviceInfo.mac);
		jsonObjectParams.addProperty("mask", 1);
		JsonObject out = broadlinkExecuteCommand(jsonObjectParams);
		String errorMessage = handleResponseReturnErrorString(out, "SPCCLightOn");
		return errorMessage;
	}
	// SPMini-CC light off
	@Override
	public String SPCCLightOff(DeviceInfo deviceInfo) {
		JsonObject jsonObjectParams = broadlinkStandardParams(83, "sp3_control");
		jsonObjectParams.addProperty("status", 0);
		jsonObjectParams.addProperty("mac", deviceInfo.mac);
		jsonObjectParams.addProperty("mask", 1);
		JsonObject out = broadlinkExecuteCommand(jsonObjectParams);
		String errorMessage = handleResponseReturnErrorString(out, "SPCCLightOff");
		return errorMessage;
	}

    /** 	 	**/
    /** RM1 **/
    /**	 	**/

    private String RM1StudyMode(DeviceInfo deviceInfo) {
        // Puts an RM1 into learning mode. The learnt code is then fetched with RM1Code.
        JsonObject out = broadlinkExecuteCommand(102, "rm1_study", deviceInfo.mac);
        String errorMessage = handleResponseReturnErrorString(out, "RM1StudyMode");
        return errorMessage;
    }

	/**
	 * Authenticates with the given password. On code 0 it returns the temperature field, otherwise
	 * -999.
	 */
	private float RM1Auth(DeviceInfo deviceInfo, int password) {
		float temperature = -999;
		JsonObject jsonObjectParams = broadlinkStandardParams(101, "rm1_auth");
		jsonObjectParams.addProperty("mac", deviceInfo.mac);
		jsonObjectParams.addProperty("password", password);
		JsonObject out = broadlinkExecuteCommand(jsonObjectParams);
		if (out != null) {
			// A missing code counts as -1, so only an explicit 0 reads the temperature.
			int code = (out.has("code") ? out.get("code").getAsInt() : -1);
			if (code == 0) {
				temperature = out.get("temperature").getAsFloat();
			}
		}
		return temperature;
	}

	/**
	 * Returns the learnt data string only on code 0. It is logged under the RM1StudyCode tag.
	 */
	public String RM1Code(DeviceInfo deviceInfo) {
		String result = null;
		JsonObject out = broadlinkExecuteCommand(103, "rm1_code", deviceInfo.mac);
		int code = (out == null ? -1 : safeParseInt(out.get("code")));
		if (code == 0) {
			// the learnt code
			String data = out.get("data").getAsString();
			Logger.t("RM1StudyCode").e(data);
			result = data;
		}
		return result;
	}

	private String RM1Send(DeviceInfo deviceInfo, String data) {
		// Null or empty data returns this message with no request sent.
		String result = "Empty code string";
		if (data != null && data.length() > 0) {
			// take care of quotes
			if (data.startsWith("\"")) {
				// Strips at most one leading and one trailing double quote, e.g. "\"abc\"" becomes
				// "abc".
				data = data.substring(1);
			}
			if (data.endsWith("\"")) {
				data = data.substring(0, data.length() - 1);
			}

			// take care of length
			if (data.length() > 900) {
				Logger.e("Code length is > 900");
			}
			// Data is cut to 900 characters, e.g. a 1200-character code sends only its first 900.
			// Shorter codes are unchanged.
			data = data.substring(0, Math.min(data.length(), 900));

			// make command string
			JsonObject jsonObjectParams = broadlinkStandardParams(104, "rm1_send");
			jsonObjectParams.addProperty("mac", deviceInfo.mac);
			jsonObjectParams.addProperty("data", data);
			JsonObject out = broadlinkExecuteCommand(jsonObjectParams);

			// take care of output
			String errorMessage = handleResponseReturnErrorString(out, "RM1Send");
			result = errorMessage;
		}

		return result;
	}

    /** 	 	**/
    /** RM2 **/
    /**	 	**/

	private float RM2Refresh(DeviceInfo deviceInfo) {
		// Returns the temperature on code 0, else -999. A temperature that Gson cannot read as a
		// number is retried through its string form with Float.parseFloat.
		float temperature = -999;
        JsonObject out = broadlinkExecuteCommand(131, "rm2_refresh", deviceInfo.mac);
        if (out != null) {
            // error code 0 means no error, anything else is a problem
            int code = safeParseInt(out.get("code"));
            if (code == 0) {
				JsonElement element = out.get("temperature");
				if (element != null) {
					try {
						temperature = element.getAsFloat();
					} catch (Exception e) {
						String tempString = element.getAsString();
						try {
							temperature = Float.parseFloat(tempString);
						} catch (Exception f) {
						}
					}
				}
            }
        }
        return temperature;
    }

	private String RM2StudyMode(DeviceInfo deviceInfo) {
		JsonObject out = broadlinkExecuteCommand(132, "rm2_study", deviceInfo.mac);
		String errorMessage = handleResponseReturnErrorString(out, "RM2StudyMode");
		return errorMessage;
	}

    /**
     * Same flow as RM1Code, but with api 133 and the RM2StudyCode log tag.
     */
    private String RM2Code(DeviceInfo deviceInfo) {
        String result = null;
        JsonObject out = broadlinkExecuteCommand(133, "rm2_code", deviceInfo.mac);
        int code = (out == null ? -1 : safeParseInt(out.get("code")));
        if (code == 0) {
        	// the learnt code
            String data = out.get("data").getAsString();
            Logger.t("RM2StudyCode").e(data);
            result = data;
        }
        return result;
    }

	/**
	 * Null or empty data returns "Empty code string" without a request. Otherwise the cleaned code
	 * is sent in 1000-character chunks.
	 */
	private String RM2Send(DeviceInfo deviceInfo, String data) {
		if (data != null && data.length() > 0) {
			// take care of quotes
			if (data.startsWith("\"")) {
				data = data.substring(1);
			}
			if (data.endsWith("\"")) {
				data = data.substring(0, data.length() - 1);
			}

			// on codes starting with "2600", trim everything after the last "0d05"
			if (data.startsWith("2600")) {
				int lastIndexOfFix = data.lastIndexOf("0d05");
				// The cut applies only when the last "0d05" starts after index 7. The +4 keeps the
				// marker itself, e.g. a match at index 40 keeps characters 0 to 43.
				if (lastIndexOfFix > 7) {
					data = data.substring(0, lastIndexOfFix+4);
				}
			}

			// take care of length
			if (data.length() > 1000 ) {
				Logger.e("Code length is > 1000 (Length: "+data.length()+")");
			}

			// get data array
			ArrayList<String> dataArray = new ArrayList<String>();
			String tempData = data;
			// Splits into 1000-character pieces, e.g. 2500 characters give 1000, 1000 and 500.
			// Exactly 2000 give two chunks, because the remainder becomes empty and ends the loop.
			while (tempData.length() > 0) {
				int accepted = Math.min(tempData.length(), 1000);
				String chunk = tempData.substring(0, accepted);
				dataArray.add(chunk);
				if (tempData.length() >= 1000) {
					tempData = tempData.substring(1000);
				} else {
					break;
				}
			}

			//loop to send array
			String result = null;
			for (String chunk : dataArray) {

				// make command string
				JsonObject jsonObjectParams = broadlinkStandardParams(134, "rm2_send");
				// With command removed, broadlinkExecuteCommand logs the request under its default
				// label "rm2_send".
				jsonObjectParams.remove("command");	// rm2_send is sent without the command
				jsonObjectParams.addProperty("mac", deviceInfo.mac);
				jsonObjectParams.addProperty("data", chunk);
				JsonObject out = broadlinkExecuteCommand(jsonObjectParams);
				// take care of output
				String errorMessage = handleResponseReturnErrorString(out, "RM2Send");
				// Each chunk's result overwrites the previous one, so only the last chunk's error
				// is returned.
				result = errorMessage;
			}

			return result;
		}
		return "Empty code string";
	}


    /** 	 	**/
    /** SP2 **/
    /**	 	**/

    // SP2 refresh (ping)
    private JsonObject SP2Refresh(DeviceInfo deviceInfo) {
        return broadlinkExecuteCommand(71, "sp2_refresh", deviceInfo.mac);
    }

    // SP2 status
    private int SP2Status(DeviceInfo deviceInfo) {
        int power_state = -1;
        // Sends the same sp2_refresh request as SP2Refresh, but returns the reply's integer
        // status. -1 means no reply, an error code or an unreadable status.
        JsonObject out = broadlinkExecuteCommand(71, "sp2_refresh", deviceInfo.mac);
        int code = (out == null ? -1 : safeParseInt(out.get("code")));
        if (code == 0) {
		Logger.t("SP2Status").d(out.toString());
            try {
                power_state = out.get("status").getAsInt();
            } catch (Exception e) {
            }
        }
        return power_state;
    }

	// SP3 status
	private int SP3Status(DeviceInfo deviceInfo) {
		int power_state = -1;
		// Same as SP2Status, but with api 82 and sp3_refresh.
		JsonObject out = broadlinkExecuteCommand(82, "sp3_refresh", deviceInfo.mac);
		int code = (out == null ? -1 : safeParseInt(out.get("code")));
		if (code == 0) {
			try {
				power_state = out.get("status").getAsInt();
			} catch (Exception e) {
			}
		}
		return power_state;
	}

    // SP2 current power
    private JsonObject SP2CurrentPower(DeviceInfo deviceInfo) {
        JsonObject result = null;
        // Returns the reply only when it exists and has code 0, otherwise null.
        JsonObject out = broadlinkExecuteCommand(75, "sp2_24_power", deviceInfo.mac);
        int code = (out == null ? -1 : safeParseInt(out.get("code")));
		if (code != 0) {
			out = null;
		} else {
			Logger.t("SP2CurrentPower").d(out.toString());
			result = out;
		}
        return result;
    }

    // SP2 week power
    private JsonObject SP2WeekPower(DeviceInfo deviceInfo) {
        JsonObject result = null;
        // Week, month and year power follow one pattern with api 76, 77 and 78. Each returns the
        // reply on code 0, else null.
        JsonObject out = broadlinkExecuteCommand(76, "sp2_week_power", deviceInfo.mac);
        int code = safeParseInt(out.get("code"));
		if (code != 0) {
			out = null;
		} else {
			Logger.t("SP2WeekPower").d(out.toString());
			result = out;
		}
        return result;
    }

    // SP2 month power
    private JsonObject SP2MonthPower(DeviceInfo deviceInfo) {
        JsonObject result = null;
        JsonObject out = broadlinkExecuteCommand(77, "sp2_month_power", deviceInfo.mac);
        int code = safeParseInt(out.get("code"));
		if (code != 0) {
			out = null;
		} else {
			Logger.t("SP2MonthPower").d(out.toString());
			result = out;
		}
        return result;
    }

    // SP2 year power
    private JsonObject SP2YearPower(DeviceInfo deviceInfo) {
        JsonObject result = null;
        JsonObject out = broadlinkExecuteCommand(78, "sp2_year_power", deviceInfo.mac);
        int code = safeParseInt(out.get("code"));
		if (code != 0) {
			out = null;
		} else {
			Logger.t("SP2YearPower").d(out.toString());
			result = out;
		}
        return result;
    }

    /**			**/
	/** A1 **/
	/**			**/

// A1 Refresh
	private float A1Temperature(DeviceInfo deviceInfo) {
		// Sends the same a1_refresh as A1Refresh but keeps only the temperature, with -999 on no
		// reply or a non-zero code.
		float temperature = -999;
		JsonObject out = broadlinkExecuteCommand(161, "a1_refresh", deviceInfo.mac);
		if (out != null) {
			// error code 0 means no error, anything else is a problem
			int code = safeParseInt(out.get("code"));
			if (code == 0) {
				temperature = out.get("temperature").getAsFloat();
			}
		}
		return temperature;
	}
	@Override
	public A1Status A1Refresh(DeviceInfo deviceInfo) {
		A1Status result = null;
		// On code 0 the whole reply is handed to A1Status. Otherwise null is returned.
		JsonObject out = broadlinkExecuteCommand(161, "a1_refresh", deviceInfo.mac);
		if (out != null) {
			// error code 0 means no error, anything else is a problem
			int code = safeParseInt(out.get("code"));
			if (code == 0) {
				result = new A1Status(out);
			}
		}
		return result;
	}

	@Override
	public S1Status S1CRefresh(DeviceInfo deviceInfo) {
		// No request is made. S1CRefresh, S1CCancel and MP1Refresh always return null.
		return null;
	}

	@Override
	public String S1CCancel(DeviceInfo deviceInfo) {
		return null;
	}

	@Override
	public MP1Status MP1Refresh(DeviceInfo deviceInfo) {
		return null;
	}
}
