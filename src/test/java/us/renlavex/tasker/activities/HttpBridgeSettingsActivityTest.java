/*
 * Drives the HTTP bridge settings screen through its port and credentials dialogs and checks the
 * outcome in SettingsManager and in the service start Robolectric records. The network IP is
 * stored before any click. The port dialog is submitted twice, first with 0 and then with a valid
 * port, so the test sees both the refusal and the save.
 */
package us.renlavex.tasker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import us.renlavex.tasker.R;
import us.renlavex.tasker.managers.SettingsManager;
import us.renlavex.tasker.service.WebServerService;

/** The HTTP bridge screen starts the bridge on the port picked in its dialog and turns on authentication. */
@RunWith(RobolectricTestRunner.class)
public class HttpBridgeSettingsActivityTest {


    @Test
    public void portDialogStartsTheBridgeAndCredentialsTurnOnAuthentication() {
        HttpBridgeSettingsActivity activity = Robolectric.buildActivity(HttpBridgeSettingsActivity.class).setup().get();
        SettingsManager settings = SettingsManager.getInstance(activity);
        // A loopback address is stored before the bridge is enabled, so the settings hold a
        // network IP when the port is accepted.
        settings.setDefaultNetworkIP("127.0.0.1");

        activity.findViewById(R.id.mGrpEnableWebServer).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText port = dialog.findViewById(R.id.edtPortNumber);
        // 9876 is what the dialog offers before the user types anything.
        assertEquals("9876", port.getText().toString());
        port.setText("0");
        dialog.findViewById(R.id.btnOk).performClick();
        // Port 0 is refused: the dialog stays open and the next submit reuses it.
        assertTrue(dialog.isShowing());
        port.setText("9877");
        dialog.findViewById(R.id.btnOk).performClick();
        // The accepted port is stored, keep-alive is turned on and WebServerService is started,
        // all from the one click.
        assertEquals(9877, settings.getWebServerPort());
        assertTrue(settings.isKeepAliveEnabled());
        assertEquals(new ComponentName(activity, WebServerService.class), shadowOf(activity).getNextStartedService().getComponent());

        activity.findViewById(R.id.mGrpEnableAuthentication).performClick();
        // The credentials dialog is a new dialog, so the latest one is fetched again.
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtUsername)).setText("admin");
        ((EditText) dialog.findViewById(R.id.edtPassword)).setText("secret");
        dialog.findViewById(R.id.btnOk).performClick();
        // One OK click both stores the credentials and turns authentication on.
        assertTrue(settings.isEnableHttpBridgeAuthenticationEnabled());
        assertEquals("admin", settings.getUsername());
        assertEquals("secret", settings.getPassword());
    }
}
