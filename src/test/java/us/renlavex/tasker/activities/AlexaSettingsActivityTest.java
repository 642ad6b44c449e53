/*
 * Enabling the Alexa bridge must start AlexaService and turn on keep-alive. A step result recorded
 * in the settings must then show in the wizard as done, while a step never recorded shows as not
 * yet.
 */
package us.renlavex.tasker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import us.renlavex.tasker.R;
import us.renlavex.tasker.managers.SettingsManager;
import us.renlavex.tasker.upnp.AlexaService;

@RunWith(RobolectricTestRunner.class)
public class AlexaSettingsActivityTest {


    // Enabling the bridge starts the Echo service; the wizard shows the discovery steps
    // the server recorded.
    @Test
    public void enablingStartsTheEchoServiceAndTheWizardShowsTheSteps() {
        AlexaSettingsActivity activity = Robolectric.buildActivity(AlexaSettingsActivity.class).setup().get();
        // The network IP is set to loopback before enabling, so the bridge has an address on this
        // machine.
        SettingsManager.getInstance(activity).setDefaultNetworkIP("127.0.0.1");
        activity.findViewById(R.id.mGrpEnableAlexa).performClick();
        // Robolectric records started services without running them, so this checks only which
        // service was asked for.
        assertEquals(AlexaService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertTrue(SettingsManager.getInstance(activity).isKeepAliveAlexaEnabled());

        // Only step 5b is recorded as passed. Step 5c is never recorded, so it must show the
        // not-yet text.
        SettingsManager.getInstance(activity).setAlexaStepResult("5b", true);
        activity.findViewById(R.id.grpAlexaWizard).performClick();
        Intent wizard = shadowOf(activity).getNextStartedActivity();
        WizardActivity wizardActivity = Robolectric.buildActivity(WizardActivity.class, wizard).setup().get();
        assertEquals(activity.getString(R.string.wizard_step_5b, activity.getString(R.string.wizard_step_done)),
                ((TextView) wizardActivity.findViewById(R.id.lblStep5b)).getText().toString());
        assertEquals(activity.getString(R.string.wizard_step_5c, activity.getString(R.string.wizard_step_not_yet)),
                ((TextView) wizardActivity.findViewById(R.id.lblStep5c)).getText().toString());
    }
}
