/*
 * Shows one smart-home device passed in as JSON, keeps its status fresh and lets the user send
 * test commands and manage the push-notification bridge for it. Status comes two ways: a 30-second
 * polling loop calls the local SDK off the main thread, and EventBus delivers updated DeviceInfo
 * objects when the SDK cannot reach the device and a bridge phone answers instead. Bridge state is
 * read from the server and cached in SettingsManager. The subscriber list it returns decides
 * whether status requests fall back to push messages. Every view refresh reads selectedDeviceInfo,
 * which both paths replace or update.
 */
package us.renlavex.tasker.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IdRes;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.example.broadlinksdkdemo.BroadlinkAPI;
import com.example.broadlinksdkdemo.BroadlinkAPIFull;
import com.example.broadlinksdkdemo.BroadlinkAPINew;
import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceInfo;
import com.example.broadlinksdkdemo.StringUtil;
import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.orhanobut.logger.Logger;

import de.greenrobot.event.EventBus;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import us.renlavex.tasker.R;
import us.renlavex.tasker.firebase.RemoteMessagingService;
import us.renlavex.tasker.managers.ApiManager;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.managers.SettingsManager;
import us.renlavex.tasker.models.AndroidDevice;
import us.renlavex.tasker.plugin.PluginApplication;
import us.renlavex.tasker.request.MyDataCallback;
import us.renlavex.tasker.thread.BgThread;
import us.renlavex.tasker.utils.ToastUtil;

public class DeviceInfoActivity extends BaseActivity {
	private static final String TAG = "DeviceInfoActivity";
	private TextView lblDeviceName;
	private TextView lblSubscribersStatus;
	private TextView lblStatus;
	private TextView lblBigStatus;
	private TextView lblSpecialInstructions;
	private TextView lblA1Temperature;
	private TextView lblA1Humidity;
	private TextView lblA1Sound;
	private TextView lblA1Light;
	private TextView lblA1AirQuality;
	private TextView lblS1Defence;
	private View grpTestOnOff;
	private View grpTestCCLight;
	private View grpTestMP1;
	private View grpTestA1;
	private SegmentedGroup segS1CArm;
	private View grpTestS1;
	private View grpSettingBridge;
	private CheckBox chkBridgeMode;
	/**
	 * Subscribers returned by the server for this device's topic. Null means the list has not
	 * loaded yet, while an empty list means the server reported none; checkDeviceStatus and
	 * sendCCLightOnOffCode treat these two cases differently.
	 */
	private List<AndroidDevice> subscribersArray;
	/**
	 * Main-thread handler that drives the polling loop. It is created in startRepeatingTask and
	 * set to null in stopRepeatingTask, so it exists only between resume and pause.
	 */
	private Handler mMyHandler;
	/**
	 * Device being shown, parsed from the launching intent. Event callbacks and the subscriber
	 * refresh replace or update it; it stays null if the extra is missing or malformed, and then
	 * most handlers do nothing.
	 */
	private DeviceInfo selectedDeviceInfo;

	/**
	 * Gates label opacity: cached values are drawn at 0.3 alpha until a live SDK read or a bridge
	 * event arrives, then at full alpha.
	 */
	private boolean mDidUpdateRealStatus = false; // after requesting status, this changes to true for future updates
	private int mInterval = 30000; // 30 seconds
	/**
	 * Shared callback for both subscribe and unsubscribe requests. On success it re-reads the
	 * server's answer with a toast, so the checkbox ends up matching the server and not the
	 * optimistic local flip.
	 */
	private MyDataCallback<JsonArray> subscriptionStatusUpdateCallback = new MyDataCallback<JsonArray>() {
		@Override public void success(JsonArray response) {
			Logger.d("Updated FCM subscription topics successfully");
			updateSubscriptionCheckboxStatus(true);
		}

		// A failed request leaves the server as it was: the checkbox and the cached setting go
		// back, and the server is re-queried as after a success.
		@Override public void failure(Throwable t) {
			if (chkBridgeMode != null && selectedDeviceInfo != null) {
				chkBridgeMode.setChecked(!chkBridgeMode.isChecked());
				SettingsManager.getInstance(DeviceInfoActivity.this).set3GBridgeEnabledForDevice(selectedDeviceInfo, chkBridgeMode.isChecked());
			}
			updateSubscriptionCheckboxStatus(true);
		}
	};
	/**
	 * Each tick starts a fresh thread for the blocking status check, then schedules itself again
	 * on the main handler. With mInterval at 30000 the next check comes 30 s after this tick,
	 * however long the check takes. Ticks stop only when stopRepeatingTask removes the pending
	 * callback.
	 */
	Runnable mStatusChecker = new Runnable() {
		@Override public void run() {
			new Thread(new Runnable() {
				public void run() {
					checkDeviceStatus(selectedDeviceInfo);
				}
			}).start();
			mMyHandler.postDelayed(mStatusChecker, mInterval);
		}
	};

	/**
	 * Builds the screen from the "deviceInfo" string extra. If Gson throws on bad JSON, the stack
	 * trace is printed and the device stays null. Then every device group is hidden and updateUI
	 * draws nothing.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_info);
		String deviceStringInfo = null;
		if (getIntent().hasExtra("deviceInfo")) {
			deviceStringInfo = getIntent().getStringExtra("deviceInfo");
		}
		if (deviceStringInfo != null) {
			try {
				selectedDeviceInfo = new Gson().fromJson(deviceStringInfo, DeviceInfo.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (selectedDeviceInfo != null && selectedDeviceInfo.name != null) {
			setTitle(selectedDeviceInfo.name);
		}

		// Views must be bound before updateUI, which returns early while lblStatus or
		// chkBridgeMode are still null.
		setupUI();
		updateUI();

		// The first server query runs without a toast, so opening the screen does not announce the
		// bridge state; later refreshes pass true.
		updateSubscriptionCheckboxStatus(false);

	}

	/**
	 * EventBus registration is limited to the visible period, so bridge replies are delivered to
	 * onEventMainThread only while resumed.
	 */
	@Override protected void onResume() {
		super.onResume();
		EventBus.getDefault().register(this);
		// Starts one status check at once; startRepeatingTask then runs another immediate tick, so
		// each resume begins with two checks on separate threads.
		onLblStatusClicked(lblStatus);

		startRepeatingTask();
	}

	/**
	 * Unregisters before stopping the loop so no event or tick redraws a paused screen.
	 */
	@Override protected void onPause() {
		EventBus.getDefault().unregister(this);
		stopRepeatingTask();
		super.onPause();
	}

	/**
	 * Stops polling and drops view references. Later SDK or server callbacks then meet null labels
	 * or isFinishing() and skip their UI work.
	 */
	@Override protected void onDestroy() {
		stopRepeatingTask();
		grpTestOnOff = null;
		grpTestCCLight = null;
		grpTestMP1 = null;
		grpTestA1 = null;
		grpTestS1 = null;
		grpSettingBridge = null;
		lblStatus = null;
		lblDeviceName = null;
		lblSubscribersStatus = null;
		lblSpecialInstructions = null;
		lblA1Temperature = null;
		lblA1Light = null;
		lblA1Humidity = null;
		lblA1Sound = null;
		lblA1AirQuality = null;
		chkBridgeMode = null;
		subscribersArray = null;
		selectedDeviceInfo = null;
		super.onDestroy();
	}

	/**
	 * Binds views, wires every click handler and shows only the control group matching the device
	 * type, such as on/off, CC light, MP1, A1 or S1. Each check runs against the parsed device, so
	 * a null device hides all of them.
	 */
	private void setupUI() {
		lblDeviceName = (TextView)findViewById(R.id.lblDeviceName);
		lblSubscribersStatus = (TextView)findViewById(R.id.lblSubscribersStatus);
		lblSpecialInstructions = (TextView)findViewById(R.id.lblSpecialInstructions);
		lblSpecialInstructions.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				onSpecialInstructionsClicked(view);
			}
		});
		lblStatus = (TextView)findViewById(R.id.lblStatus);
		lblStatus.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				onLblStatusClicked(view);
			}
		});
		lblBigStatus = (TextView)findViewById(R.id.lblBigStatus);
		lblBigStatus.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				onlblBigStatusClicked(view);
			}
		});

		chkBridgeMode = (CheckBox)findViewById(R.id.chkBridgeMode);
		// Seeds the checkbox from the locally cached bridge flag; the server query started in
		// onCreate corrects it later.
		boolean cachedBridgeEnabledStatus = SettingsManager.getInstance(DeviceInfoActivity.this).get3GBridgeEnabledForDevice(selectedDeviceInfo);
		chkBridgeMode.setChecked(cachedBridgeEnabledStatus);
		grpTestOnOff = findViewById(R.id.grpTestOnOff);
		grpTestOnOff.setVisibility(selectedDeviceInfo != null && selectedDeviceInfo.checkOnOffDevice() ? View.VISIBLE : View.GONE);
		grpTestCCLight = findViewById(R.id.grpCCLightOnOff);
		grpTestCCLight.setVisibility(selectedDeviceInfo != null && selectedDeviceInfo.checkControsDevice() ? View.VISIBLE : View.GONE);
		grpTestMP1 = findViewById(R.id.grpTestMP1);
		grpTestMP1.setVisibility(selectedDeviceInfo != null && selectedDeviceInfo.checkMP1Device() ? View.VISIBLE : View.GONE);
		grpTestA1 = findViewById(R.id.grpTestA1);
		grpTestA1.setVisibility(selectedDeviceInfo != null && selectedDeviceInfo.checkA1Device() ? View.VISIBLE : View.GONE);
		grpTestS1 = findViewById(R.id.grpTestS1);
		grpTestS1.setVisibility(selectedDeviceInfo != null && selectedDeviceInfo.checkS1Device() ? View.VISIBLE : View.GONE);
		View grpSettingBridgeRow = findViewById(R.id.grpSettingBridgeRow);
		grpSettingBridgeRow.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				onGroupBridgeClicked(view);
			}
		});
		grpSettingBridge = findViewById(R.id.grpSettingBridge);
		// The bridge settings section is shown for every device type, unlike the test groups
		// above.
		grpSettingBridge.setVisibility(View.VISIBLE);
		TextView lblLearnMore = (TextView)findViewById(R.id.lblLearnMore);
		lblLearnMore.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				onLblLearnMoreClicked(view);
			}
		});
		TextView lblRemoveBridges = (TextView)findViewById(R.id.lblResetBridge);
		lblRemoveBridges.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				onLblRemoveBridges(view);
			}
		});
		lblRemoveBridges.setVisibility(View.GONE); // At the moment, do not allow user to remove bridges

		Button btnOn = (Button)findViewById(R.id.btnOn);
		btnOn.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				onBtnOn(view);
			}
		});

		Button btnOff = (Button)findViewById(R.id.btnOff);
		btnOff.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				onBtnOff(view);
			}
		});
		Button btnCCLightOn = (Button)findViewById(R.id.btnCCLightOn);
		btnCCLightOn.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				onBtnCCLightOn(view);
			}
		});

		Button btnCCLightOff = (Button)findViewById(R.id.btnCCLightOff);
		btnCCLightOff.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				onBtnCCLightOff(view);
			}
		});

		Button btnMP1AllOff = (Button)findViewById(R.id.btnMP1AllOff);
		btnMP1AllOff.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				// The MP1 buttons pass a zero-based socket index: S1 maps to 0 and S4 to 3,
				// matching the four flags built in onBtnMP1.
				onBtnMP1All(false);
			}
		});

		Button btnMP1AllOn = (Button)findViewById(R.id.btnMP1AllOn);
		btnMP1AllOn.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				onBtnMP1All(true);
			}
		});

		Button btnMP1S1Off = (Button)findViewById(R.id.btnMP1S1Off);
		btnMP1S1Off.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				onBtnMP1(0, false);
			}
		});

		Button btnMP1S1On = (Button)findViewById(R.id.btnMP1S1On);
		btnMP1S1On.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				onBtnMP1(0, true);
			}
		});

		Button btnMP1S2Off = (Button)findViewById(R.id.btnMP1S2Off);
		btnMP1S2Off.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				onBtnMP1(1, false);
			}
		});

		Button btnMP1S2On = (Button)findViewById(R.id.btnMP1S2On);
		btnMP1S2On.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				onBtnMP1(1, true);
			}
		});

		Button btnMP1S3Off = (Button)findViewById(R.id.btnMP1S3Off);
		btnMP1S3Off.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				onBtnMP1(2, false);
			}
		});

		Button btnMP1S3On = (Button)findViewById(R.id.btnMP1S3On);
		btnMP1S3On.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				onBtnMP1(2, true);
			}
		});

		Button btnMP1S4Off = (Button)findViewById(R.id.btnMP1S4Off);
		btnMP1S4Off.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				onBtnMP1(3, false);
			}
		});

		Button btnMP1S4On = (Button)findViewById(R.id.btnMP1S4On);
		btnMP1S4On.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				onBtnMP1(3, true);
			}
		});

    	lblA1Temperature = (TextView)findViewById(R.id.lblA1TemperatureLevel);
    	lblA1Humidity = (TextView)findViewById(R.id.lblA1HumidityLevel);
    	lblA1Sound = (TextView)findViewById(R.id.lblA1SoundLevel);
    	lblA1Light = (TextView)findViewById(R.id.lblA1LightLevel);
    	lblA1AirQuality = (TextView)findViewById(R.id.lblA1AirQualityLevel);
    	// The A1 readings start as a spinner on the temperature label with the other four hidden;
    	// updateBigLabel reveals all five once the device has A1 status data.
    	lblA1Temperature.setText("{fa-spinner spin}");
    	lblA1Humidity.setVisibility(View.GONE);
    	lblA1AirQuality.setVisibility(View.GONE);
    	lblA1Light.setVisibility(View.GONE);
    	lblA1Sound.setVisibility(View.GONE);
        lblA1Temperature.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { onlblA1TemperatureClicked(view); }
        });
    	lblS1Defence = (TextView)findViewById(R.id.lblS1DefenceLevel);

		Button btnS1CancelAlarm = (Button)findViewById(R.id.btnS1CancelAlarm);
		btnS1CancelAlarm.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				onBtnS1CancelAlarm();
			}
		});
		segS1CArm = (SegmentedGroup)findViewById(R.id.s1c_arm_segment);
		// Any checked-id change, including one caused by code, sends an arm command; ids other
		// than the three arm options are ignored in onS1ArmStateChanged.
		segS1CArm.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(RadioGroup radioGroup, @IdRes int checkedId) {
				onS1ArmStateChanged(checkedId);
			}
		});
	}

	/**
	 * Must run on the main thread: the Handler binds to the calling thread's looper, and onResume
	 * is where it is called. It runs the first tick at once rather than waiting one interval.
	 */
	void startRepeatingTask() {
		mMyHandler = new Handler();
		if (mStatusChecker != null) {
			mStatusChecker.run();
		}
	}

	/**
	 * Setting the handler to null after removing callbacks means a new one is created on the next
	 * resume.
	 */
	void stopRepeatingTask() {
		if (mMyHandler != null && mStatusChecker != null) {
			mMyHandler.removeCallbacks(mStatusChecker);
		}
		mMyHandler = null;
	}

	/**
	 * Runs on a worker thread and blocks on the SDK call. Unsupported devices get an error toast.
	 * A successful local read marks the status as real and redraws on the UI thread. When the
	 * local read fails, a push request to the bridge phones is sent, but only if a non-empty
	 * subscriber list is known. Their answer returns later as an EventBus DeviceInfo.
	 */
	private void checkDeviceStatus(final DeviceInfo deviceInfo) {
		if (deviceInfo != null) {
			if (!deviceInfo.checkSupported(true)) { // device not supported yet
				runOnUiThread(new Runnable() {
					@Override public void run() {
						showToastErrorMessage(getString(R.string.device_not_supported));
						updateUI();
					}
				});
			} else { // update device status
				// Try to update status through the SDK first
				boolean success = BroadlinkAPI.updateDeviceStatus(this, deviceInfo);
				if (success) {
					mDidUpdateRealStatus = true;
					runOnUiThread(new Runnable() {
						@Override public void run() {
							updateUI();
						}
					});
				} else {
					// A null subscriber list, meaning not yet loaded, counts as not subscribed, so
					// no push request is sent before the server query completes.
					boolean subscribed = (subscribersArray != null && !subscribersArray.isEmpty()) ? true : false;
					if (subscribed) {
						RemoteMessagingService.sendRetrieveDeviceStatusCommand(this, deviceInfo);
					}
				}
			}
		}
	}

	/**
	 * Topic names are the MAC address with its colons removed, e.g. "aa:bb:cc:dd:ee:ff" becomes
	 * "aabbccddeeff"; the same rule is used for subscribe, unsubscribe and the status queries.
	 */
	private void resetDeviceBridgeSubscribers(DeviceInfo deviceInfo) {
		if (deviceInfo != null) {
			String mac = deviceInfo.mac;
			if (mac != null) {
				String channelName = mac.replace(":", "");
				HashMap<String, Object> params = new HashMap<>();
				params.put("channel", channelName);
				params.put("mac", mac);
			}
		}
	}

	/**
	 * EventBus delivers DeviceInfo objects posted elsewhere on the main thread. Only those whose
	 * MAC equals this device's, ignoring case, are taken, and they replace the shown device
	 * entirely and count as a real status.
	 */
	public void onEventMainThread(DeviceInfo model) {
		if (model != null && model.mac != null && model.mac.equalsIgnoreCase(selectedDeviceInfo.mac)) {
			mDidUpdateRealStatus = true;
			selectedDeviceInfo = model;
			updateUI();
		}
	}

	private void onGroupBridgeClicked(View view) {
		if( selectedDeviceInfo != null && selectedDeviceInfo.mac != null && selectedDeviceInfo.mac.length() > 0 ) {
			// The checkbox is flipped before its state is read, so isEnabled is the new state.
			// That value is cached at once, before the server replies; the success callback later
			// overwrites it with the server's answer, and the failure callback toggles it back.
			chkBridgeMode.setChecked(!chkBridgeMode.isChecked());
			final boolean isEnabled = chkBridgeMode.isChecked();
			String channelName = selectedDeviceInfo.mac.replace(":", "");
			if( channelName.length() > 0 ) {
				if (isEnabled) { // subscribe
					ApiManager.subscribeToTopic(this, channelName, subscriptionStatusUpdateCallback);
				} else { // unsubscribe
					ApiManager.unsubscribeFromTopic(this, channelName, subscriptionStatusUpdateCallback);
				}
				SettingsManager.getInstance(DeviceInfoActivity.this).set3GBridgeEnabledForDevice(selectedDeviceInfo, isEnabled);
			}
		}
	}

	/**
	 * Confirmation dialog for clearing bridges; only the OK button proceeds, and touching outside
	 * cancels without change.
	 */
	private void onLblRemoveBridges(View view) {
		final NiftyDialogBuilder dialogBuilder = NiftyDialogBuilder.getInstance(this);
		dialogBuilder
				.withTitle(getString(R.string.plugin_name) + " 2.3.2")
				.withIcon(getResources().getDrawable(R.drawable.ic_launcher))
				.withMessage(getString(R.string.reset_bridge_confirm))
				.withEffect(Effectstype.SlideBottom)
				.withDialogColor(getResources().getColor(R.color.dialog_background))
				.withTitleColor(getResources().getColor(R.color.white))
				.withDividerColor(getResources().getColor(R.color.dialog_divider_color))
				.withMessageColor(getResources().getColor(R.color.dialog_message_text_grey))
				.withButton1Text(getString(R.string.ok))
				.isCancelableOnTouchOutside(true)
				.setButton1Click(new View.OnClickListener() {
					@Override public void onClick(View v) {
						dialogBuilder.dismiss();
						performRemove3GBridges();
					}
				})
				.show();
	}

	/**
	 * Unchecks the box and clears the subscriber display at once, then re-queries the server after
	 * 2000 ms with a toast so the shown state reflects what the server reports.
	 */
	private void performRemove3GBridges() {
		resetDeviceBridgeSubscribers(selectedDeviceInfo);
		chkBridgeMode.setChecked(false);
		updateSubcribersUI(null);
		new Handler().postDelayed(new Runnable() {
			@Override public void run() {
				updateSubscriptionCheckboxStatus(true);
			}
		}, 2000);
	}

	private void onLblLearnMoreClicked(View view) {
		Intent intent = new Intent(this, BrideModeHelpActivity.class);
		startActivity(intent);
	}

	/**
	 * Redraws from cached data first, so the label shows something right away, then starts a
	 * background status check. The same path serves the tap and the first check on resume.
	 */
	private void onLblStatusClicked(View view) {
		if( selectedDeviceInfo != null ) {
			updateUI();
			new Thread(new Runnable() {
				public void run() {
					checkDeviceStatus(selectedDeviceInfo);
				}
			}).start();
		}
	}

	/**
	 * Copies the device's special-instructions URL to the clipboard; a null or blank URL does
	 * nothing.
	 */
	private void onSpecialInstructionsClicked(View view) {
		if( selectedDeviceInfo != null ) {
			String s = selectedDeviceInfo.specialInstructionsUrl(this);
			if (s != null && s.trim().length() > 0 ) {
				ClipboardManager clipboard  = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE) ;
				ClipData clip = ClipData.newPlainText(PluginApplication.getApplicationName(), s);
		        clipboard.setPrimaryClip(clip);
		        showToastMessage("Copied to clipboard");
			}
		}
	}

	/**
	 * Flips the stored temperature unit and redraws only the big label and A1 readings, with no
	 * new device query. The A1 temperature tap below does the same.
	 */
	private void onlblBigStatusClicked(View view) {
		boolean currentTemperatureUnitFehrenheit = SettingsManager.getInstance(this).isTemperatureFahrenheit();
        SettingsManager.getInstance(this).setTemperatureUnitFahrenheit(!currentTemperatureUnitFehrenheit);
        updateBigLabel();
    }

	private void onlblA1TemperatureClicked(View view) {
		boolean currentTemperatureUnitFehrenheit = SettingsManager.getInstance(this).isTemperatureFahrenheit();
		SettingsManager.getInstance(this).setTemperatureUnitFahrenheit(!currentTemperatureUnitFehrenheit);
		updateBigLabel();
	}

	/**
	 * The send runs on the shared background looper thread, so button taps are queued and sent one
	 * after another rather than in parallel.
	 */
	private void onBtnOn(View view) {
		BgThread.getInstance().getHandler().post(new Runnable() {
			@Override public void run() {
				sendOnOffCode(true);
			}
		});
	}

	private void onBtnOff(View view) {
		BgThread.getInstance().getHandler().post(new Runnable() {
			@Override public void run() {
				sendOnOffCode(false);
			}
		});
	}

	private void onBtnCCLightOn(View view) {
		BgThread.getInstance().getHandler().post(new Runnable() {
			@Override public void run() {
				sendCCLightOnOffCode(true);
			}
		});
	}

	private void onBtnCCLightOff(View view) {
		BgThread.getInstance().getHandler().post(new Runnable() {
			@Override public void run() {
				sendCCLightOnOffCode(false);
			}
		});
	}

	/**
	 * Registers the device with the full SDK first; a non-null return is an error message that is
	 * only logged. On success, one CodeInfo with all four sockets set to isOn is sent, and any
	 * error text is shown.
	 */
	private void onBtnMP1All(final boolean isOn) {
		new Thread(new Runnable() {
			@Override public void run() {
				String result;
				final Context context = DeviceInfoActivity.this;
				result = BroadlinkAPIFull.getInstance(context).addDevice(selectedDeviceInfo);
				if( result != null ) {
					Logger.e(result);
				} else {
					CodeInfo codeInfo = new CodeInfo(isOn, isOn, isOn, isOn);
					result = BroadlinkAPIFull.getInstance(context).MP1Control(selectedDeviceInfo, codeInfo);
					if( result != null ) {
						showToastErrorMessage(result);
					}
				}
			}
		}).start();
	}

	/**
	 * Builds the four socket flags from the index: index 2 with isOn true sends (false, false,
	 * true, false, true), so only the third socket is switched.
	 */
	private void onBtnMP1(final int index, final boolean isOn) {
		new Thread(new Runnable() {
			@Override public void run() {
				String result;
				final Context context = DeviceInfoActivity.this;
				result = BroadlinkAPIFull.getInstance(context).addDevice(selectedDeviceInfo);
				if( result != null ) {
					Logger.e(result);
				} else {
					result = BroadlinkAPIFull.getInstance(context).MP1Control(selectedDeviceInfo,
							index == 0, index == 1, index == 2, index == 3, isOn);
					if( result != null ) {
						showToastErrorMessage(result);
					}
				}
			}
		}).start();
	}

	/**
	 * Uses the newer SDK wrapper for S1 devices; as with MP1, a failure to add the device is only
	 * logged, while a cancel failure is shown to the user.
	 */
	private void onBtnS1CancelAlarm() {
		new Thread(new Runnable() {
			@Override public void run() {
				String result;
				final Context context = DeviceInfoActivity.this;
				result = BroadlinkAPINew.getInstance(context).addDevice(selectedDeviceInfo);
				if( result != null ) {
					Logger.e(result);
				} else {
					result = BroadlinkAPINew.getInstance(context).S1CCancel(selectedDeviceInfo);
					if( result != null ) {
						showToastErrorMessage(result);
					}
				}
			}
		}).start();
	}

	/**
	 * Maps the segmented control to the numeric arm state: unarmed 0, partially armed 1, fully
	 * armed 2. Any other id, such as -1 when the group is cleared, returns without sending
	 * anything.
	 */
	private void onS1ArmStateChanged(@IdRes int id) {
		int arm_state = 0;
		switch (id) {
			case R.id.s1c_unarmed:
				arm_state = 0;
				break;
			case R.id.s1c_partially_armed:
				arm_state = 1;
				break;
			case R.id.s1c_fully_armed:
				arm_state = 2;
				break;
			default:
				return;
		}
		final int finalArm_state = arm_state;
		new Thread(new Runnable() {
			@Override public void run() {
				String result;
				final Context context = DeviceInfoActivity.this;
				result = BroadlinkAPINew.getInstance(context).addDevice(selectedDeviceInfo);
				if( result != null ) {
					Logger.e(result);
				} else {
					result = BroadlinkAPINew.getInstance(context).S1CArm(selectedDeviceInfo, finalArm_state);
					if( result != null ) {
						showToastErrorMessage(result);
					}
				}
			}
		}).start();
	}

	/**
	 * Redraws name, status text, instructions and the big label from selectedDeviceInfo. It does
	 * nothing if the device or key views are gone or the activity is finishing, which makes it
	 * safe to call from late callbacks.
	 */
	private void updateUI() {
		if( !((selectedDeviceInfo == null) || isFinishing() || (lblStatus == null) || (lblDeviceName == null) || (chkBridgeMode == null)) ) {
			lblDeviceName.setText(selectedDeviceInfo.displayString(true, true, true, false, false));

			// A null friendly status means nothing is known yet: the label then shows the
			// "checking" text in the title colour at half opacity.
			String s = selectedDeviceInfo.getFriendlyStatus(true);
			if( s != null ) {
				lblStatus.setText(s);
				lblStatus.setTextColor(getResources().getColor(R.color.settings_value));
				lblStatus.setAlpha(1.0f);
			} else {
				lblStatus.setText(getString(R.string.checking_device_status));
				lblStatus.setTextColor(getResources().getColor(R.color.settings_title));
				lblStatus.setAlpha(0.5f);
			}
			String specialInstructions = selectedDeviceInfo.specialInstructions(this);
			boolean hasSpecialInstructions = specialInstructions != null && specialInstructions.trim().length() > 0;
			lblSpecialInstructions.setText(hasSpecialInstructions ? specialInstructions : "");
			lblSpecialInstructions.setVisibility(hasSpecialInstructions ? View.VISIBLE : View.GONE);

			updateBigLabel();
		}
	}

	/**
	 * Starts two independent server queries for this device's topic. One reads whether this phone
	 * is subscribed and updates both the cache and the checkbox. The other fetches all subscribed
	 * phones for the subscriber label. Either may finish first.
	 */
	private void updateSubscriptionCheckboxStatus(final boolean showToast) {
		if (!isFinishing() && selectedDeviceInfo != null) {
			String topic = selectedDeviceInfo.mac.replace(":", "");
			ApiManager.isSubscribed(this, topic, new MyDataCallback<JsonObject>() {
				@Override public void success(JsonObject data) {
					if (data != null) {
						JsonElement subscribedJson = data.get("subscribed");
						if (subscribedJson == null) {
							Logger.e("updateSubscriptionCheckboxStatus: " + data);
						} else {
							Logger.d("updateSubscriptionCheckboxStatus:" + data);
							// Gson's toString keeps quotes on string values, so only a JSON
							// boolean true or a number 1 count as subscribed; a string "true"
							// prints as "\"true\"" and reads as false.
							boolean subscribed = subscribedJson.toString().equals("true") || subscribedJson.toString().equals("1");
							// The cache is written even if the activity is finishing; only the
							// checkbox and toast are skipped in that case.
							SettingsManager.getInstance(DeviceInfoActivity.this).set3GBridgeEnabledForDevice(selectedDeviceInfo, subscribed);
							if (!isFinishing() && chkBridgeMode != null) {
								chkBridgeMode.setChecked(subscribed);
								if (showToast) {
									String deviceName = selectedDeviceInfo.displayString(true, false, false, false, false);
									if (subscribed) {
										ToastUtil.showToastMessageWithSuperToast(DeviceInfoActivity.this, getString(R.string.bridge_3g_activated, deviceName));
									} else {
										ToastUtil.showToastMessageWithSuperToast(DeviceInfoActivity.this, getString(R.string.bridge_3g_deactivated, deviceName));
									}
								}
							}
						}
					}
				}

				@Override public void failure(Throwable t) {
					if (showToast) {
						ToastUtil.showToastMessageWithSuperToast(DeviceInfoActivity.this, getString(R.string.bridge_3g_update_status_failed));
					}
				}
			});
			// A failed subscriber fetch leaves the label and subscribersArray as they were, so a
			// null list stays null.
			ApiManager.getSubscribedDevices(this, topic, new MyDataCallback<ArrayList<AndroidDevice>>() {
				@Override public void success(ArrayList<AndroidDevice> data) {
					updateSubcribersUI(data);
				}

				@Override public void failure(Throwable t) {
				}
			});
		}
	}

	/**
	 * Joins each available status line with newlines, skipping null parts. For example,
	 * temperature "22°C" and on/off "ON" give "22°C\nON". The result is trimmed, upper-cased and
	 * hidden when empty. The A1 and S1 panels are filled here as a side effect.
	 */
	private void updateBigLabel() {
		if( !((selectedDeviceInfo == null) || (lblBigStatus == null)) ) {
	    	String s = "";
	    	
	    	if( selectedDeviceInfo.checkCanGetTemperature() ) {
			    boolean temperatureInFahrenheit = SettingsManager.getInstance(DeviceInfoActivity.this).isTemperatureFahrenheit();
				String t = selectedDeviceInfo.temperatureString(temperatureInFahrenheit);
	    		if( t != null ) {
	    			if( s.trim().length() > 0 ) { s += '\n'; }
	    			s += t;
	    		}
	    	}
	    	if( selectedDeviceInfo.checkOnOffDevice() ) {
	    		String t = selectedDeviceInfo.onOffStatusString();
	    		if( t != null ) {
	    			if( s.trim().length() > 0 ) { s += '\n'; }
	    			s += t;
	    		}
	    	}
	    	if( selectedDeviceInfo.checkControsDevice() ) {
	    		String t = selectedDeviceInfo.ccLightOnOffStatusString();
	    		if( t != null ) {
	    			if( s.trim().length() > 0 ) { s += '\n'; }
	    			s += t;
	    		}
	    	}
	    	if( selectedDeviceInfo.checkCanGetCurrentPower() ) {
	    		String t = selectedDeviceInfo.currentPowerString();
	    		if( t != null ) {
	    			if( s.trim().length() > 0 ) { s += '\n'; }
	    			s += t;
	    		}
	    	}
	    	if (selectedDeviceInfo.checkA1Device() && selectedDeviceInfo.a1status != null) {
				// A1 readings use the same stored unit as the big label, so one tap on either
				// label switches both.
				boolean temperatureInFahrenheit = SettingsManager.getInstance(this).isTemperatureFahrenheit();
				lblA1Temperature.setText(selectedDeviceInfo.a1status.temperatureDisplay(this, temperatureInFahrenheit));
				lblA1Humidity.setText(selectedDeviceInfo.a1status.humidityDisplay(this));
				lblA1Light.setText(selectedDeviceInfo.a1status.lightDisplay(this));
				lblA1Sound.setText(selectedDeviceInfo.a1status.noiseDisplay(this));
				lblA1AirQuality.setText(selectedDeviceInfo.a1status.airQualityDisplay(this));
				lblA1Temperature.setVisibility(View.VISIBLE);
				lblA1Humidity.setVisibility(View.VISIBLE);
				lblA1Light.setVisibility(View.VISIBLE);
				lblA1Sound.setVisibility(View.VISIBLE);
				lblA1AirQuality.setVisibility(View.VISIBLE);
				lblA1Temperature.setAlpha(mDidUpdateRealStatus ? 1.0f : 0.3f);
		        lblA1Humidity.setAlpha(mDidUpdateRealStatus ? 1.0f : 0.3f);
		        lblA1Light.setAlpha(mDidUpdateRealStatus ? 1.0f : 0.3f);
		        lblA1Sound.setAlpha(mDidUpdateRealStatus ? 1.0f : 0.3f);
		        lblA1AirQuality.setAlpha(mDidUpdateRealStatus ? 1.0f : 0.3f);
	     	}
			if (selectedDeviceInfo.checkS1Device() && selectedDeviceInfo.s1status != null) {
				// For S1 devices the defence-level string is assigned to s, replacing any text
				// gathered above; the MP1 part may then be appended to it.
				s = selectedDeviceInfo.s1status.friendlySystemDefenceLevelString(this);
				String longStatus = s + "\n";
				longStatus += selectedDeviceInfo.s1status.friendlySensorStatesString(this);
				lblS1Defence.setText(longStatus);
				lblS1Defence.setAlpha(mDidUpdateRealStatus ? 1.0f : 0.3f);
			}
			if (selectedDeviceInfo.checkMP1Device() && selectedDeviceInfo.mp1status != null) {
				String t = selectedDeviceInfo.mp1status.getDescriptionStringWithDelimiter("\n");
				if (t != null) {
					if (s.trim().length() > 0) {
						s += '\n';
					}
					s += t;
				}
			}
			if( s.trim().length() > 0 ) {
		    	lblBigStatus.setText(s.trim().toUpperCase());
				lblBigStatus.setVisibility(View.VISIBLE);
				lblBigStatus.setAlpha(mDidUpdateRealStatus ? 1.0f : 0.3f);
			} else {
		    	lblBigStatus.setVisibility(View.GONE);
		    }
	    }
	}

	/**
	 * Stores the list and rebuilds the subscriber label. It also writes bridge ids and the label
	 * text back into the device and saves it through DataManager, so the list screen shows the
	 * same bridges. A null or empty list clears the bridges and shows the no-subscriber text.
	 */
	private void updateSubcribersUI(List<AndroidDevice> deviceList) {
		if( lblSubscribersStatus != null ) {
			this.subscribersArray = deviceList;

			if (deviceList != null && deviceList.size() > 0) {
				ArrayList<String> subscribersName = new ArrayList<>();
				ArrayList<String> subscribersId = new ArrayList<>();
				for(AndroidDevice androidDevice : deviceList) {
					// The name is built up in steps: model "X" and manufacturer "Y" give "Y X".
					// With an app version and id present, "(ID: ..., v...)" is added; with neither
					// model nor manufacturer it stays "Anonymous".
					String name = "Anonymous";
					if (androidDevice.model != null) {
						name = "" + androidDevice.model;
					}
					if (androidDevice.manufacturer != null) {
						name = androidDevice.manufacturer + " " + name;
					}
					if (androidDevice.app_version != null && androidDevice.deviceId != null) {
						String id = "" + androidDevice.deviceId;
						// The id keeps everything after its first character, e.g. "a1234" becomes
						// "1234"; the same trimmed value is used in the label and in the id list.
						id = id.substring(1, id.length());
						subscribersId.add(id);
						name += " (ID: " + id + ", v" + androidDevice.app_version + ")";
					}
					subscribersName.add(name.trim());
				}

				String subscribersNames = StringUtil.join(subscribersName, ", ");
				String s;
				// Singular or plural label text is chosen by list size alone, so one subscriber
				// uses the singular string.
				if (deviceList.size() == 1) { s = getString(R.string.subscriber_number) + ": " + subscribersNames; }
				else { s = getString(R.string.subscribers_number) + ": " + subscribersNames; }

				String subscribersIds = StringUtil.join(subscribersId, ",");
				selectedDeviceInfo.updateAllBridges(subscribersIds);
				selectedDeviceInfo.friendlyBridgesString = s;
				DataManager.getInstance().addOrUpdateDeviceInfo(selectedDeviceInfo);

				lblSubscribersStatus.setText(s);
				lblSubscribersStatus.setVisibility(View.VISIBLE);
			} else {
				String s = getString(R.string.no_subscriber);
				selectedDeviceInfo.clearBridges();
				selectedDeviceInfo.friendlyBridgesString = s;
				DataManager.getInstance().addOrUpdateDeviceInfo(selectedDeviceInfo);

				lblSubscribersStatus.setText(s);
				lblSubscribersStatus.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Runs on the background looper. It stops with an error if the SDK is not initialised. If
	 * needed it adds the device, then sends the on/off code. A local success toasts and re-reads
	 * the status on this same thread. Any add or send failure falls through to pushing the code to
	 * bridge phones.
	 */
	private void sendOnOffCode(boolean isOn) {
		if (selectedDeviceInfo != null && selectedDeviceInfo.checkOnOffDevice()) {
			DeviceInfo finalDeviceInfo = selectedDeviceInfo;
			String errorMessage;
			BroadlinkAPI broadlinkAPI = BroadlinkAPI.getSDKForDevice(this, finalDeviceInfo);
			if (!broadlinkAPI.isInitialized()) {
				showToastErrorMessage(getString(R.string.sdk_not_ready));
				return;
			}

			boolean IRDeviceNeedsToBeAdded = !broadlinkAPI.isDeviceAdded(finalDeviceInfo);
			boolean canSendCodeToIRDevice = !IRDeviceNeedsToBeAdded;
			if (IRDeviceNeedsToBeAdded) {
				errorMessage = broadlinkAPI.addDevice(finalDeviceInfo);
				canSendCodeToIRDevice = errorMessage == null;

				// Devices not flagged as new get a 700 ms pause after being added before the first
				// code is sent. An interrupt ends the pause early but still proceeds to send.
				if( !finalDeviceInfo.checkNewDevice() ) {
					// Wait 0.7 sec (7 * 100 ms)
					int timeoutMillis = 100;
					int i = 0;
					while( i < 7 ) {
						try {
							Thread.sleep(timeoutMillis);
						} catch (InterruptedException e) { break; }
						i++;
					}
				}
			}

			CodeInfo testCode = new CodeInfo(isOn);

			if (canSendCodeToIRDevice) {
				errorMessage = broadlinkAPI.sendCode(finalDeviceInfo, testCode);
				// An empty error string counts as success, the same as null.
				if (errorMessage != null && errorMessage.length() > 0) {
					canSendCodeToIRDevice = false;
				} else {
					final String message = "Code \"" + testCode.toString() + "\" successfully sent";
					Logger.d(message);
					runOnUiThread(new Runnable() {
						@Override public void run() {
							ToastUtil.showToastMessageWithSuperToast(DeviceInfoActivity.this, message);
						}
					});
					checkDeviceStatus(finalDeviceInfo);
					return;
				}
			}
			// send the code to RM Bridge partner(s) through push notification
			Logger.d("Sending code to RM bridge device");
			runOnUiThread(new Runnable() {
				@Override public void run() {
					ToastUtil.showToastMessageWithSuperToast(DeviceInfoActivity.this, "Sending code to RM bridge device");
				}
			});
			// Reached whether the device could not be added or the send failed. The push is sent
			// whether or not any subscribers are known.
			RemoteMessagingService.sendDeviceCodeComboToBridgeViaPushNotification(this, finalDeviceInfo, testCode);
		}
	}

	/**
	 * Same add-then-send flow as the on/off path, using the light on/off SDK calls. It has no push
	 * fallback: a failure only shows an error when the subscriber list has loaded and is empty. A
	 * null, not-yet-loaded list shows nothing.
	 */
	private void sendCCLightOnOffCode(boolean isOn) {
		if (selectedDeviceInfo != null && selectedDeviceInfo.checkControsDevice()) {
			DeviceInfo finalDeviceInfo = selectedDeviceInfo;
			finalDeviceInfo.checkNewDevice();
			finalDeviceInfo.checkFullSDKDevice();
			String result;
			BroadlinkAPI broadlinkAPI = BroadlinkAPI.getSDKForDevice(this, finalDeviceInfo);
				if (!broadlinkAPI.isInitialized()) {
					showToastErrorMessage(getString(R.string.sdk_not_ready));
					return;
				}

				boolean IRDeviceNeedsToBeAdded = !broadlinkAPI.isDeviceAdded(finalDeviceInfo);
				boolean canSendCodeToIRDevice = !IRDeviceNeedsToBeAdded;
				if (IRDeviceNeedsToBeAdded) {
					result = broadlinkAPI.addDevice(finalDeviceInfo);
					canSendCodeToIRDevice = result == null;

					if( !finalDeviceInfo.checkNewDevice() ) {
						// Wait 0.7 sec (7 * 100 ms)
						int timeoutMillis = 100;
						int i = 0;
						while( i < 7 ) {
							try {
								Thread.sleep(timeoutMillis);
							} catch (InterruptedException e) { break; }
							i++;
						}
					}
				}
				if (canSendCodeToIRDevice) {
					if (isOn) { result = broadlinkAPI.SPCCLightOn(finalDeviceInfo); }
					else { result = broadlinkAPI.SPCCLightOff(finalDeviceInfo); }
					if (result == null || result.length() <= 0) {
						Logger.d("Successfully sent");
						runOnUiThread(new Runnable() {
							@Override public void run() {
								ToastUtil.showToastMessageWithSuperToast(DeviceInfoActivity.this, "Successfully sent");
							}
						});
						checkDeviceStatus(finalDeviceInfo);
						return;
					}
				}

				// Requires a non-null list so that an unloaded list is not reported as having no
				// bridges.
				boolean notSubscribedToThisSPUnit = (subscribersArray != null && subscribersArray.size() <= 0);
				if (notSubscribedToThisSPUnit) {
					runOnUiThread(new Runnable() {
						@Override public void run() {
							ToastUtil.showErrorMessageWithSuperToast(DeviceInfoActivity.this, "Failed to control this device locally", "Broadlink Tasker");
						}
					});
				}
		}
	}

}
