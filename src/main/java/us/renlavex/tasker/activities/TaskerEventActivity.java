/*
 * Tasker plugin edit screen for an event: on save it packs the selected device and code into the
 * plugin bundle and blurb extras, adds extra variables and returns RESULT_OK; a canceled edit just
 * finishes.
 */
package us.renlavex.tasker.activities;

import android.content.Intent;
import android.os.Bundle;

import us.renlavex.tasker.R;
import us.renlavex.tasker.plugin.PluginBundleManager;
import us.renlavex.tasker.service.TaskerEventBackgroundService;

public class TaskerEventActivity extends EditActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onMenuItemSaveClicked() {
        if (isCanceled()){
            // No result is set on this path, so the caller receives the default RESULT_CANCELED.
            super.finish();
        }else{
            Intent resultIntent = new Intent();

            // The false flag is passed to generateBundle as is; the same device and code also
            // produce the blurb below.
            final Bundle resultBundle = PluginBundleManager.generateBundle(getApplicationContext(), selectedDevice, selectedCodeInfo, false);
            resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", resultBundle);

            String shortDescription = PluginBundleManager.generateShortDescription(getApplicationContext(), selectedDevice, selectedCodeInfo);
            // The blurb is the generated description, then a blank line, then the first-time
            // timeout instruction.
            shortDescription = shortDescription + "\n\n" + getString(R.string.tasker_timeout_first_time_instruction);
            resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", shortDescription);

            provideExtraVariables(resultIntent);

            setResult(RESULT_OK, resultIntent);
            // The service asks Tasker to query the event after each probe cycle
            startService(new Intent(this, TaskerEventBackgroundService.class));
            finish();
        }
    }
}
