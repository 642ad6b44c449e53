/*
 * Hosts the configuration screen for a Broadlink plugin action. The user picks a device and a code
 * (or an on/off state or an MP1 button set), sets a repeat count from 1 to 400, and can learn or
 * test a code; saving returns a Locale/Tasker result bundle, a blurb and a relevant-variable list.
 * onCreate scrubs the incoming intent, derives its mode flags from the runtime class name and
 * builds the views. It then restores the selection from the plugin bundle and intent extras before
 * a worker thread initializes both Broadlink SDKs, refreshes or imports device data and reports
 * device metadata. Worker threads pass every view change back through runOnUiThread, and each
 * posted step first calls checkActivityDestroyed, which turns true once onDestroy nulls grpMain;
 * selectedDevice and selectedCodeInfo are the shared selection used by UI callbacks, pickers,
 * validation and these threads.
 */
package us.renlavex.tasker.activities;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.toolbox.NetworkImageView;
import com.example.broadlinksdkdemo.BroadlinkAPI;
import com.example.broadlinksdkdemo.BroadlinkAPINew;
import com.example.broadlinksdkdemo.BroadlinkAPIOld;
import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceInfo;
import com.google.gson.Gson;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import us.renlavex.tasker.R;
import us.renlavex.tasker.dialog.DialogSelectMP1Buttons;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.managers.SettingsManager;
import us.renlavex.tasker.models.Widget;
import us.renlavex.tasker.plugin.BundleScrubber;
import us.renlavex.tasker.plugin.PluginBundleManager;
import us.renlavex.tasker.plugin.TaskerPlugin;
import us.renlavex.tasker.receiver.BaseBroadcastReceiver;
import us.renlavex.tasker.utils.AnimationUtils;
import us.renlavex.tasker.utils.ToastUtil;

/**
 * The flags set in onCreate depend on getClass(), so a subclass whose simple name contains
 * "widget" or "shortcut" switches to the widget or shortcut layout while reusing the handlers
 * below. The click handlers are protected and wired through small listeners in setupUI, so they
 * can be overridden.
 */
@SuppressWarnings("unused")
public class EditActivity  extends AbstractPluginActivity {
	/**
	 * Intent extra keys. BUNDLE_EXTRA_STRING_DEVICE_INFO and BUNDLE_EXTRA_SINGLE_STRING_CODE_INFO
	 * carry Gson JSON of a DeviceInfo and a CodeInfo and are read in extractDataFromIntent, where
	 * they override any selection loaded earlier.
	 */
	public final static String BUNDLE_EXTRA_STRING_DEVICE_INFO = "BUNDLE_EXTRA_STRING_DEVICE_INFO";
	public final static String BUNDLE_EXTRA_ALL_STRINGS_CODE_INFO = "BUNDLE_EXTRA_ALL_STRINGS_CODE_INFO";
	public final static String BUNDLE_EXTRA_SINGLE_STRING_CODE_INFO = "BUNDLE_EXTRA_SINGLE_STRING_CODE_INFO";

	/**
	 * Integer widget id, read only when isWidget is set; -1 is the fallback passed to the widget
	 * lookups.
	 */
	public final static String BUNDLE_EXTRA_INT_WIDGET_ID = "BUNDLE_EXTRA_INT_WIDGET_ID";

	public static final String BUNDLE_EXTRA_ALL_ALEXA_DEVICES = "BUNDLE_EXTRA_ALL_ALEXA_DEVICES";
	public static final String BUNDLE_EXTRA_SHARE_CODE_INFO_TYPE = "BUNDLE_EXTRA_SHARE_CODE_INFO_TYPE";

    /**
     * Request code for launching SelectMacroActivity from the macro row;
     * PICK_TASKER_TASK_REQUEST_CODE below does the same for SelectTaskerTaskActivity.
     */
    public static final int PICK_MACRO_REQUEST_CODE = 23456;
    public static final String BUNDLE_EXTRA_ALL_MACROS = "BUNDLE_EXTRA_ALL_MACROS";
    public static final String BUNDLE_EXTRA_SINGLE_MACRO_UUID = "BUNDLE_EXTRA_SINGLE_MACRO_UUID";


    public static final int PICK_TASKER_TASK_REQUEST_CODE = 23457;
    public static final String BUNDLE_EXTRA_SINGLE_ALEXA_DEVICE_UUID = "BUNDLE_EXTRA_SINGLE_ALEXA_DEVICE_UUID";

	/**
	 * Shared JSON parser for extractDataFromIntent; onDestroy sets it to null, so intent parsing
	 * must happen while the activity is alive.
	 */
	protected Gson mGson = new Gson();

	/**
	 * isTaskerMode, isWidget and isShortcut are derived from the class name in onCreate. Nothing
	 * in this class assigns isTaskerMacroMode, isWidgetMacro or isWidgetTasker. setupUI and
	 * selectDevice read them to hide the device, code and repeat groups and to show the macro or
	 * Tasker-task groups.
	 */
	protected boolean isTaskerMode = false;
    protected boolean isTaskerMacroMode = false;
    protected boolean isWidget = false;
    protected boolean isWidgetMacro = false;
    protected boolean isWidgetTasker = false;
    protected boolean isShortcut = false;

    protected Button btnCreateShortcut;

	private View grpNoInstall;
	private View grpMain;
	private View grpNoSharedData;
	private View grpSelectCodeRow;
	protected View grpCodeParameters;
	protected View grpRepeatParameters;
	private View grpMP1Parameters;
	protected View grpSP2Parameters;
	private View grpA1Parameters;
	protected View grpDeviceParameters;
    protected View grpTaskerTaskParameters;
	protected View grpSelectMacroRow;
    protected View grpSelectTaskerTaskRow;
	private View grpDeviceSpecialInstructions;
	protected View grpMacroParameters;
	private View grpWidgetParameters;
    protected TextView btnWidgetTitle;
    protected ImageView ivWidgetIcon;
    protected TextView tvWidgetTitle;
    private TextView txtWidgetIconLabel;
    private TextView lblVersion;


	private TextView txtSelectedDeviceValue;
	private TextView txtSelectedDeviceOnlineStatus;
	private TextView txtSelectedDeviceSpecialInstructions;
	protected TextView txtSelectedMacroValue;
    protected TextView txtSelectedTaskerTaskValue;
	private TextView txtSelectedCodeValue;
	private TextView txtSelectedMP1Value;
	protected Button btnTestCode;
	protected TextView lblA1Temperature;
	protected TextView lblA1Humidity;
	protected TextView lblA1AirQuality;
	protected TextView lblA1Sound;
	protected TextView lblA1Light;
	private Button btnLearnCode;
	private Button btnIncreaseRepeat;
	private Button btnDecreaseRepeat;
	protected ToggleButton btnSP2Toggle;
	private TextView txtRepeat;
	
	private NetworkImageView imgScreenshot0;
	private NetworkImageView imgScreenshot1;
	private NetworkImageView imgScreenshot2;
	
	protected List<HashMap<String, Object>> subscribersArray;
	/**
	 * Current selection. selectCode, the posted runnables in selectDevice and validateSelectedCode
	 * assign these, and worker threads read them during SDK calls, learning and sending.
	 */
	protected DeviceInfo selectedDevice;
	protected CodeInfo selectedCodeInfo;
	/**
	 * Holds the first non-empty code captured during learning. Null means learning is still
	 * waiting; once it is set, the timer's onTick stops polling the SDK.
	 */
	protected String studyingCodeString;
	/**
	 * Polls for a learned code; onDestroy cancels it so no tick runs against released views.
	 */
	protected CountDownTimer countDownTimer;

	
	/**
	 * Scrubs both the intent and the nested Locale bundle before any extra is read. setupUI must
	 * run before updateExpiryUI and showOnboardingIfNeccessary because both write views, and
	 * checkActivityDestroyed reports the activity as destroyed until setupUI assigns grpMain.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		BundleScrubber.scrub(getIntent());
		final Bundle localeBundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
		BundleScrubber.scrub(localeBundle);

	   	// Mode flags come from the lowercased simple class name. "editactivity" or
	   	// "taskereventactivity" enables Tasker mode, "widget" enables widget mode and "shortcut"
	   	// enables shortcut mode; several can hold at once.
	   	final String classname = getClass().getSimpleName().toLowerCase();
	   	isTaskerMode = classname.contains("editactivity") || classname.contains("taskereventactivity");
	   	isWidget = classname.contains("widget");
        isShortcut = classname.contains("shortcut");

		setContentView(R.layout.activity_edit);

		setupUI();
		updateExpiryUI(this);

		// The plugin bundle is read only on a fresh start with a valid bundle. When restoring from
		// saved state, or when the bundle is invalid, the selection comes only from the intent
		// extras. A bad JSON string is printed and leaves the field as it was.
		boolean newAction = (savedInstanceState != null || !PluginBundleManager.isBundleValid(localeBundle));
		if (!newAction) {
			try {
				String deviceString = localeBundle.getString("us.renlavex.tasker.extra.STRING_DEVICE_INFO");
				String codeString = localeBundle.getString("us.renlavex.tasker.extra.STRING_CODE_INFO");
				Gson gson = new Gson();
				selectedDevice = gson.fromJson(deviceString, DeviceInfo.class);
				selectedCodeInfo = gson.fromJson(codeString, CodeInfo.class);

			} catch (Exception e){ e.printStackTrace();}
		}
		
		// Intent extras are applied after the bundle, so the extras win when both are present.
		extractDataFromIntent(getIntent());
		// A repeat of 0 or less leaves the repeat text as the layout provides it;
		// getNumberOfRepeatsFromUI later clamps whatever is shown to 1..400.
		if (selectedCodeInfo != null && selectedCodeInfo.repeat > 0) {
			txtRepeat.setText(String.valueOf(selectedCodeInfo.repeat));
		}


		showOnboardingIfNeccessary();
		
		// SDK initialization runs first on this single worker thread, so the probe lists read in
		// initializeDataInBackground and the device add in selectDevice see initialized SDKs. All
		// three steps block and must stay off the UI thread.
		new Thread(new Runnable() {
	        public void run() {
	        	initializeLogicsInBackground();
	        	initializeDataInBackground();
	        	initDeviceMetaData();
	        }
	    }).start();
	}

	/**
	 * Widget data is resolved first: a Widget stored in DataManager for the id supplies device and
	 * code, otherwise the per-id values kept by SettingsManager are used. JSON extras then
	 * override either result. Null or empty strings are ignored, and a parse failure keeps the
	 * previous value.
	 */
	protected void extractDataFromIntent(Intent intent) {
		if (isWidget && intent.hasExtra(BUNDLE_EXTRA_INT_WIDGET_ID)) { //for widget edit
			int ID = intent.getIntExtra(BUNDLE_EXTRA_INT_WIDGET_ID, -1);
            Widget widget = DataManager.getInstance().getWidgetByWidgetID(ID);
            if (widget == null) { //look into old way
                selectedDevice = SettingsManager.getInstance(this).getWidgetDeviceInfo(ID); 
                selectedCodeInfo = SettingsManager.getInstance(this).getWidgetCodeInfo(ID);
            }
            else {
                selectedDevice = widget.deviceInfo;
                selectedCodeInfo = widget.codeInfo;
            }
		}
		
		
	    if (intent.hasExtra(BUNDLE_EXTRA_STRING_DEVICE_INFO)) {
	    	String deviceString = intent.getStringExtra(BUNDLE_EXTRA_STRING_DEVICE_INFO);
	    	if (deviceString != null && deviceString.length() > 0) {
				try {
		    		selectedDevice = mGson.fromJson(deviceString, DeviceInfo.class);
				} catch (Exception e) { e.printStackTrace();}
	    	}
	    }
	    
	    if (intent.hasExtra(BUNDLE_EXTRA_SINGLE_STRING_CODE_INFO) ) {
	    	String codeString = intent.getStringExtra(BUNDLE_EXTRA_SINGLE_STRING_CODE_INFO);
	    	if (codeString != null && codeString.length() > 0) {
				try {
					selectedCodeInfo = mGson.fromJson(codeString, CodeInfo.class);					
				} catch (Exception e) { e.printStackTrace();}
	    	}
	    }
	}


	/**
	 * Cancels the timer and dismisses the dialog before dropping references. Nulling grpMain makes
	 * checkActivityDestroyed return true, so worker threads still running skip their UI updates
	 * instead of touching released views.
	 */
	@Override
	protected void onDestroy() {
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		countDownTimer = null;
		if (mMaterialDialog != null) {
			dismissDialog();
		}
		mMaterialDialog = null;
		subscribersArray = null;
		selectedDevice = null;
		selectedCodeInfo = null;
		mGson = null;
		grpSelectMacroRow = null;
		lblVersion = null;
		grpNoInstall = null;
		grpMain = null;
		grpNoSharedData = null;
		grpSelectCodeRow = null;
		grpCodeParameters = null;
		grpDeviceParameters = null;
		grpDeviceSpecialInstructions = null;
		grpSP2Parameters = null;
		grpMP1Parameters = null;
		grpA1Parameters = null;
		grpRepeatParameters = null;
		txtWidgetIconLabel = null;
		txtSelectedDeviceValue = null;
		txtSelectedDeviceSpecialInstructions = null;
		txtSelectedDeviceOnlineStatus = null;
		txtSelectedCodeValue = null;
		txtSelectedMP1Value = null;
		btnDecreaseRepeat = null;
		btnIncreaseRepeat = null;
		txtRepeat = null;
		btnTestCode = null;
		btnLearnCode = null;
        btnCreateShortcut = null;
		imgScreenshot0 = null;
		imgScreenshot1 = null;
		imgScreenshot2 = null;
		System.gc();
		super.onDestroy();
	}

	
	/**
	 * True when the views are gone (grpMain is null before setupUI or after onDestroy) or when the
	 * activity is finishing. Every background path and posted runnable checks this before touching
	 * views.
	 */
	protected boolean checkActivityDestroyed() {
		return grpMain == null || isFinishing();
	}
	
	/**
	 * Widget mode and a cancelled edit both finish without setting a result. Otherwise validation
	 * decides: on failure validateSelectedCode has already shown a toast and the screen stays
	 * open. On success the repeat count from the UI is written into the code before the bundle is
	 * generated, so the saved action carries it.
	 */
	@Override
	protected void onMenuItemSaveClicked() {
		if (isWidget) { // just finish activity when we save widget
			super.finish();
		}
		else if (isCanceled()) {
			super.finish();
		}
		else {
			final boolean validated = validateSelectedCode(selectedCodeInfo);
	        if (validated) {
	        	if (selectedCodeInfo!= null) {
	        		selectedCodeInfo.repeat = getNumberOfRepeatsFromUI();
	        	}
	        	final Intent returnIntent = new Intent();
			    final Bundle resultBundle = PluginBundleManager.generateBundle(getApplicationContext(), selectedDevice, selectedCodeInfo, false);
			    returnIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE",	resultBundle);
	            String blurb = PluginBundleManager.generateShortDescription(getApplicationContext(), selectedDevice, selectedCodeInfo);
	            // The blurb is the short description with a timeout instruction appended after a
	            // blank line.
	            blurb += "\n\n" + getString(R.string.tasker_timeout_first_time_instruction);
	            returnIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", blurb);
	            
	    		provideExtraVariables(returnIntent);
			    
				setResult(RESULT_OK,returnIntent);
				
			    super.finish();
	        }
		}
	}

	/**
	 * Adds Tasker relevant-variable declarations only when the host announces support in the
	 * incoming extras, and requests a 15000 ms timeout when the host supports synchronous
	 * execution. Each entry is one string of three newline-separated parts: variable name, label
	 * and description. Non-sensor devices get only the success and duration entries; sensor
	 * devices get those two plus one block per capability, so an A1 with no other capability
	 * yields 2 + 6 = 8 entries. selectedDevice must be non-null here, which the validation in
	 * onMenuItemSaveClicked ensures.
	 */
	protected void provideExtraVariables(Intent returnIntent) {

		final Bundle extras = getIntent().getExtras();
		if (TaskerPlugin.hostSupportsRelevantVariables(extras)) {
	        
	        if (TaskerPlugin.Setting.hostSupportsSynchronousExecution(extras))
	        	TaskerPlugin.Setting.requestTimeoutMS(returnIntent, 15000);
	        
	        ArrayList<String> vars = new ArrayList<String>();
	        vars.add("%rmplugin_success\nSuccess or Failure\n0:failed 1:success");
	        vars.add("%rmplugin_duration\nDuration of execution\nNumber of seconds RMPlugin took to execute");
	        
	        if (!selectedDevice.checkSensorDevice()) {
	    		String[] labelDevice = vars.toArray(new String[vars.size()]);
	    		TaskerPlugin.addRelevantVariableList(returnIntent, labelDevice);	        	
	        }
	        else {
		        if (selectedDevice.checkA1Device()) {
		        	vars.add("%a1temperature\nA1 Celsius Temperature\nThe <B>temperature (\u2103)</B> reading from A1");
		        	vars.add("%a1temperature_f\nA1 Fahrenheit Temperature\nThe <B>temperature (\u2109)</B> reading from A1");
		        	vars.add("%a1humidity\nA1 Temperature\nThe <B>humidity</B> (%) reading from A1");
		        	vars.add("%a1light\nA1 Light Level\nThe <B>light level </B> ranges from 0:dark to 3:high");
		        	vars.add("%a1air\nA1 Air Quality\nThe <B>air quality</B> ranges from 0:perfect to 3:worst");
		        	vars.add("%a1noise\nA1 Noise Level\nThe <B>noise level</B> ranges from 0:silent to 3:extreme");
		        }

		        if (selectedDevice.checkMP1SensorDevice()) {
		        	vars.add("%on_off_status_s1\nS1 On/Off Status\n0:off, 1:on");
		        	vars.add("%on_off_status_s2\nS2 On/Off Status\n0:off, 1:on");
		        	vars.add("%on_off_status_s3\nS3 On/Off Status\n0:off, 1:on");
		        	vars.add("%on_off_status_s4\nS4 On/Off Status\n0:off, 1:on");
		        	vars.add("%mp1_all_on\nIndicate whether all 4 switches are On\n0:true, 1:false");
		        	vars.add("%mp1_all_off\nIndicate whether all 4 switches are Off\n0:true, 1:false");
		        }
		        
		        if (selectedDevice.checkS1Device()) {
		        	vars.add("%s1door\nS1 Door sensor status\nThe status of <B>door sensor</B> from S1");
		        	vars.add("%s1motion\nS1 Motion sensor status\nThe status of <B>motion sensor</B> from S1");
		        }
		        
		        if (selectedDevice.checkCanGetTemperature()) {
		        	vars.add("%rm_temperature\nCelsius Temperature\nThe <B>temperature (\u2103)</B> reading from device");
		        	vars.add("%rm_temperature_f\nFahrenheit Temperature\nThe <B>temperature (\u2109)</B> reading from device");
		        }
		        
		        if (selectedDevice.checkCanGetCurrentPower()) {
		        	vars.add("%current_power\nCurrent Power Reading\nThe <B>power consumption (W)</B> reading from SP2");
		        }
		        
		        if (selectedDevice.checkCanGetOnOffStatus()) {
		        	vars.add("%on_off_status\nOn/Off Status\n0:off, 1:on");
		        }
				if (vars.size() > 0) {
					String[] labelSensor = vars.toArray(new String[vars.size()]);
					TaskerPlugin.addRelevantVariableList(returnIntent, labelSensor);	
				}
        	}
		}
	}

	/**
	 * Looks up every view, sets each group's initial visibility from the mode flags and wires
	 * clicks to the protected handlers. The SP2, MP1 and A1 groups start hidden; selectDevice
	 * shows them once a supported device is chosen.
	 */
	protected void setupUI(){
		grpMain = findViewById(R.id.grpMain);
		lblVersion = (TextView) findViewById(R.id.lblVersion);
		txtWidgetIconLabel = (TextView) findViewById(R.id.wg_icon_label);
        // Shortcut mode swaps the icon label and instruction strings; the widget group is visible
        // in both widget and shortcut mode.
        txtWidgetIconLabel.setText(isShortcut ? R.string.shortcut_icon : R.string.widget_icon);

        txtSelectedDeviceValue = (TextView) findViewById(R.id.txtSelectDeviceValue);
        txtSelectedMacroValue = (TextView) findViewById(R.id.txtSelectMacroValue);
        txtSelectedTaskerTaskValue = (TextView) findViewById(R.id.txtSelectTaskerTaskValue);
		txtSelectedDeviceOnlineStatus = (TextView) findViewById(R.id.txtSelectDeviceStatus);
		txtSelectedDeviceSpecialInstructions = (TextView) findViewById(R.id.txtSelectDeviceSpecialInstructions);
		txtSelectedCodeValue = (TextView) findViewById(R.id.txtSelectCodeValue);
		txtSelectedMP1Value = (TextView) findViewById(R.id.txtSelectMP1Value);
		btnLearnCode = (Button) findViewById(R.id.btnLearnCode);
		btnDecreaseRepeat = (Button) findViewById(R.id.btnDecreaseRepeat);
		btnIncreaseRepeat = (Button) findViewById(R.id.btnIncreaseRepeat);
		txtRepeat = (TextView) findViewById(R.id.txtRepeat);
		btnTestCode = (Button) findViewById(R.id.btnTestCode);
		btnCreateShortcut = (Button) findViewById(R.id.btnAddShortcut);
		btnSP2Toggle = (ToggleButton) findViewById(R.id.btnSP2Toggle);

        btnCreateShortcut.setVisibility(View.GONE);
		
		grpWidgetParameters = findViewById(R.id.grpWidgetParameters);
		grpMacroParameters = findViewById(R.id.grpMacroParameters);
        grpSelectMacroRow = findViewById(R.id.grpSelectMacroRow);
        grpTaskerTaskParameters = findViewById(R.id.grpTaskerTaskParameters);
        grpSelectTaskerTaskRow = findViewById(R.id.grpSelectTaskerTaskRow);
		grpDeviceParameters = findViewById(R.id.grpDeviceParameters);
		grpDeviceSpecialInstructions = findViewById(R.id.grpDeviceSpecialInstructions);
		grpCodeParameters = findViewById(R.id.grpCodeParameters);
		grpSP2Parameters = findViewById(R.id.grpSP2Parameters);
		grpMP1Parameters = findViewById(R.id.grpMP1Parameters);
		grpA1Parameters = findViewById(R.id.grpA1Parameters);
		grpRepeatParameters = findViewById(R.id.grpRepeatParameters);
        grpWidgetParameters.setVisibility(((isWidget) || isShortcut) ? View.VISIBLE : View.GONE);
		grpMacroParameters.setVisibility(isWidgetMacro ? View.VISIBLE : View.GONE);
        grpTaskerTaskParameters.setVisibility(isWidgetTasker ? View.VISIBLE : View.GONE);
		grpDeviceSpecialInstructions.setVisibility(View.GONE);
		grpSP2Parameters.setVisibility(View.GONE);
		grpMP1Parameters.setVisibility(View.GONE);
		grpA1Parameters.setVisibility(View.GONE);
		// The device, code and repeat groups show only outside the macro and Tasker-task modes.
		boolean isShowCodeAndRepeatGroup = !isTaskerMacroMode && !isWidgetTasker && !isWidgetMacro;
		grpDeviceParameters.setVisibility(isShowCodeAndRepeatGroup ? View.VISIBLE : View.GONE);
		grpCodeParameters.setVisibility(isShowCodeAndRepeatGroup ? View.VISIBLE : View.GONE);
		grpRepeatParameters.setVisibility(isShowCodeAndRepeatGroup ? View.VISIBLE : View.GONE);

		grpNoInstall = findViewById(R.id.grpNoInstall);
		
		grpNoSharedData = findViewById(R.id.grpNoSharedData);
		imgScreenshot0 = (NetworkImageView) findViewById(R.id.imgScreenshot0);
		imgScreenshot1 = (NetworkImageView) findViewById(R.id.imgScreenshot1);
		imgScreenshot2 = (NetworkImageView) findViewById(R.id.imgScreenshot2);
		
		// btnCancel and btnDone are fields inherited from AbstractPluginActivity.
		btnCancel = findViewById(R.id.btnCancel);
		btnDone = findViewById(R.id.btnDone);
		
		View grpSelectDeviceRow = findViewById(R.id.grpSelectDeviceRow);
		grpSelectDeviceRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onGrpSelectDeviceRowClicked(view);
			}
		});
		View grpSelectDeviceSpecialInstructions = findViewById(R.id.grpSelectDeviceSpecialInstructions);
		grpSelectDeviceSpecialInstructions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onGrpSelectDeviceSpecialInstructionsClicked(view);
			}
		});
		grpSelectCodeRow = findViewById(R.id.grpSelectCodeRow);
		grpSelectCodeRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onGrpSelectCodeRowClicked(view);
			}
		});
        // The macro and Tasker-task rows open picker activities for a result, keyed by the request
        // codes declared above.
        grpSelectMacroRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(EditActivity.this, SelectMacroActivity.class);
                startActivityForResult(i, PICK_MACRO_REQUEST_CODE);
            }
        });

        grpSelectTaskerTaskRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(EditActivity.this, SelectTaskerTaskActivity.class);
                startActivityForResult(i, PICK_TASKER_TASK_REQUEST_CODE);
            }
        });

		View grpSelectMP1ButtonRow = findViewById(R.id.grpSelectMP1ButtonsRow);
		grpSelectMP1ButtonRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onGrpMP1ButtonRowClicked(view);
			}
		});
		btnLearnCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBtnLearnCode(view);
			}
		});
		btnTestCode.setVisibility(View.VISIBLE);
		btnTestCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBtnTestCode(view);
			}
		});
		
		btnDecreaseRepeat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBtnDecreaseRepeat(view);				
			}
		});
		
		btnIncreaseRepeat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBtnIncreaseRepeat(view);
				
			}
		});
		
        btnWidgetTitle = (TextView) findViewById(R.id.btnChangeTitle);
        String s = getString(isShortcut ? R.string.shortcut_instruction : R.string.widget_instruction);
        Spannable spanString = new SpannableString(s);
        // Colours the first occurrence of the lowercase word "edit" in the instruction text. If it
        // starts at index 10, the span covers characters 10 to 13, with end index 14 exclusive.
        int colorStart = s.indexOf("edit");
        int colorEnd = colorStart + "edit".length();
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.settings_title));
        spanString.setSpan(colorSpan, colorStart, colorEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        btnWidgetTitle.setText(spanString);
        
        ivWidgetIcon = (ImageView) findViewById(R.id.iv_widget_icon);
        tvWidgetTitle = (TextView) findViewById(R.id.tv_widget_title);


		lblA1Temperature = (TextView) findViewById(R.id.lblA1TemperatureLevel);
		lblA1Humidity = (TextView) findViewById(R.id.lblA1HumidityLevel);
		lblA1Sound = (TextView) findViewById(R.id.lblA1SoundLevel);
		lblA1Light = (TextView) findViewById(R.id.lblA1LightLevel);
		lblA1AirQuality = (TextView) findViewById(R.id.lblA1AirQualityLevel);

		// All five A1 reading labels start hidden.
		lblA1Temperature.setVisibility(View.GONE);
		lblA1Humidity.setVisibility(View.GONE);
		lblA1AirQuality.setVisibility(View.GONE);
		lblA1Light.setVisibility(View.GONE);
		lblA1Sound.setVisibility(View.GONE);
	}
	
	/**
	 * Chooses among three panels: app not installed, data not shared, or the main editor. Both
	 * flags are forced true once the full UI has been shown before, imported data has a recorded
	 * timestamp, or DataManager holds at least one device. The Broadlink app checks therefore
	 * matter only on a first run with no data. Runs in onCreate and again after every data
	 * refresh.
	 */
	protected void showOnboardingIfNeccessary() {
		if (checkActivityDestroyed()) {
			return;
		}
		
		boolean fShowFullFirst =  SettingsManager.getInstance(this).getShownFullUI();
		boolean fBroadlinkAppInstalled = BroadlinkAPIOld.checkBroadlinkAppInstalled(this);
		boolean fBroadlinkAppSharedData = BroadlinkAPIOld.checkBroadlinkAppSharedData();
		boolean hasImportedData = SettingsManager.getInstance(this).hasBroadlinkDataLastModified();
		if (fShowFullFirst || hasImportedData) {
			fBroadlinkAppInstalled = true;
			fBroadlinkAppSharedData = true;
		}
		
		boolean hasData = DataManager.getInstance().getNumberOfDevices() > 0;
		if (fShowFullFirst || hasData) {
			fBroadlinkAppInstalled = true;
			fBroadlinkAppSharedData = true;
		}
		
		grpNoInstall.setVisibility(!fBroadlinkAppInstalled ? View.VISIBLE : View.GONE);
		grpNoSharedData.setVisibility(!fBroadlinkAppSharedData ? View.VISIBLE : View.GONE);
		grpMain.setVisibility(fBroadlinkAppInstalled && fBroadlinkAppSharedData ? View.VISIBLE : View.GONE);
		
		// Screenshot placeholders are set only while the shared-data help is visible; resource id
		// 0 clears them otherwise.
		if (grpNoSharedData.getVisibility() == View.VISIBLE) {
			imgScreenshot0.setDefaultImageResId(R.drawable.ss_share_data0);
			imgScreenshot1.setDefaultImageResId(R.drawable.ss_share_data1);
			imgScreenshot2.setDefaultImageResId(R.drawable.ss_share_data2);	
		}
		else {
			imgScreenshot0.setDefaultImageResId(0);
			imgScreenshot1.setDefaultImageResId(0);
			imgScreenshot2.setDefaultImageResId(0);
		}
		
		// Once the main editor has been shown, the flag is stored so later launches go straight to
		// it.
		if (grpMain.getVisibility() == View.VISIBLE) {
			SettingsManager.getInstance(this).setShownFullUI(true);
		}			
	}
	
	/**
	 * Runs on the worker thread started in onCreate. An import happens only when the shared data's
	 * last-modified value is newer than the stored one: a stored 1000 and a found 1500 trigger an
	 * import, equal values do not. The UI is refreshed once after the short pause and again after
	 * an import, so selections resolve against fresh data.
	 */
	protected void initializeDataInBackground() {
		boolean fTempImport = false;
		final long lastInit = SettingsManager.getInstance(this).getBroadlinkDataLastModified();
		long newLastModified = BroadlinkAPIOld.getBroadlinkAppSharedDataLastModified();
		
		if (newLastModified > lastInit) {
			fTempImport = true;
		}
		final boolean fImport = fTempImport;
		// The device row shows a refreshing message only when an import is coming; otherwise it
		// shows the placeholder text.
		final String message =  fImport ? getString(R.string.refreshing_device_list) : getString(R.string.dummy_selected_device);
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if (!checkActivityDestroyed()) {
					txtSelectedDeviceValue.setText(message);
					txtSelectedDeviceValue.setTextColor(getResources().getColor(R.color.settings_value));
					txtSelectedDeviceValue.setVisibility(View.VISIBLE);
					
					txtSelectedDeviceOnlineStatus.setVisibility(View.GONE);	
				}
			}
		});
		
		DataManager.getInstance().updateDeviceCountry();
	
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// Dismisses any dialog left open while data loaded, before the destroyed check.
				dismissDialog();
				
				if (!checkActivityDestroyed()) {
					configureWithData();
					showOnboardingIfNeccessary();
				}		
			}
		});
		
		// The current network's BSSID and SSID are stamped onto each device probed by either SDK
		// before it is merged into DataManager. A null value leaves the device's own field
		// untouched.
		String newBSSID = getCurrentBSSID();
		String newSSID = getCurrentSSID();
		
		// Do a quick probe to get verify load app from previous
		if (BroadlinkAPIOld.getInstance(this).isInitialized()) {
			ArrayList<DeviceInfo> deviceInfoArrayList = BroadlinkAPIOld.getInstance(this).getProbeList();
			if (deviceInfoArrayList != null && deviceInfoArrayList.size() > 0) {
				for (DeviceInfo deviceInfo : deviceInfoArrayList) {
					if (newBSSID != null) {
						deviceInfo.bssid = newBSSID;
					}
					if (newSSID != null) {
						deviceInfo.ssid = newSSID;	
					}
					DataManager.getInstance().addOrUpdateDeviceInfo(deviceInfo, newBSSID);
				}
			}
		}	
		
		if (BroadlinkAPINew.getInstance(this).isInitialized()) {
			ArrayList<DeviceInfo> deviceInfoArrayList = BroadlinkAPINew.getInstance(this).getProbeList();
			if (deviceInfoArrayList != null && deviceInfoArrayList.size() > 0) {
				for (DeviceInfo deviceInfo : deviceInfoArrayList) {
					if (newBSSID != null) {
						deviceInfo.bssid = newBSSID;
					}
					if (newSSID != null) {
						deviceInfo.ssid = newSSID;	
					}
					DataManager.getInstance().addOrUpdateDeviceInfo(deviceInfo, newBSSID);
				}
			}
		}	
		
		// The new last-modified value is stored only after both lists are handed to DataManager,
		// so the same shared data is not imported again on the next launch.
		if (fImport) {
			//import from original app
			ArrayList<DeviceInfo> deviceInfoArrayList = BroadlinkAPIOld.getInstance(this).getBroadlinkAppDeviceInfoArray();						
			ArrayList<CodeInfo> codeInfoArrayList = BroadlinkAPIOld.getInstance(this).getBroadlinkAppCodeInfoArray();						
			int deviceCount = deviceInfoArrayList == null ? 0 : deviceInfoArrayList.size();			
			int codeCount = codeInfoArrayList == null ? 0 : codeInfoArrayList.size();			
			
			// A null code list only changes the toast. The device and code lists below are still
			// merged into the stored ones.
			if (codeInfoArrayList == null) {
				showToastErrorMessage("Unable to extract codes from Broadlink eControl app");		
			}
			else {
				String importedText = "Importing " + deviceCount + " device(s)"
						+ " and " + codeCount + " code(s) from Broadlink eControl app";
				showToastMessage(importedText);	
			}

			DataManager.getInstance().setDeviceListFromBroadlinkData(deviceInfoArrayList);
	        DataManager.getInstance().setCodeInfoListFromBroadlinkData(codeInfoArrayList);

	        SettingsManager.getInstance(this).setBroadlinkLastModifiedSetting(newLastModified);

			SettingsManager.getInstance(this).updateLastDataImport();
			
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if (!checkActivityDestroyed()) {
						configureWithData();
						showOnboardingIfNeccessary();
					}		
				}
			});
		}
	}

	
	public void initDeviceMetaData() {
		// Called from a background thread
		DataManager.updateAndroidDeviceToServerOnly(this);
	}

	/**
	 * Must run on the UI thread. The stored code is reapplied before the device, so the code views
	 * are filled even if device selection returns early. With no device selected, an empty store
	 * shows a red message; otherwise DataManager's first device is chosen automatically.
	 */
	protected void configureWithData() {
        if (!checkActivityDestroyed()) {
            txtSelectedDeviceValue.setTextColor(getResources().getColor(R.color.settings_value));
            txtSelectedDeviceValue.setVisibility(View.VISIBLE);

            txtSelectedDeviceOnlineStatus.setVisibility(View.GONE);
            grpDeviceSpecialInstructions.setVisibility(View.GONE);

            if (selectedCodeInfo != null) {
                selectCode(selectedCodeInfo);
            }

            if (selectedDevice != null) {
                selectDeviceInBackground(selectedDevice);
            } else if (DataManager.getInstance().getNumberOfDevices() <= 0) {
                selectedDevice = null;
                txtSelectedDeviceValue.setText(getString(R.string.no_device_to_select));
                txtSelectedDeviceValue.setTextColor(getResources().getColor(R.color.red));
            } else if (DataManager.getInstance().getNumberOfDevices() >= 1) {
                // no selected device, so select the first one automatically
                DeviceInfo mDevice = DataManager.getInstance().getFirstDevices();
                selectDeviceInBackground(mDevice);
            }
        }
	}
	
	/**
	 * selectDevice makes blocking SDK calls, so this wraps it in its own thread. UI-thread callers
	 * use this wrapper, while worker-thread callers call selectDevice directly.
	 */
	protected void selectDeviceInBackground(final DeviceInfo deviceInfo) {
		 new Thread(new Runnable() {
		        public void run() {
		        	selectDevice(deviceInfo);
		        }
		    }).start();
	}
	
	/**
	 * Runs on a worker thread and returns at once for null input, a destroyed activity or any
	 * macro/Tasker mode. selectedDevice is assigned inside the posted runnables, so it changes
	 * only when the UI thread runs them, not when this method returns. An unsupported device is
	 * shown with a red status and its special instructions; the code row and learn/test buttons
	 * are dimmed, every parameter group is hidden, and no SDK call is made.
	 */
	protected void selectDevice(final DeviceInfo deviceInfo) {
		if (deviceInfo == null 
				|| checkActivityDestroyed() 
				|| isWidgetMacro
 				|| isWidgetTasker
                || isTaskerMacroMode) {
			return;	
		}
		
		if (!deviceInfo.checkSupported(isTaskerMode)) { // device not support: return immediately
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if (!checkActivityDestroyed()) {
						selectedDevice = deviceInfo;
						txtSelectedDeviceValue.setText(deviceInfo.displayString());
						txtSelectedDeviceOnlineStatus.setText(getString(R.string.device_not_supported));
						txtSelectedDeviceOnlineStatus.setTextColor(getResources().getColor(R.color.red));
						txtSelectedDeviceOnlineStatus.setVisibility(View.VISIBLE);

						String txt = deviceInfo.specialInstructions(EditActivity.this);
						boolean fhasInstructions = txt != null && txt.trim().length() > 0;
						txtSelectedDeviceSpecialInstructions.setText(fhasInstructions ? txt : "");
						grpDeviceSpecialInstructions.setVisibility(fhasInstructions ? View.VISIBLE : View.GONE);
						
						grpSelectCodeRow.setAlpha(0.2f);
						grpSelectCodeRow.setClickable(false);
						
						btnLearnCode.setAlpha(0.2f);
						btnLearnCode.setClickable(false);

						btnTestCode.setAlpha(0.2f);
						btnTestCode.setClickable(false);
						
						grpCodeParameters.setVisibility(View.GONE);
						grpSP2Parameters.setVisibility(View.GONE);
						grpMP1Parameters.setVisibility(View.GONE);
						grpA1Parameters.setVisibility(View.GONE);
						grpRepeatParameters.setVisibility(View.GONE);
						btnTestCode.setVisibility(View.GONE);
					}			
				}
			});
			
			return;
		}
		
		// For a supported device the status first reads "checking" and the code row is re-enabled.
		// The learn and test buttons keep their previous state until the online check below
		// updates them.
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if (!checkActivityDestroyed()) {
					// set value:
					String txt = deviceInfo.specialInstructions(EditActivity.this);
					boolean fhasInstructions = txt != null && txt.trim().length() > 0;
					txtSelectedDeviceSpecialInstructions.setText(fhasInstructions ? txt : "");
					grpDeviceSpecialInstructions.setVisibility(fhasInstructions ? View.VISIBLE : View.GONE);
					
					txtSelectedDeviceValue.setText(deviceInfo.displayString());
					selectedDevice = deviceInfo;
					
					// reset selection
					txtSelectedDeviceOnlineStatus.setText(getString(R.string.checking_device_status));
					txtSelectedDeviceOnlineStatus.setTextColor(getResources().getColor(R.color.settings_divider));
					txtSelectedDeviceOnlineStatus.setVisibility(View.VISIBLE);
					
					grpSelectCodeRow.setAlpha(1.0f);
					grpSelectCodeRow.setClickable(true);
					
					// show code group
					boolean isShowCodeAndRepeatGroup = !isTaskerMacroMode && !isWidgetTasker && !isWidgetMacro;
					grpCodeParameters.setVisibility(isShowCodeAndRepeatGroup && deviceInfo.checkCanSendCodeDevice() ? View.VISIBLE : View.GONE);
					// The early return above excludes all three macro/Tasker modes, so
					// isShowCodeAndRepeatGroup is true here. The repeat row therefore hides
					// exactly for sensor devices, like the test button below.
					grpRepeatParameters.setVisibility(isShowCodeAndRepeatGroup && deviceInfo.checkSensorDevice() ? View.GONE : View.VISIBLE);
					grpSP2Parameters.setVisibility(deviceInfo.checkOnOffDevice() ? View.VISIBLE : View.GONE);
					grpMP1Parameters.setVisibility(deviceInfo.checkMP1Device() ? View.VISIBLE : View.GONE);
					grpA1Parameters.setVisibility(deviceInfo.checkA1Device() ? View.VISIBLE : View.GONE);
					
					btnTestCode.setVisibility(deviceInfo.checkSensorDevice() ? View.GONE : View.VISIBLE);
				}
			}
		});
		
		// The SDK is chosen per device; when it is not initialized nothing further happens and the
		// status keeps reading "checking". A device not yet known to the SDK is added first. A
		// non-null status from addDevice is treated as failure, shown in red, and stops the online
		// check.
		BroadlinkAPI mBroadlinkAPI = BroadlinkAPI.getSDKForDevice(this, deviceInfo);

		if (mBroadlinkAPI.isInitialized()) {		
			boolean foundDevice = mBroadlinkAPI.isDeviceAdded(deviceInfo);
		    if (!foundDevice) { // device not already added
		       	String status = mBroadlinkAPI.addDevice(deviceInfo);
		    	foundDevice = status == null;// add device should return null if success
		    	if (!foundDevice) {  // unable to add, something went wrong, update UI, indicate that
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!checkActivityDestroyed()) {
								txtSelectedDeviceOnlineStatus.setText(getString(R.string.broadlink_sdk_failed_add_device));
								txtSelectedDeviceOnlineStatus.setTextColor(getResources().getColor(R.color.red));
								txtSelectedDeviceOnlineStatus.setVisibility(View.VISIBLE);
							}									
						}
					});
					return;
		    	}
		    }
			String onlineState = mBroadlinkAPI.getDeviceRawOnlineState(deviceInfo);
			deviceInfo.updateStatus(onlineState);
				
			// The status is computed on this thread and only the final values are passed into the
			// runnable. An offline device gets a red status, and its learn/test buttons drop to
			// half opacity and stop being clickable.
			final boolean finalIsOnline = deviceInfo.isOnline();
			final String finalOnlineStatus = deviceInfo.getFriendlyStatus(isTaskerMode);
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!checkActivityDestroyed()) {
						txtSelectedDeviceOnlineStatus.setText(finalOnlineStatus);
						txtSelectedDeviceOnlineStatus.setTextColor(getResources().getColor(finalIsOnline ? R.color.settings_value : R.color.red));
						txtSelectedDeviceOnlineStatus.setVisibility(View.VISIBLE);	
						
						// dim learn/test buttons while the device is offline
						btnLearnCode.setAlpha(finalIsOnline ? 1.0f : 0.5f);
						btnLearnCode.setClickable(finalIsOnline);
						
						btnTestCode.setAlpha(finalIsOnline ? 1.0f : 0.5f);
						btnTestCode.setClickable(finalIsOnline);
					}									
				}
			});
		}		
	}
	
	/**
	 * Updates the selection and its labels; ignored for null or after destroy. An MP1 code is
	 * shown in the MP1 row and clears the generic code label; other codes go to the code label
	 * while the MP1 row shows its placeholder. The SP2 toggle is checked only when the code string
	 * equals "1" ignoring case, so "0", any other value or null leave it off.
	 */
	protected void selectCode(CodeInfo codeInfo) {
		if (codeInfo != null && !checkActivityDestroyed()) {
			selectedCodeInfo = codeInfo;
			txtSelectedCodeValue.setText(codeInfo.checkMP1Code() ? null : codeInfo.toString());
			btnTestCode.setVisibility(View.VISIBLE);

			boolean sp2On = codeInfo.code != null && codeInfo.code.equalsIgnoreCase("1");
			btnSP2Toggle.setChecked(sp2On);
			txtSelectedMP1Value.setText(codeInfo.checkMP1Code() ? codeInfo.toString() : getString(R.string.dummy_selected_buttons));
		}
	}
	
	/**
	 * Initializes the old and new SDK networks in that order and counts success only when both
	 * succeed; any failure shows the init-failed status. Only on success is a device restored in
	 * onCreate passed to selectDevice, which is called directly because this already runs on the
	 * worker thread.
	 */
	protected void initializeLogicsInBackground() {
	
		// initialize sdks
		boolean broadlinkOldInit = BroadlinkAPIOld.getInstance(this).broadlinkInitNetwork();
		boolean broadlinkNewInit = BroadlinkAPINew.getInstance(this).broadlinkInitNetwork();

		if(!broadlinkOldInit) {
			Logger.e("Failed to initialize Old Broadlink SDK");
		}
		
		if(!broadlinkNewInit) {
			Logger.e("Failed to initialize New Broadlink SDK");
		}

		final boolean isSuccess = broadlinkOldInit && broadlinkNewInit;
		
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if (!checkActivityDestroyed()) {
					txtSelectedDeviceOnlineStatus.setVisibility(isSuccess ? View.GONE : View.VISIBLE);
					if (!isSuccess) {				
						txtSelectedDeviceOnlineStatus.setText(getString(R.string.broadlink_sdk_failed_init));
					}
				}			
			}
		});		
		
		if (isSuccess) { // Initialize plugin ok, now make sure selected device is added:
			if (selectedDevice != null) {
				selectDevice(selectedDevice);					
			}
		}
	}

	/**
	 * Returns true when the SDK already knows the device or adding it succeeds. A failed add shows
	 * a toast only when the device lacks a LAN address or key. On that path status is non-null,
	 * and its text is appended unless it is "fail" in any case, so "timeout" gives the base
	 * message plus "timeout". A failed add for a device with both address and key returns false
	 * without a toast, leaving the caller's generic message.
	 */
	private boolean addManageDeviceInfo(BroadlinkAPI broadlinkAPI, DeviceInfo deviceInfo) {
		boolean added = true;
		boolean foundDevice = broadlinkAPI.isDeviceAdded(deviceInfo);
	    if (!foundDevice) { // device not already added
	       	String status = broadlinkAPI.addDevice(deviceInfo);
	       	boolean addSuccess = status == null; //add device should return null if success
	       	boolean newAuthenticated = deviceInfo.lanaddr != null && deviceInfo.key != null;
	       	if (!addSuccess && !newAuthenticated) {
	       		String errMessage = "Unable to manage Broadlink device " + deviceInfo.name + " from RM Plugin.";
	       		if (!status.equalsIgnoreCase("fail") ){
	       			errMessage += "\n" + status;
	       		}
	       		showToastErrorMessage(errMessage);
	       		added = false;
	       	}
	       	else {
	       		added = addSuccess;
	       	}
	    }
	    return added;		
	}
	
	/**
	 * Shows a toast and returns false at the first failing rule. Sensor devices pass without a
	 * code. For an on/off device, this also sets selectedCodeInfo from the toggle.
	 */
	protected boolean validateSelectedCode(CodeInfo testingCode) {
		// The device checks (presence, support, sensor type) run before any code rule, so a sensor
		// device passes even when no code is selected at all.
		boolean validated = false;
		
		if (selectedDevice == null) {
			showToastErrorMessage(getString(R.string.validation_please_select_device));			
		}
		else if (!selectedDevice.checkSupported(isTaskerMode)) {
			showToastErrorMessage(getString(R.string.validation_please_select_supported_device));
		}
		else if (selectedDevice.checkSensorDevice()) {
			validated = true;
		}
		else {
			// An on/off device with nothing selected gets a code built from the toggle's state.
			if (selectedCodeInfo == null && selectedDevice.checkOnOffDevice()) {
				selectedCodeInfo = new CodeInfo(btnSP2Toggle.isChecked());
			}
			
			if (testingCode == null) {
				testingCode = selectedCodeInfo;
			}
			// For on/off devices the passed code is discarded and rebuilt from the toggle, keeping
			// the id of a stored on/off code; the rebuilt code becomes the selection.
			if (selectedDevice.checkOnOffDevice()) {
				String id = null;
				if (selectedCodeInfo != null && selectedCodeInfo.checkOnOffCode()) {
					id = selectedCodeInfo.id;
				}
				testingCode = new CodeInfo(btnSP2Toggle.isChecked());
				if (id != null) {
					testingCode.id = id;
				}
				selectedCodeInfo = testingCode;
			}
			
			// Each remaining failure shakes the relevant group and shows one toast: a missing code
			// string, an on/off or MP1 code on a device that sends codes, a non-on/off code on an
			// on/off device, or a non-MP1 code on an MP1 device.
			if (testingCode == null || testingCode.code == null) {
				AnimationUtils.shakeAnimationView(this, grpCodeParameters, 456);
				showToastErrorMessage(getString(R.string.validation_please_select_valid_code));								
			}
			else if (selectedDevice.checkCanSendCodeDevice() && (testingCode.checkOnOffCode() || testingCode.checkMP1Code())) {
				AnimationUtils.shakeAnimationView(this, grpCodeParameters, 456);
				showToastErrorMessage(getString(R.string.validation_please_select_valid_code));	
			}
			else if (selectedDevice.checkOnOffDevice() && !testingCode.checkOnOffCode()) {
				AnimationUtils.shakeAnimationView(this, grpCodeParameters, 456);
				showToastErrorMessage(getString(R.string.validation_please_select_valid_code));								
			}	
			else if (selectedDevice.checkMP1Device() && !testingCode.checkMP1Code()) {
				AnimationUtils.shakeAnimationView(this, grpMP1Parameters, 456);
				showToastErrorMessage(getString(R.string.validation_select_mp1_button));
			}
			else {
				validated = true;	
			}		
		}
		return validated;
	}
	
	

	/**
	 * For an on/off device a code is built from the toggle. Validation then rebuilds
	 * selectedCodeInfo as well, but the local testingCode built here is what gets sent. For other
	 * devices testingCode is the selectedCodeInfo object itself, so setting its repeat also
	 * changes the selection. A sensor device passes validation without a code, so null can be
	 * sent.
	 */
	protected void onBtnTestCode(View view) {
		
		if (selectedDevice == null) {
			showToastErrorMessage(getString(R.string.validation_please_select_device));			
		}
		else {
			CodeInfo testingCode = selectedCodeInfo;
			if (selectedDevice.checkOnOffDevice()) {
				testingCode = new CodeInfo(btnSP2Toggle.isChecked());
			}
				
			boolean validated = validateSelectedCode(testingCode);
			
			if (validated) {
				if (testingCode!= null) {
					testingCode.repeat = getNumberOfRepeatsFromUI();
				}
				final CodeInfo finalTestingCode = testingCode;
				
				// Sending runs on its own thread and reads selectedDevice when that thread runs,
				// not when the button was pressed.
				new Thread(new Runnable() {
			        public void run() {
			        	BaseBroadcastReceiver.send(EditActivity.this, selectedDevice, finalTestingCode, true, true, true);
			        }
			    }).start();
			}
		}
	}
	
	/**
	 * Learning needs three things first: a selected device, an initialized SDK for it, and the
	 * device being known to that SDK (it is added if needed). A failed add can show both the
	 * detailed toast from addManageDeviceInfo and this generic one.
	 */
	protected void onBtnLearnCode(View view) {
		if (selectedDevice == null) {
			showToastErrorMessage(getString(R.string.validation_please_select_device));
			AnimationUtils.shakeAnimationView(this, grpDeviceParameters, 456);
			return;
		}
		
		BroadlinkAPI mBroadlinkAPI = BroadlinkAPI.getSDKForDevice(this, selectedDevice);
		
		if (!mBroadlinkAPI.isInitialized()) {
			showToastErrorMessage(getString(R.string.sdk_not_ready));
		}
		else {				
			boolean foundDevice = addManageDeviceInfo(mBroadlinkAPI, selectedDevice);				
			if (!foundDevice) {
				showToastErrorMessage(getString(R.string.broadlink_sdk_failed_add_device));
			}
			else {
				startLearningCode();
			}
		}		
	}

	/**
	 * Text that cannot be parsed counts as 1, and the result is floored at 1. So "5" becomes 4,
	 * while "1", "0" and "abc" all become 1.
	 */
	protected void onBtnDecreaseRepeat(View v) {
		int myNum = 1;
		
	    try{ 
	        myNum = Integer.parseInt(txtRepeat.getText().toString());
	        
	    } catch(Exception e){
	        myNum = 1;
	    }
	    myNum--;
		if (myNum < 1){ 
			myNum = 1;
		}
		txtRepeat.setText("" + myNum);
	}

	/**
	 * Adds one to the parsed value and caps it at 400, so "399" becomes 400 and "400" stays 400.
	 * Text that fails to parse keeps the starting value of 1. There is no lower floor here, so
	 * "-5" becomes -4, which getNumberOfRepeatsFromUI later clamps to 1.
	 */
	protected void onBtnIncreaseRepeat(View v) {
		int myNum = 1;
	    try{ 
	        myNum = Integer.parseInt(txtRepeat.getText().toString()) + 1;
	        
	    } catch(NumberFormatException e){}
	    
	    if (myNum > 400){ 
	    	myNum = 400;
	    }
	    txtRepeat.setText("" + myNum);
	}
	
	/**
	 * With no devices a message is shown. With exactly one supported device, a message is shown
	 * and DataManager's first device is selected without a picker; otherwise the picker opens.
	 */
	protected void onGrpSelectDeviceRowClicked(View view) {
		if (DataManager.getInstance().getNumberOfDevices() <= 0) {
			String err = getString(R.string.no_device_to_select);
			showDialogMessage(err);
		}
		else if (DataManager.getInstance().getSupportedDeviceArrayList(isTaskerMode).size() == 1) {
			String err = getString(R.string.only_one_device_to_select);
			showDialogMessage(err);
			selectDeviceInBackground(DataManager.getInstance().getFirstDevices());
		}
		else {
			showDevicePicker();
		}
	}
	
	protected void onGrpSelectDeviceSpecialInstructionsClicked(View view) {
		if (selectedDevice != null) {
			String url = selectedDevice.specialInstructionsUrl(this);
			if (url != null && url.trim().length() > 0) {
				if (!url.startsWith("http://") && !url.startsWith("https://")) {
					url = "http://" + url;
				}
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(browserIntent);
			}			
		}
	}
	
	/**
	 * Sorts the supported devices using a DeviceInfo instance as the comparator. It preselects the
	 * entry whose MAC matches the current device ignoring case and whose typecode is equal; -1
	 * means nothing is preselected.
	 */
	protected void showDevicePicker() {
		
		final ArrayList<DeviceInfo> deviceInfoArrayList = DataManager.getInstance().getSupportedDeviceArrayList(isTaskerMode);
		Collections.sort(deviceInfoArrayList, new DeviceInfo());

		int currentSelected = -1;
		ArrayList<String> stringsDisplayArray = new ArrayList<>();
		for (DeviceInfo deviceInfo : deviceInfoArrayList) {
			stringsDisplayArray.add(deviceInfo.displayStringForPicker());
			if (selectedDevice != null 
					&& selectedDevice.mac != null 
					&& deviceInfo.mac != null 
					&& deviceInfo.mac.equalsIgnoreCase(selectedDevice.mac)
					&& deviceInfo.typecode == selectedDevice.typecode) {
				currentSelected = deviceInfoArrayList.indexOf(deviceInfo);
			}
		}
		
		final String [] items = new String[stringsDisplayArray.size()];
		final String [] displayItems = stringsDisplayArray.toArray(items);
		
		if (!checkActivityDestroyed()) {	
			new MaterialDialog.Builder(this)
			        .title(getString(R.string.selected_device))
			        .items(displayItems)
			        .itemsCallbackSingleChoice(
			        		currentSelected, 
			        		new MaterialDialog.ListCallbackSingleChoice() {
			            @Override
			            public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
			            	// A negative index means nothing was chosen, and indexes beyond the
			            	// list are ignored; a valid choice starts a background selectDevice,
			            	// and returning true accepts it.
			            	if (which >= 0) {
				            	if (deviceInfoArrayList != null && deviceInfoArrayList.size() > 0 && which < deviceInfoArrayList.size()) {
				            		DeviceInfo deviceInfo = deviceInfoArrayList.get(which);
				            		selectDeviceInBackground(deviceInfo);
				            	}
			            	}
			                return true;
			            }
			        })
			        .positiveText(R.string.ok)
			        .negativeText(R.string.cancel)
			        .show();
			}
	}
	
	/**
	 * Exceptions thrown while building or showing the code picker are printed and swallowed, so a
	 * failure there does not propagate out of the click.
	 */
	protected void onGrpSelectCodeRowClicked(View view) {
        if (DataManager.getInstance().getNumberOfCodeInfos() <= 0) {
            String err = getString(R.string.no_code_to_select);
            showDialogMessage(err);
        } else {
            try {

                showCodePicker();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
	}
	
	/**
	 * Sorts stored codes by remote name, then by name, and preselects the one whose id equals the
	 * current code's id. An empty list is only logged and no dialog opens.
	 */
	protected void showCodePicker() {
		final ArrayList<CodeInfo> codeInfoArrayList = DataManager.getInstance().getCodeInfoArrayList();
		Collections.sort(codeInfoArrayList, CodeInfo.CodeInfoComparator.getComparator(CodeInfo.CodeInfoComparator.REMOTE_NAME_SORT, CodeInfo.CodeInfoComparator.NAME_SORT));
		
		if (codeInfoArrayList.size() <= 0) {
			Logger.e(getString(R.string.no_code_available));
		}	
		else {
			int currentSelected = -1;
			ArrayList<String> stringsDisplayArray = new ArrayList<>();
			for (CodeInfo codeInfo : codeInfoArrayList) {
				stringsDisplayArray.add(codeInfo.toString());
				if (selectedCodeInfo != null && codeInfo.id != null && codeInfo.id.equals(selectedCodeInfo.id)) {
					currentSelected = codeInfoArrayList.indexOf(codeInfo);
				}
			}
			
			final String [] items = new String[stringsDisplayArray.size()];
			final String [] displayItems = stringsDisplayArray.toArray(items);
			if (!checkActivityDestroyed()) {
                MaterialDialog materialDialog = new MaterialDialog.Builder(this)
			        .title(getString(R.string.selected_code))
			        .items(displayItems)
			        .itemsCallbackSingleChoice(
			        		currentSelected, 
			        		new MaterialDialog.ListCallbackSingleChoice() {
			            @Override
			            public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
			            	// Out-of-range indexes are ignored; a valid choice goes through
			            	// selectCode so the labels and SP2 toggle follow it.
			            	if (which >= 0 && which < codeInfoArrayList.size()) {
			            		CodeInfo codeInfo = codeInfoArrayList.get(which);
			            		selectCode(codeInfo);
			            	}
			                return true;
			            }
			        })
			        .negativeText(R.string.cancel)
			        .show();

                // The positive button is added after the dialog is shown, and only when the UI
                // mode is not television; on a TV the dialog has just the cancel button.
                UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);

                if (uiModeManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION) {
                    materialDialog.setActionButton(DialogAction.POSITIVE, "ok");
                }


			}
		}
	}

	protected void onGrpMP1ButtonRowClicked(View view) {
		showMP1ButtonPicker();		
	}
	
	/**
	 * The dialog is seeded with the current code, and its onOK passes the chosen buttons to
	 * selectCode, which puts their text in the MP1 row.
	 */
	protected void showMP1ButtonPicker() {
		DialogSelectMP1Buttons dialog = new DialogSelectMP1Buttons(this, selectedCodeInfo) {
			@Override
			protected void onOK(CodeInfo newlySelectedCode) {
				EditActivity.this.selectCode(newlySelectedCode);
			}
		};
		dialog.show();
	}
	
	/**
	 * Clamps the repeat text to 1..400: "0" becomes 1, "999" becomes 400 and unparseable text
	 * gives 1. Save and test both use this before the code leaves the screen.
	 */
	protected int getNumberOfRepeatsFromUI() {
		int myNum = 1;		
	    try{ 
	        myNum = Integer.parseInt(txtRepeat.getText().toString());
	        
	    } catch(NumberFormatException e){}
	    
	    if (myNum < 1){ 
	    	myNum = 1;
	    }
	    if (myNum > 400){ 
	    	myNum = 400;
	    }
	    return myNum;
	}
	
	/**
	 * Enters learn mode on a worker thread. studyMode returns null on success or an error text,
	 * which is formatted into the toast. Only on success are the waiting dialog and polling
	 * started on the UI thread.
	 */
	protected void startLearningCode() {
		new Thread(new Runnable() {
	        public void run() {
			    BroadlinkAPI mBroadlinkAPI = BroadlinkAPI.getSDKForDevice(EditActivity.this, selectedDevice);
			    
			    String studyMode = mBroadlinkAPI.studyMode(selectedDevice);
			    if (studyMode != null) { // learn mode call returns error
					String msg = String.format(getString(R.string.learn_code_error_message), studyMode);
					showToastErrorMessage(msg);
			    }
			    else { // Start UI for Waiting for Notice
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!checkActivityDestroyed()) {
								startLearningCodeUI();
							}									
						}
					});
				}
	        }
	    }).start();
	}
	
	/**
	 * Clears any previously captured code, shows an indeterminate progress dialog and starts a
	 * 12000 ms timer that ticks every 1000 ms, so the SDK is polled about twelve times. The dialog
	 * is stored in mMaterialDialog, the same field that dismissDialog and onDestroy use.
	 */
	protected void startLearningCodeUI() {
		if (!checkActivityDestroyed()) {
			studyingCodeString = null;	
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!checkActivityDestroyed()) {	
						mMaterialDialog = new MaterialDialog.Builder(EditActivity.this)
							.icon(getResources().getDrawable(R.drawable.ic_launcher))
							.title(R.string.learn_code)
							.content(R.string.learn_code_progress)
							.progress(true, 0)
							.show();
				    }					
				}
			});
			
			//Create a new Timer Task that runs thru the duration
			countDownTimer = new CountDownTimer(12000, 1000) {
				
				// Polls only while nothing has been captured and the views exist. The first
				// non-empty code is stored, the dialog closes, the naming prompt opens and
				// onFinish is called directly, which cancels the timer. Because studyingCodeString
				// is now set, any tick that still arrives skips the poll.
				@Override
				public void onTick(long millisUntilFinished) {
					if (studyingCodeString == null && grpMain != null) {
						BroadlinkAPI mBroadlinkAPI = BroadlinkAPI.getSDKForDevice(EditActivity.this, selectedDevice);					
				    	String studyingCode = mBroadlinkAPI.getStudiedCode(selectedDevice);
				    	if (studyingCode != null && studyingCode.length() > 0) {
				    		studyingCodeString = studyingCode;
				    		if (!checkActivityDestroyed()) {
				    			dismissDialog();
					    		promptStudiedCodeName(studyingCode);
					    		onFinish();
				    		}
				    	}					
					}
				}
				
				// Closes the progress dialog at the end of the window or after a capture; if no
				// code arrived, the dialog just closes without a message.
				@Override
				public void onFinish() {
					if (!checkActivityDestroyed()) {
						dismissDialog();
						cancel();
					}
				}
			}.start();
		}
	}
	
	/**
	 * Checks for destruction both before posting and when the runnable runs, since the activity
	 * may end in between.
	 */
	protected void promptStudiedCodeName(final String studiedCode) {
		if (!checkActivityDestroyed()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!checkActivityDestroyed()) {
						promptEnterCodeName(studiedCode);
					}
				}
			});
		}
	}
	
	protected void promptEnterCodeName(final String studiedCode) {
		if(studiedCode != "") {

			// Collects each distinct non-null remote name, in stored order, to feed the
			// autocomplete field.
			List<String> remoteNames = new ArrayList<>();
			ArrayList<CodeInfo> storedCodes = DataManager.getInstance().getCodeInfoArrayList();
			for(CodeInfo code : storedCodes) {
				if(code.remoteName != null && !remoteNames.contains(code.remoteName))
					remoteNames.add(code.remoteName);
			}
			ArrayAdapter<String> remoteNameAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, remoteNames);

			MaterialDialog.Builder mBuilder = new MaterialDialog.Builder(this);
			View view = getLayoutInflater().inflate(R.layout.dialog_edit_code_name, null);
			final EditText edtCodeName = (EditText) view.findViewById(R.id.edt_code_name);
			final AutoCompleteTextView acRemoteName = (AutoCompleteTextView) view.findViewById(R.id.ac_edit_remote_name);
			acRemoteName.setAdapter(remoteNameAdapter);
			mBuilder.customView(view, false);
			mBuilder.title(R.string.edit_code);
			mBuilder.positiveText(R.string.ok);
			mBuilder.negativeText(R.string.cancel);
			mBuilder.onNegative(new MaterialDialog.SingleButtonCallback() {
				@Override
				public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
					dialog.dismiss();
				}
			});
			// An empty code name shows an error toast and saves nothing. Otherwise a new code is
			// built from the name, the learned string and the selected device's MAC, and is given
			// the typed remote name, which may be empty. It is then stored with
			// addOrUpdateCodeInfo and selected.
			mBuilder.onPositive(new MaterialDialog.SingleButtonCallback() {
				@Override
				public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
					String codeName = edtCodeName.getText().toString();
					String remoteName = acRemoteName.getText().toString();
					if(codeName.equals("")) {
						ToastUtil.showErrorMessageWithSuperToast(EditActivity.this, "Please enter a name", "EditActivity");
					}
					else {
						CodeInfo mCodeInfo = new CodeInfo(codeName, studiedCode, selectedDevice.mac);
						mCodeInfo.remoteName = remoteName;
						DataManager.getInstance().addOrUpdateCodeInfo(mCodeInfo);
						selectCode(mCodeInfo);
						dialog.dismiss();
					}
				}
			});
			mBuilder.build().show();
		}
	}
		
	/**
	 * Updates views for expiration, or full version installed.
	 * Inspects settings for trial expiration, subscription, or
	 * installation of full version.
	 * 
	 * @return true if trial expiration has passed, false otherwise 
	 */
	protected boolean updateExpiryUI(final Context context) {
	    // Returns false without checking anything when the activity is already destroyed. The
	    // remaining-time label shows unless a full version or a subscription is present, while the
	    // expired dialog follows isTrialExpired alone.
	    boolean returnVal = false;
	    if (!checkActivityDestroyed()) {
	    	boolean hasSubscription = SettingsManager.getInstance(this).getSubscriptionStatus(); 
		    boolean hasFullVersion = SettingsManager.getInstance(this).checkIsFullVersionInstalled();
		    returnVal = SettingsManager.getInstance(context).isTrialExpired();
		    
		    boolean showTrialExpiryUI = !hasFullVersion && !hasSubscription;
	        if (showTrialExpiryUI) {					
	            String expiryText = SettingsManager.getInstance(this).getExpiryRemainingString();
				lblVersion.setText(expiryText);
				lblVersion.setVisibility(View.VISIBLE);
			}
	        else {
				lblVersion.setVisibility(View.GONE);
	        }

		    if (returnVal) {
				showDialogMessage(getString(R.string.thanks_trial_expired));
		    }
	    }
	    return returnVal;
	}
}
