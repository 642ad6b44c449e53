/*
 * onCreate loads the device named by the "alexaDeviceUUID" extra, or starts a new one. Tapping a
 * row either prompts for the name or opens a command-type choice that launches a picker for
 * result. onActivityResult writes the picked action into the ON or OFF side recorded in
 * mEditingOn. Save validates the model, stores it in DataManager and restarts AlexaService if it
 * is running.
 */
package us.renlavex.tasker.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;

import us.renlavex.tasker.R;
import us.renlavex.tasker.dialog.DialogSelectCommandType;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.models.AlexaDevice;
import us.renlavex.tasker.models.MacroCommand;
import us.renlavex.tasker.upnp.AlexaService;
import us.renlavex.tasker.utils.AppUtils;

/**
 * Edits one Alexa device: the name the Echo hears and one action (device+code, macro or Tasker
 * task) for ON and for OFF.
 */
public class AlexaDeviceActivity extends AbstractPluginActivity {

    /**
     * These codes tell the three picker screens apart in onActivityResult; they only need to
     * differ from each other.
     */
    private static final int REQUEST_CODE_DEVICE_CODE = 8311;
    private static final int REQUEST_CODE_MACRO = 8312;
    private static final int REQUEST_CODE_TASKER_TASK = 8313;

    private AlexaDevice mAlexaDevice;
    /**
     * Records which side the pending picker result belongs to. It is set in selectCommand before
     * any picker opens and read when the result comes back.
     */
    private boolean mEditingOn;
    private TextView txtName, txtOnAction, txtOffAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alexa_device);

        // When the lookup yields null, a new unsaved device is edited instead, so the same screen
        // serves both adding and editing.
        mAlexaDevice = DataManager.getInstance().getAlexaDeviceByUUID(getIntent().getStringExtra("alexaDeviceUUID"));
        if (mAlexaDevice == null) {
            mAlexaDevice = new AlexaDevice();
        }

        txtName = (TextView) findViewById(R.id.txtAlexaDeviceNameValue);
        txtOnAction = (TextView) findViewById(R.id.txtOnActionValue);
        txtOffAction = (TextView) findViewById(R.id.txtOffActionValue);

        findViewById(R.id.grpAlexaDeviceNameRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptName();
            }
        });
        findViewById(R.id.grpOnActionRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCommand(true);
            }
        });
        findViewById(R.id.grpOffActionRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCommand(false);
            }
        });
        updateUI();
    }

    /**
     * Called after every change so the rows mirror the model; a side without a command shows the
     * no-action text.
     */
    private void updateUI() {
        txtName.setText(mAlexaDevice.name);
        txtOnAction.setText(mAlexaDevice.hasOnCommand() ? mAlexaDevice.onDescriptionString(this) : getString(R.string.txt_alexa_device_no_action));
        txtOffAction.setText(mAlexaDevice.hasOffCommand() ? mAlexaDevice.offDescriptionString(this) : getString(R.string.txt_alexa_device_no_action));
    }

    private void promptName() {
        new MaterialDialog.Builder(this)
                .title(R.string.txt_alexa_device_name)
                .content(R.string.txt_alexa_device_name_details)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input(getString(R.string.txt_alexa_device_name_hint), mAlexaDevice.name, false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        mAlexaDevice.name = input.toString().trim();
                        updateUI();
                    }
                })
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .show();
    }

    private void selectCommand(boolean on) {
        mEditingOn = on;
        // The HTTP request option does nothing here, so only the three pickers can return a
        // result.
        new DialogSelectCommandType(this) {
            @Override
            public void onMacroClick() {
                startActivityForResult(new Intent(AlexaDeviceActivity.this, SelectMacroActivity.class), REQUEST_CODE_MACRO);
            }

            @Override
            public void onTaskerTaskClick() {
                startActivityForResult(new Intent(AlexaDeviceActivity.this, SelectTaskerTaskActivity.class), REQUEST_CODE_TASKER_TASK);
            }

            @Override
            public void onHttpRequestClick() {
            }

            @Override
            public void onDeviceControlClick() {
                startActivityForResult(new Intent(AlexaDeviceActivity.this, SelectMacroCommandActivity.class), REQUEST_CODE_DEVICE_CODE);
            }
        }.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker leaves the current action untouched.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        MacroCommand command = null;
        String macroUUID = null;
        String taskerTaskUUID = null;
        if (requestCode == REQUEST_CODE_DEVICE_CODE) {
            // The device picker returns the command as JSON. A missing extra makes fromJson return
            // null, and the model is left as it was.
            command = new Gson().fromJson(data.getStringExtra(SelectMacroCommandActivity.BUNDLE_EXTRA_STRING_MACRO_COMMAND), MacroCommand.class);
            if (command == null) return;
        } else if (requestCode == REQUEST_CODE_MACRO) {
            macroUUID = data.getStringExtra(SelectMacroActivity.BUNDLE_EXTRA_STRING_MACRO_UUID);
        } else if (requestCode == REQUEST_CODE_TASKER_TASK) {
            taskerTaskUUID = data.getStringExtra(SelectTaskerTaskActivity.BUNDLE_EXTRA_STRING_TASKER_TASK_UUID);
        } else {
            return;
        }
        // One kind of action per side: the chosen one is set, the others are cleared.
        if (mEditingOn) {
            // For example, picking a macro for ON after a device code sets onMacroUUID and nulls
            // onDeviceInfo, onCodeInfo and onTaskerTaskUUID.
            mAlexaDevice.onDeviceInfo = (command != null) ? command.deviceInfo : null;
            mAlexaDevice.onCodeInfo = (command != null) ? command.codeInfo : null;
            mAlexaDevice.onMacroUUID = macroUUID;
            mAlexaDevice.onTaskerTaskUUID = taskerTaskUUID;
        } else {
            mAlexaDevice.offDeviceInfo = (command != null) ? command.deviceInfo : null;
            mAlexaDevice.offCodeInfo = (command != null) ? command.codeInfo : null;
            mAlexaDevice.offMacroUUID = macroUUID;
            mAlexaDevice.offTaskerTaskUUID = taskerTaskUUID;
        }
        updateUI();
    }

    @Override
    protected void onMenuItemSaveClicked() {
        // Only the ON action is required; OFF may stay empty. A name made only of spaces fails the
        // check.
        if (mAlexaDevice.name == null || mAlexaDevice.name.trim().length() <= 0) {
            showToastErrorMessage(getString(R.string.validation_please_enter_name));
        } else if (!mAlexaDevice.hasOnCommand()) {
            showToastErrorMessage(getString(R.string.validation_alexa_device_on_action));
        } else {
            // The summary is built first, then the device is stored, and only then is the service
            // restarted, so the restart happens after the store.
            mAlexaDevice.generateSummaryStringAndSave(this);
            DataManager.getInstance().addOrUpdateAlexaDevice(mAlexaDevice);
            restartAlexaService();
            finish();
        }
    }

    @Override
    protected void onItemDeleteClicked() {
        DataManager.getInstance().removeAlexaDevice(mAlexaDevice);
        finish();
    }

    private void restartAlexaService() {
        // Only a running service is restarted; a stopped one stays stopped.
        if (AppUtils.isServiceRunning(this, AlexaService.class)) {
            stopService(new Intent(this, AlexaService.class));
            startService(new Intent(this, AlexaService.class));
        }
    }
}
