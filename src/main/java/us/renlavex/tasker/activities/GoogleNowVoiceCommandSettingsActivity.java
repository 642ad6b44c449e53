/*
 * Shows whether the app's accessibility service is switched on and drives the voice command
 * settings screen from that state. Both onCreate and onResume query the system's list of enabled
 * accessibility services, repaint the status banner, store the result as the voice command flag
 * through SettingsManager, and then let checkCBX read the stored flags back into the checkboxes.
 * Tapping the voice command row opens a confirmation dialog. The dialog's positive button and the
 * banner's button both send the user to the system accessibility settings. The service is switched
 * there, and the new state is picked up on the next resume.
 */
package us.renlavex.tasker.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import us.renlavex.tasker.R;
import us.renlavex.tasker.managers.SettingsManager;
import us.renlavex.tasker.service.MyAccessibilityService;

public class GoogleNowVoiceCommandSettingsActivity extends BaseActivity {

    /**
     * Mirrors the stored voice command flag, which changeStatus derives from the accessibility
     * state rather than from a user choice.
     */
    private CheckBox mChkToastEnableVoiceCommand;

    private CheckBox mChkToastAutoStart;



    private Button mBtnOpenAccessibility;
    private View Seperator;

    private View mGrpGoogleNowCommand;

    private View mGrpAutostart;

    private View mGrpStatus;

    private TextView mTVStatus;

    boolean isAutostart;
    boolean isCommandEnable;


    /**
     * Cached result of the last accessibility check. The row click handler uses it to choose
     * between the turn-on and turn-off dialogs, so onCreate and onResume both refresh it before
     * the user can interact.
     */
    private boolean isAccessibilityOn = false;

    @Override
    protected void onResume() {
        super.onResume();
        // Re-checked on every resume because the user may have toggled the service in system
        // settings while away from this screen.
        isAccessibilityOn = isAccessibilityServiceEnabled(this,MyAccessibilityService.class);
        changeStatus(isAccessibilityOn);
        // Must come after changeStatus, which writes the voice command flag that checkCBX then
        // reads back into the checkbox.
        checkCBX();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_command_settings);


        initUI();
        initEvent();
        isAccessibilityOn = isAccessibilityServiceEnabled(this,MyAccessibilityService.class);
        changeStatus(isAccessibilityOn);
        checkCBX();

    }

    public void initUI(){

        mGrpGoogleNowCommand = findViewById(R.id.mGrpEnableVoiceCommand);
        mGrpAutostart = findViewById(R.id.mGrpEnableAutoStart);
        mGrpStatus = findViewById(R.id.grpStatus);

        //Options
        mChkToastEnableVoiceCommand = (CheckBox) findViewById(R.id.chkToastEnableVoiceCommand);
        mChkToastAutoStart = (CheckBox) findViewById(R.id.chkToastAutoStart);


        mTVStatus = (TextView) findViewById(R.id.tv_accessibility_status);

        //Button
        mBtnOpenAccessibility = (Button) findViewById(R.id.btn_turn_accessibility_on);
        Seperator = findViewById(R.id.seperator_line);

    }

    public void initEvent(){
        mBtnOpenAccessibility.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAccessibilitySetting();
            }
        });

        mGrpGoogleNowCommand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isCommandEnable = SettingsManager.getInstance(GoogleNowVoiceCommandSettingsActivity.this).isGoogleNowCommandEnabled();
                // The two checks cover both values of the flag, so exactly one dialog opens:
                // turn-on when the service is off, turn-off when it is on.
                if(isAccessibilityOn == false){
                    openAccessibilityOnPromtDialog();
                }
                if(isAccessibilityOn == true){
                    openAccessibilityOFFPromtDialog();
                }
            }
        });
    }

    /**
     * Besides repainting the banner and showing or hiding the button and separator, this persists
     * the accessibility state as the voice command enabled flag.
     */
    public void changeStatus(boolean isAccessibilityON){
        if (isAccessibilityON){
            mGrpStatus.setBackgroundColor(getResources().getColor(R.color.green));
            mTVStatus.setText(getString(R.string.google_now_settings_accessibility_on));
            mBtnOpenAccessibility.setVisibility(View.GONE);
            Seperator.setVisibility(View.GONE);
            SettingsManager.getInstance(GoogleNowVoiceCommandSettingsActivity.this).setGoogleNowCommandEnable(true);
        }else{
            mGrpStatus.setBackgroundColor(getResources().getColor(R.color.red));
            mTVStatus.setText(getString(R.string.google_now_settings_accessibility_off));
            mBtnOpenAccessibility.setVisibility(View.VISIBLE);
            Seperator.setVisibility(View.VISIBLE);
            SettingsManager.getInstance(GoogleNowVoiceCommandSettingsActivity.this).setGoogleNowCommandEnable(false);
        }
    }

    /**
     * Parses the colon-separated ENABLED_ACCESSIBILITY_SERVICES secure setting, where each entry
     * is a flattened package/class component name. For a setting of "com.a/.X:com.b/.Y" the
     * splitter yields "com.a/.X" and then "com.b/.Y". Each entry is unflattened and compared with
     * the component built from the given context and class, and the first match returns true.
     */
    public static boolean isAccessibilityServiceEnabled(Context context, Class<?> accessibilityService) {
        ComponentName expectedComponentName = new ComponentName(context, accessibilityService);

        String enabledServicesSetting = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // A missing setting is treated as no service enabled.
        if (enabledServicesSetting == null)
            return false;

        TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');
        colonSplitter.setString(enabledServicesSetting);

        while (colonSplitter.hasNext()) {
            String componentNameString = colonSplitter.next();
            ComponentName enabledService = ComponentName.unflattenFromString(componentNameString);

            // Entries that fail to parse come back null and are skipped instead of ending the
            // loop.
            if (enabledService != null && enabledService.equals(expectedComponentName))
                return true;
        }

        return false;
    }

    public void checkCBX(){
        isCommandEnable = SettingsManager.getInstance(this).isGoogleNowCommandEnabled();
        isAutostart = SettingsManager.getInstance(this).isGoogleNowAutoStart();

        mChkToastEnableVoiceCommand.setChecked(isCommandEnable);
        mChkToastAutoStart.setChecked(isAutostart);
    }

    /**
     * When the user comes back from system settings, onResume re-reads the service state.
     */
    public void openAccessibilitySetting(){
        Intent intent = new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
        startActivityForResult(intent, 0);
    }

    /**
     * The positive button opens system accessibility settings and then dismisses. The negative
     * button only dismisses and leaves every setting unchanged.
     */
    public void openAccessibilityOnPromtDialog(){
        new MaterialDialog.Builder(this)
                .title("Open Accessibility Settings")
                .content("Our app need Accessibility Service to be able to work with Google Now. Please turn on Accessibility Service for RMPlugin!!!!")
                .positiveText("Turn on")
                .negativeText(R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        openAccessibilitySetting();
                        dialog.dismiss();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * The service is turned off in system settings, so this dialog's positive button opens the
     * same screen as the turn-on dialog.
     */
    public void openAccessibilityOFFPromtDialog(){
        new MaterialDialog.Builder(this)
                .title("Open Accessibility Settings")
                .content("To disable this function please turn off Accessibility Service for RMPlugin!!!")
                .positiveText("Turn off")
                .negativeText(R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        openAccessibilitySetting();
                        dialog.dismiss();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
