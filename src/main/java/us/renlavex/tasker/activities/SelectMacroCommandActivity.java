/*
 * Edits one macro command: extractDataFromIntent restores a command from JSON in the incoming
 * intent into the selected code and device, and saving returns the edited command as JSON under
 * the same extra key.
 */
package us.renlavex.tasker.activities;

import android.content.Intent;

import us.renlavex.tasker.models.MacroCommand;

public class SelectMacroCommandActivity extends EditActivity {
    public static final String BUNDLE_EXTRA_STRING_MACRO_COMMAND = "BUNDLE_EXTRA_STRING_MACRO_COMMAND";

    /**
     * Null until the intent supplies parseable JSON or a save creates one; when reused, its
     * taskerTask and any other fields pass through the save unchanged.
     */
    protected MacroCommand mMacroCommand;

    @Override
    protected void extractDataFromIntent(Intent intent){
        if (intent.hasExtra(BUNDLE_EXTRA_STRING_MACRO_COMMAND)){
            String jsonString = intent.getStringExtra(BUNDLE_EXTRA_STRING_MACRO_COMMAND);
            if (jsonString != null && jsonString.length() > 0){
                try {
                    // A malformed string is caught and printed, leaving the selections as they
                    // were; an empty string never reaches the parser.
                    mMacroCommand = mGson.fromJson(jsonString, MacroCommand.class);
                    selectedCodeInfo = mMacroCommand.codeInfo;
                    selectedDevice = mMacroCommand.deviceInfo;
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onMenuItemSaveClicked() {
        // A canceled edit returns RESULT_CANCELED with an empty intent; otherwise nothing is
        // returned until validateSelectedCode accepts the code.
        if (isCanceled()){
            Intent returnIntent = new Intent();
            setResult(RESULT_CANCELED, returnIntent);
            finish();
        }else{
            boolean isValid = validateSelectedCode(selectedCodeInfo);
            if (isValid) {
                // Save and continue
                selectedCodeInfo.repeat = getNumberOfRepeatsFromUI();

                // create what to save
                if (mMacroCommand == null){
                    mMacroCommand = new MacroCommand();
                }
                mMacroCommand.deviceInfo = selectedDevice;
                mMacroCommand.codeInfo = selectedCodeInfo;

                // Return the macro command as JSON

                Intent resultIntent = new Intent();
                resultIntent.putExtra(BUNDLE_EXTRA_STRING_MACRO_COMMAND, mGson.toJson(mMacroCommand));

                setResult(RESULT_OK, resultIntent);
                finish();
            }
        }
    }
}
