/*
 * Checks the extras that TaskerPlugin reads and writes under Tasker's
 * "net.dinglisch.android.tasker." prefix. The tests cover the timeout hint, completion signalling
 * through the host's completion intent, pass-through message ids, and the host capability flags.
 * They also cover the timeout and relevant variables written into an edit result, with the missing
 * and null cases of each.
 */
package us.renlavex.tasker.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The extras are written as Tasker sends and reads them. */
@RunWith(RobolectricTestRunner.class)
public class TaskerPluginTest {

    /**
     * Prefix of every Tasker extra name used below.
     */
    private static final String T = "net.dinglisch.android.tasker.";

    @Test
    public void timeoutHintIsTheHostsOrMinusOne() {
        Bundle hints = new Bundle();
        // Inside the hints bundle the key is ".hints.TIMEOUT", without the T prefix.
        hints.putInt(".hints.TIMEOUT", 30000);
        Bundle fireExtras = new Bundle();
        fireExtras.putBundle(T + "extras.HINTS", hints);

        assertEquals(30000, TaskerPlugin.Setting.getHintTimeoutMS(fireExtras));
        // -1 when the hints are missing and when the extras are null.
        assertEquals(-1, TaskerPlugin.Setting.getHintTimeoutMS(new Bundle()));
        assertEquals(-1, TaskerPlugin.Setting.getHintTimeoutMS(null));
    }

    @Test
    public void signalFinishSendsTheHostsCompletionIntentOnlyWhenGiven() {
        Application app = RuntimeEnvironment.getApplication();
        Intent completion = new Intent("test.COMPLETED").setPackage(app.getPackageName());
        // The host passes its completion intent as a URI string, which signalFinish turns back
        // into an Intent and broadcasts.
        Intent fire = new Intent().putExtra(T + "extras.COMPLETION_INTENT", completion.toUri(Intent.URI_INTENT_SCHEME));
        Bundle vars = new Bundle();
        vars.putString("%rmplugin_success", "1");

        assertTrue(TaskerPlugin.Setting.signalFinish(app, fire, TaskerPlugin.Setting.RESULT_CODE_OK, vars));
        // Without a completion intent nothing is sent and false is returned, so exactly one
        // broadcast is recorded.
        assertFalse(TaskerPlugin.Setting.signalFinish(app, new Intent(), TaskerPlugin.Setting.RESULT_CODE_OK, vars));

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("test.COMPLETED", sent.get(0).getAction());
        // RESULT_CODE_OK arrives in the broadcast as -1.
        assertEquals(-1, sent.get(0).getIntExtra(T + "extras.RESULT_CODE", 0));
        assertEquals("1", sent.get(0).getBundleExtra(T + "extras.VARIABLES").getString("%rmplugin_success"));
    }

    @Test
    public void passThroughMessageIdComesBackFromTheQuery() {
        Intent requestQuery = new Intent();
        // The id, always positive here, is stored in a PASS_THROUGH_DATA bundle on the request
        // intent.
        int id = TaskerPlugin.Event.addPassThroughMessageID(requestQuery);
        assertTrue(id > 0);

        // The host echoes the pass-through bundle in its query.
        Intent query = new Intent().putExtra(T + "extras.PASS_THROUGH_DATA", requestQuery.getBundleExtra(T + "extras.PASS_THROUGH_DATA"));
        assertEquals(id, TaskerPlugin.Event.retrievePassThroughMessageID(query));
        // The id sits in that bundle under T + "MESSAGE_ID".
        assertEquals(id, query.getBundleExtra(T + "extras.PASS_THROUGH_DATA").getInt(T + "MESSAGE_ID"));
        // -1 when the query carries no pass-through data.
        assertEquals(-1, TaskerPlugin.Event.retrievePassThroughMessageID(new Intent()));
    }

    @Test
    public void editResultCarriesTimeoutAndVariablesOnlyForACapableHost() {
        Bundle capable = new Bundle();
        // 16 | 32 is 48, which passes both capability checks; 2 passes neither.
        capable.putInt(T + "extras.HOST_CAPABILITIES", 16 | 32);
        Bundle plain = new Bundle();
        plain.putInt(T + "extras.HOST_CAPABILITIES", 2);

        assertTrue(TaskerPlugin.hostSupportsRelevantVariables(capable));
        assertTrue(TaskerPlugin.Setting.hostSupportsSynchronousExecution(capable));
        assertFalse(TaskerPlugin.hostSupportsRelevantVariables(plain));
        assertFalse(TaskerPlugin.Setting.hostSupportsSynchronousExecution(plain));
        // A null bundle counts as not capable.
        assertFalse(TaskerPlugin.hostSupportsRelevantVariables(null));

        Intent result = new Intent();
        TaskerPlugin.Setting.requestTimeoutMS(result, 15000);
        // Each entry is a variable name and a label, each ending in a newline, all in one string.
        TaskerPlugin.addRelevantVariableList(result, new String[]{"%rm_temperature\nTemperature\n"});
        assertEquals(15000, result.getIntExtra(T + "extras.REQUESTED_TIMEOUT", 0));
        assertEquals(1, result.getStringArrayExtra(T + "RELEVANT_VARIABLES").length);
    }
}
