/*
 * Resolves a shortcut launch and hands it off, finishing the activity in every branch. It reads a
 * positive shortcut ID from the launching intent, then looks for a Widget through DataManager. A
 * usable macro UUID is sent to MacroService, and otherwise a Tasker task UUID is run directly. If
 * there is no Widget and only SettingsManager knows the ID, or the Widget has neither UUID,
 * ShortcutService is started with the ID. Missing or invalid data shows an error toast instead.
 */
package us.renlavex.tasker.activities;

import android.content.Intent;
import android.os.Bundle;

import com.orhanobut.logger.Logger;

import us.renlavex.tasker.R;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.managers.SettingsManager;
import us.renlavex.tasker.models.Widget;
import us.renlavex.tasker.service.MacroService;
import us.renlavex.tasker.service.ShortcutService;

public class TransparentShortcutActivity extends BaseActivity {

    // =============================================================================================
    // Activity Lifecycle
    // =============================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_transparent_shortcut);

        // Getting shortcut data
        Intent intent = getIntent();
        if (intent == null) {
            // Invalid shortcut data
            Logger.e("Shortcut is missing intent");
            showToastErrorMessage("Shortcut is missing data");
            finish();
        }
        else if (!intent.hasExtra("us.renlavex.tasker.extra.LONG_SHORTCUT_ID")) {
            Logger.e("Shortcut intent is missing Shortcut ID");
            showToastErrorMessage("Shortcut data is missing Shortcut ID");
            finish();
        }
        else {
            // The -1 default, returned if the extra is not a long, is rejected by the <= 0 check
            // along with any zero or negative ID.
            long shortcutId = getIntent().getLongExtra("us.renlavex.tasker.extra.LONG_SHORTCUT_ID", -1);
            if (shortcutId <= 0) {
                Logger.e("Shortcut intent contains invalid shortcut ID (<= 0)");
                showToastErrorMessage("Shortcut data contains invalid Shortcut ID");
                finish();
            }
            else {
                // Valid shortcut ID
                Logger.d("Shortcut " + shortcutId + " activated.");

                boolean hasData = false;

                // Trying the DataManager for data
                Widget dataModel = DataManager.getInstance().getShortcutByShortcutID(shortcutId);
                if (dataModel != null) {
                    hasData = true;
                }

                // SettingsManager is asked only when DataManager has no Widget; a settings hit
                // alone leaves dataModel null and leads to the ShortcutService branch.
                if (!hasData) {
                    // Trying the SettingsManager for data
                    hasData = SettingsManager.getInstance(this).hasShortcutSetting(shortcutId);
                }

                // Because !hasData already implies dataModel is null, this branch runs only when
                // neither manager knows the ID.
                if (!hasData && dataModel == null) {
                    // No shortcut data found
                    showToastErrorMessage(getString(R.string.invalid_shortcut_data));
                    finish();
                }
                else if (dataModel != null && dataModel.macroUUID != null && dataModel.macroUUID.trim().length() > 5) {
                    // Config Mode: Macro
                    Logger.d("Macro mode: " + dataModel.macroUUID);

                    // Macro mode needs a trimmed macroUUID longer than 5 characters, so a
                    // 4-character value falls through to the Tasker or service branch; macro mode
                    // wins when both UUIDs are set.
                    Intent macroIntent = new Intent(this, MacroService.class);
                    macroIntent.putExtra("MacroServiceUUID", dataModel.macroUUID);
                    macroIntent.putExtra("MacroServiceExecutedBy", this.getClass().getSimpleName());
                    startService(macroIntent);
                    finish();
                }
                else if (dataModel != null && dataModel.taskerTaskUUID != null && dataModel.taskerTaskUUID.trim().length() > 0) {
                    // Config Mode: Tasker Task
                    Logger.d("Tasker task mode: " + dataModel.taskerTaskUUID);

                    // Reached only when the macro check failed; any non-blank Tasker task UUID is
                    // run directly, with no service involved.
                    executeTaskerTask(dataModel.taskerTaskUUID, null);
                    finish();
                }
                else {
                    // Start Service for config
                    Logger.d("Starting service for shortcut ID " + shortcutId);
                    // Reached when the Widget has neither usable UUID or when only SettingsManager
                    // holds the shortcut; the service gets the ID under the same extra key.
                    Intent serviceIntent = new Intent(this, ShortcutService.class);
                    serviceIntent.putExtra("us.renlavex.tasker.extra.LONG_SHORTCUT_ID", shortcutId);
                    startService(serviceIntent);

                    finish();
                }
            }
        }
    }


}
