/*
 * Checks the help list and the voice-command settings screen under Robolectric. The first test
 * clicks each help row, matches the recorded intent to the expected screen and builds that screen
 * from it, so its startup runs as well. The second fakes the user switching on the app's
 * accessibility service by writing the secure setting directly, then pauses and resumes the screen
 * as if it were returning from system settings.
 */
package us.renlavex.tasker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import us.renlavex.tasker.R;
import us.renlavex.tasker.managers.SettingsManager;

@RunWith(RobolectricTestRunner.class)
public class HelpAndVoiceTest {


    // Each help row opens its screen.
    @Test
    public void helpRowsOpenTheirScreens() {
        HelpListActivity activity = Robolectric.buildActivity(HelpListActivity.class).setup().get();
        // Rows and screens are matched by index, so both arrays must keep the same length and
        // order.
        int[] rows = {R.id.grpImportEControl, R.id.grpLearnMore3GBridge, R.id.grpFAQs};
        Class<?>[] screens = {ImportInstructionActivity.class, BrideModeHelpActivity.class, FAQActivity.class};
        for (int i = 0; i < rows.length; i++) {
            activity.findViewById(rows[i]).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // asSubclass turns the Class<?> into an Activity class that buildActivity accepts;
            // setup runs the screen's startup with the recorded intent.
            Robolectric.buildActivity(screens[i].asSubclass(android.app.Activity.class), started).setup();
        }
    }

    // The screen opens the accessibility settings and mirrors the service state on return.
    @Test
    public void voiceCommandFollowsTheAccessibilityService() {
        ActivityController<GoogleNowVoiceCommandSettingsActivity> controller = Robolectric.buildActivity(GoogleNowVoiceCommandSettingsActivity.class).setup();
        GoogleNowVoiceCommandSettingsActivity activity = controller.get();
        CheckBox enabled = activity.findViewById(R.id.chkToastEnableVoiceCommand);
        // Unchecked at first, since no accessibility service is listed yet.
        assertFalse(enabled.isChecked());

        activity.findViewById(R.id.btn_turn_accessibility_on).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // Lists two services split by a colon with this app's service second, so the screen has to
        // find it inside the list, not match the whole value.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "other.app/.Service:" + activity.getPackageName() + "/us.renlavex.tasker.service.MyAccessibilityService");
        // The resume is what makes the screen reread the setting; without it the box would not
        // change.
        controller.pause().resume();
        assertTrue(enabled.isChecked());
        // The state is stored in SettingsManager, not only shown in the checkbox.
        assertTrue(SettingsManager.getInstance(activity).isGoogleNowCommandEnabled());
    }
}
