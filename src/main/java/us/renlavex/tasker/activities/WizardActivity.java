/*
 * Shows the fixed Echo setup steps and fills in whether steps 5b and 5c are done from the flags
 * SettingsManager holds for them.
 */
package us.renlavex.tasker.activities;

import android.os.Bundle;
import android.widget.TextView;

import us.renlavex.tasker.R;
import us.renlavex.tasker.managers.SettingsManager;

/**
 * Static Echo setup steps; the two discovery steps show what AlexaServer recorded.
 */
public class WizardActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alexa_wizard);

        setTitle(getString(R.string.title_activity_alexa_wizard));
    }

    @Override
    protected void onResume() {
        // The flags are read in onResume rather than onCreate, so they are refreshed each time the
        // screen comes back to the front.
        super.onResume();
        SettingsManager settingsManager = SettingsManager.getInstance(this);
        ((TextView) findViewById(R.id.lblStep5b)).setText(getString(R.string.wizard_step_5b,
                getString(settingsManager.getAlexaStepResult("5b") ? R.string.wizard_step_done : R.string.wizard_step_not_yet)));
        ((TextView) findViewById(R.id.lblStep5c)).setText(getString(R.string.wizard_step_5c,
                getString(settingsManager.getAlexaStepResult("5c") ? R.string.wizard_step_done : R.string.wizard_step_not_yet)));
    }
}
