/*
 * Robolectric tests act as the Tasker host toward the plugin: they build its screens from edit
 * intents, send ordered FIRE_SETTING and QUERY_CONDITION broadcasts to its receivers, and read
 * back result intents, completion broadcasts and variable bundles. Every test starts a FakeLan in
 * setUp and caches its address as the discovery address, so searches and sends reach that fake
 * device; tearDown closes it. Work that finishes on other threads is awaited with until, which
 * runs the main looper between polls. installTasker and TaskerProvider make Tasker look installed
 * for the task-list and task-run tests. The public static helpers until, variable, threads and
 * installTasker are meant to be reused by other test classes.
 */
package us.renlavex.tasker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.example.broadlinksdkdemo.BroadlinkAPIFull;
import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceInfo;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Random;
import java.util.function.BooleanSupplier;

import fakedevice.FakeBroadlinkDevice;
import us.renlavex.tasker.R;
import us.renlavex.tasker.managers.CacheManager;
import us.renlavex.tasker.models.hue.DeviceState;
import us.renlavex.tasker.plugin.PluginBundleManager;
import us.renlavex.tasker.plugin.TaskerIntent;
import us.renlavex.tasker.plugin.TaskerPlugin;
import us.renlavex.tasker.receiver.BaseBroadcastReceiver;
import us.renlavex.tasker.receiver.FireReceiver;
import us.renlavex.tasker.receiver.QueryReceiver;
import us.renlavex.tasker.service.TaskerEventBackgroundService;
import us.renlavex.tasker.service.qstileservice.BaseQuickSettingsService;

/** The test plays Tasker: edit, fire and query intents with Tasker's extras. */
@RunWith(RobolectricTestRunner.class)
public class TaskerTest {
    /**
     * Prefix shared by the plugin API actions and extras used below: action.EDIT_SETTING,
     * action.FIRE_SETTING, action.QUERY_CONDITION, action.REQUEST_QUERY, extra.BUNDLE, extra.BLURB
     * and extra.ACTIVITY.
     */
    private static final String L = "com.twofortyfouram.locale.intent.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Fresh for every test; tests change lan.deviceInfo and lan.device.lastCode, and one test
     * closes it before tearDown runs.
     */
    private FakeLan lan;

    @Before
    public void setUp() throws Exception {
        lan = FakeLan.start();
        // Cached before any screen is built, so device discovery in the screens under test is
        // aimed at the fake device.
        CacheManager.saveStringCacheData("BROADLINK_DISCOVERY_ADDRESS", lan.deviceInfo.lanaddr);
    }

    @After
    public void tearDown() {
        lan.close();
    }

    /**
     * Polls up to 600 times, each pass running pending main-looper tasks and then sleeping 20 ms,
     * which is about 12 seconds of sleep in all. Idling the looper is needed because results
     * posted back to the main thread from worker threads would otherwise never run. The condition
     * is checked once more after the loop, so a timeout fails with "timed out" rather than passing
     * silently.
     */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The value that a task run hands Tasker for one of its local variables. */
    public static String variable(Intent run, String name) {
        // The names and values lists are parallel: the index of the name in the names list picks
        // the value. A name that is absent gives index -1, and get then throws.
        return run.getStringArrayListExtra(TaskerIntent.EXTRA_VAR_VALUES_LIST).get(run.getStringArrayListExtra(TaskerIntent.EXTRA_VAR_NAMES_LIST).indexOf(name));
    }

    /** How many live threads carry this name. */
    public static long threads(String name) {
        // Counts by exact name over all live JVM threads; callers compare against a count taken
        // earlier, so same-named threads left over from other tests do not matter.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().equals(name)).count();
    }

    /**
     * A null earlierAction makes a new action; a bundle from generateBundle makes the screen edit
     * that saved action. setup() runs the activity through create, start and resume.
     */
    private EditActivity edit(Bundle earlierAction) {
        Intent intent = new Intent(L + "action.EDIT_SETTING").putExtra(L + "extra.BUNDLE", earlierAction)
                .putExtra(TaskerPlugin.EXTRA_HOST_CAPABILITIES, 16 | 32);
        return Robolectric.buildActivity(EditActivity.class, intent).setup().get();
    }

    private static Bundle savedBundle(Activity activity) {
        // Checking RESULT_OK first makes a screen that cancelled fail here instead of with a null
        // result intent.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getBundleExtra(L + "extra.BUNDLE");
    }

    private static CodeInfo savedCode(Bundle bundle) {
        // The code is kept in the bundle as Gson JSON, so decoding it gives a CodeInfo whose id
        // and code can be compared.
        return new Gson().fromJson(bundle.getString("us.renlavex.tasker.extra.STRING_CODE_INFO"), CodeInfo.class);
    }

    @Test
    public void editActionPicksDeviceAndCode() throws Exception {
        EditActivity activity = edit(null);
        activity.findViewById(R.id.grpSelectDeviceRow).performClick();
        // Tapping the device row makes the screen find the fake device off the main thread; the
        // code list is opened only after a device has been chosen.
        until(() -> activity.selectedDevice != null);
        activity.findViewById(R.id.grpSelectCodeRow).performClick();
        MaterialDialog codes = (MaterialDialog) ShadowDialog.getLatestDialog();
        codes.setSelectedIndex(0);
        codes.getActionButton(DialogAction.POSITIVE).performClick();
        activity.findViewById(R.id.btnDone).performClick();

        Bundle bundle = savedBundle(activity);
        assertEquals(lan.codeInfo.id, savedCode(bundle).id);
        assertEquals(lan.deviceInfo.mac, new Gson().fromJson(bundle.getString("us.renlavex.tasker.extra.STRING_DEVICE_INFO"), DeviceInfo.class).mac);
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(result.getStringExtra(L + "extra.BLURB").startsWith("Send"));
        assertEquals(15000, result.getIntExtra(TaskerPlugin.Setting.EXTRA_REQUESTED_TIMEOUT, 0));
        // The first line of the first relevant-variables entry is the variable name, hence the
        // split on newlines.
        assertEquals("%rmplugin_success", result.getStringArrayExtra(TaskerPlugin.BUNDLE_KEY_RELEVANT_VARIABLES)[0].split("\n")[0]);
    }

    // The earlier action's code is preselected; flipping the toggle of an on/off action is saved.
    @Test
    public void editingAnEarlierActionKeepsCodeAndToggle() throws Exception {
        // A bundle made from lan's device and code stands in for the one Tasker hands back when
        // the action is edited again; the code dialog must then open with index 0 already
        // selected.
        EditActivity activity = edit(PluginBundleManager.generateBundle(app, lan.deviceInfo, lan.codeInfo, false));
        activity.findViewById(R.id.grpSelectCodeRow).performClick();
        assertEquals(0, ((MaterialDialog) ShadowDialog.getLatestDialog()).getSelectedIndex());

        DeviceInfo plug = new DeviceInfo();
        plug.mac = "b4:43:0d:00:00:01";
        // Type 10001 with a CodeInfo built from true gives an on/off action; the toggle starts
        // checked once the screen has loaded it, so one click turns it off.
        plug.typecode = 10001;
        EditActivity toggle = edit(PluginBundleManager.generateBundle(app, plug, new CodeInfo(true), false));
        ToggleButton onOff = toggle.findViewById(R.id.btnSP2Toggle);
        until(onOff::isChecked);
        onOff.performClick();
        toggle.findViewById(R.id.btnDone).performClick();
        // With the toggle unchecked, the saved code is "0".
        assertEquals("0", savedCode(savedBundle(toggle)).code);
    }

    /** Fires the action as Tasker does and returns the variables of its completion. */
    private Bundle fire(Bundle action, int timeout, int expectedResult) throws Exception {
        // Single-element arrays act as mutable holders that the anonymous receivers can write
        // into.
        final Intent[] completion = new Intent[1];
        final int[] pending = new int[1];
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completion[0] = intent;
            }
        }, new IntentFilter("test.FIRE_DONE"));
        Bundle hints = new Bundle();
        hints.putInt(TaskerPlugin.Setting.BUNDLE_KEY_HINT_TIMEOUT_MS, timeout);
        // The receiver is targeted by class, the timeout goes in the hints bundle, and the
        // completion intent is passed as an intent: URI string for the plugin to broadcast when
        // the send ends.
        Intent fire = new Intent(L + "action.FIRE_SETTING").setClass(app, FireReceiver.class).putExtra(L + "extra.BUNDLE", action)
                .putExtra(TaskerPlugin.Setting.EXTRA_HINTS_BUNDLE, hints)
                .putExtra(TaskerPlugin.Setting.EXTRA_COMPLETION_INTENT, new Intent("test.FIRE_DONE").toUri(Intent.URI_INTENT_SCHEME));
        app.sendOrderedBroadcast(fire, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // As the final receiver of the ordered broadcast, this reads the result code
                // FireReceiver set on the broadcast, before the completion arrives.
                pending[0] = getResultCode();
            }
        }, null, 0, null, null);
        until(() -> completion[0] != null);
        // PENDING shows the receiver deferred the outcome; the real result comes only in the
        // completion intent's EXTRA_RESULT_CODE.
        assertEquals(TaskerPlugin.Setting.RESULT_CODE_PENDING, pending[0]);
        assertEquals(expectedResult, completion[0].getIntExtra(TaskerPlugin.Setting.EXTRA_RESULT_CODE, 0));
        return completion[0].getBundleExtra(TaskerPlugin.EXTRA_VARIABLES_BUNDLE);
    }

    @Test
    public void fireSendsTheCodeAndReturnsTheVariables() throws Exception {
        Bundle action = PluginBundleManager.generateBundle(app, lan.deviceInfo, lan.codeInfo, false);
        // The first send to a new device outlasts a 0 ms timeout, and the warning names that timeout
        Bundle vars = fire(action, 0, TaskerPlugin.Setting.RESULT_CODE_FAILED);
        // The error message is also the assertion message, so a mismatch prints the text that came
        // back.
        assertTrue(vars.getString("%errmsg"), vars.getString("%errmsg").contains("timeout is 0.0 seconds"));
        // Even after the reported failure, the code still reaches the fake device.
        lan.awaitCode();

        // Cleared before the second fire, so the second send is told apart from the first.
        lan.device.lastCode = null;
        vars = fire(action, 15000, TaskerPlugin.Setting.RESULT_CODE_OK);
        lan.awaitCode();
        assertEquals("1", vars.getString("%rmplugin_success"));
        assertEquals("15000", vars.getString("%timeout"));
    }

    // RM temperature, A1, MP1 sockets, the S1 sensors and the SP2's power come back as variables.
    @Test
    public void sensorFiresReadTheirDevices() throws Exception {
        // Each row is the type the fake device is started with, then the type saved in the
        // action's DeviceInfo; they may differ, as in the first row, 10026 versus 90026.
        int[][] types = {{10026, 90026}, {10004, 10004}, {0x4EB5, 0xFFB5}, {10018, 10018}, {10001, 90001}};
        // Paired by index with types: the variable to read from the result and the value expected
        // in it.
        String[][] expected = {{"%rm_temperature", "23.5"}, {"%a1humidity", "41.2"}, {"%on_off_status_s3", "true"}, {"%s1door", "0"},
                {"%current_power", "12.34"}};
        for (int i = 0; i < types.length; i++) {
            Random random = new Random();
            // A random MAC under the b4:43:0d prefix gives each loop's device its own identity.
            String mac = String.format("b4:43:0d:%02x:%02x:%02x", random.nextInt(256), random.nextInt(256), random.nextInt(256));
            FakeBroadlinkDevice sensor = FakeBroadlinkDevice.start("127.0.0.1", 0, types[i][0], mac, "Sensor");
            // Both values are set on every device, but only the rows that read them use them: the
            // third row expects %on_off_status_s3 to be "true" and the fifth expects
            // %current_power to be "12.34".
            sensor.socketMask = 4;
            sensor.currentPower = 12.34f;
            DeviceInfo device = new DeviceInfo();
            device.mac = mac;
            device.typecode = types[i][1];
            device.lanaddr = sensor.lanaddr();
            // A null code makes an action that reads the device instead of sending a code.
            Bundle vars = fire(PluginBundleManager.generateBundle(app, device, null, false), 15000, TaskerPlugin.Setting.RESULT_CODE_OK);
            sensor.close();
            // The whole variables bundle is the message, so a wrong or missing variable shows
            // everything that came back.
            assertEquals(vars.toString(), expected[i][1], vars.getString(expected[i][0]));
        }
    }

    // An RM that does not answer its temperature read fails with the handler's message.
    @Test
    public void failedSensorReadReportsItsMessage() throws Exception {
        // With this saved type the action reads the RM's temperature; the first fire succeeds
        // while lan still answers.
        lan.deviceInfo.typecode = 90026;
        Bundle action = PluginBundleManager.generateBundle(app, lan.deviceInfo, null, false);
        fire(action, 15000, TaskerPlugin.Setting.RESULT_CODE_OK);
        lan.close();
        // Once lan is closed the read gets no answer, and the completion must carry the
        // rm_tasker_failed string as %errmsg.
        Bundle vars = fire(action, 15000, TaskerPlugin.Setting.RESULT_CODE_FAILED);
        assertEquals(app.getString(R.string.rm_tasker_failed), vars.getString("%errmsg"));
    }

    // Saving the event starts the service; its query request is answered "satisfied".
    @Test
    public void savedEventIsQueriedAndSatisfied() throws Exception {
        Intent editEvent = new Intent("net.dinglisch.android.tasker.ACTION_EDIT_EVENT");
        TaskerEventActivity activity = Robolectric.buildActivity(TaskerEventActivity.class, editEvent).setup().get();
        // The screen picks the only device on its own; Done is tapped only after that.
        until(() -> activity.selectedDevice != null);
        activity.findViewById(R.id.btnDone).performClick();
        Bundle event = savedBundle(activity);
        // Saving the event is expected to have started TaskerEventBackgroundService; its start
        // intent is reused to run the service below.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TaskerEventBackgroundService.class.getName(), started.getComponent().getClassName());

        final Intent[] request = new Intent[1];
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                request[0] = intent;
            }
        }, new IntentFilter(L + "action.REQUEST_QUERY"));
        // Flags 0 and start id 1; the service is destroyed as soon as its REQUEST_QUERY broadcast
        // has been seen.
        ServiceController<TaskerEventBackgroundService> service = Robolectric.buildService(TaskerEventBackgroundService.class, started).create().startCommand(0, 1);
        until(() -> request[0] != null);
        service.destroy();
        // extra.ACTIVITY must name the event's edit screen.
        assertEquals(TaskerEventActivity.class.getName(), request[0].getStringExtra(L + "extra.ACTIVITY"));

        // The saved event bundle and the request's pass-through bundle are handed to QueryReceiver
        // as Tasker would when it queries.
        Intent query = new Intent(L + "action.QUERY_CONDITION").setClass(app, QueryReceiver.class).putExtra(L + "extra.BUNDLE", event)
                .putExtra(TaskerPlugin.Event.EXTRA_PASS_THROUGH_BUNDLE, request[0].getBundleExtra(TaskerPlugin.Event.EXTRA_PASS_THROUGH_BUNDLE));
        final int[] answer = new int[1];
        BroadcastReceiver answered = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answer[0] = getResultCode();
            }
        };
        app.sendOrderedBroadcast(query, null, answered, null, 0, null, null);
        // The result code starts at 0, so any nonzero value means QueryReceiver answered.
        until(() -> answer[0] != 0);
        assertEquals(16, answer[0]);

        // an MP1 saved with its MAC but no LAN address is answered too
        DeviceInfo mp1 = new DeviceInfo();
        mp1.mac = "b4:43:0d:aa:bb:ce";
        mp1.typecode = 0x4EB5;
        // Reset so the wait below needs a new answer; the same query intent is reused with only
        // its bundle replaced, which keeps the pass-through bundle.
        answer[0] = 0;
        app.sendOrderedBroadcast(query.putExtra(L + "extra.BUNDLE", PluginBundleManager.generateBundle(app, mp1, null, false)), null, answered, null, 0, null, null);
        until(() -> answer[0] != 0);
        assertEquals(16, answer[0]);
    }

    /** Plays Tasker's provider: preferences that allow external access, and one task. */
    public static class TaskerProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Only the "/prefs" path returns the preference columns, both "true"; every other path
            // returns the single task "Lights off" in project "Home". Selection and projection are
            // ignored.
            boolean prefs = uri.getPath().equals("/prefs");
            MatrixCursor cursor = new MatrixCursor(prefs ? new String[]{"enabled", "ext_access"} : new String[]{"name", "project_name"});
            cursor.addRow(prefs ? new Object[]{"true", "true"} : new Object[]{"Lights off", "Home"});
            return cursor;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    /** Installs Tasker as on a phone: its package, its task receiver (action and `id:` data), the grant, its provider. */
    public static void installTasker(Application app) {
        // The package is registered with an ApplicationInfo of the same package name.
        PackageInfo tasker = new PackageInfo();
        tasker.packageName = TaskerIntent.TASKER_PACKAGE;
        tasker.applicationInfo = new ApplicationInfo();
        tasker.applicationInfo.packageName = TaskerIntent.TASKER_PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(tasker);
        ComponentName receiver = new ComponentName(TaskerIntent.TASKER_PACKAGE, "TaskReceiver");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(receiver);
        // The filter matches ACTION_TASK only with an "id" scheme, so task intents need that data
        // to resolve to this receiver.
        IntentFilter taskFilter = new IntentFilter(TaskerIntent.ACTION_TASK);
        taskFilter.addDataScheme("id");
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(receiver, taskFilter);
        // The run-tasks permission is granted to the app under test, and the provider is
        // registered under the Tasker package name as its authority.
        shadowOf(app).grantPermissions(TaskerIntent.PERMISSION_RUN_TASKS);
        Robolectric.setupContentProvider(TaskerProvider.class, TaskerIntent.TASKER_PACKAGE);
    }

    private Intent lastBroadcast(String action) {
        Intent last = null;
        // Scans every broadcast sent so far and keeps the last one with this action; the assertion
        // names the action when none was sent.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) last = intent;
        }
        assertNotNull(action, last);
        return last;
    }

    @Test
    public void taskListComesFromTaskerAndATapRunsTheTask() throws Exception {
        installTasker(app);
        TaskerTaskListActivity activity = Robolectric.buildActivity(TaskerTaskListActivity.class).setup().get();
        // The provider reports ext_access "true", so the instructions for enabling external access
        // stay hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.grpEnableExtAccessInstruction).getVisibility());
        ListView list = activity.findViewById(R.id.listView);
        // The list is filled off the main thread; the wait ends when it shows the provider's one
        // task.
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        // Tapping row 0 must send ACTION_TASK naming that task.
        Intent run = lastBroadcast(TaskerIntent.ACTION_TASK);
        assertEquals("Lights off", run.getStringExtra(TaskerIntent.EXTRA_TASK_NAME));
    }

    // A task run with a light state gets its brightness (Hue, up to 254) as a fraction and a percentage.
    @Test
    public void lightStateBrightnessReachesTheTaskScaled() throws Exception {
        installTasker(app);
        DeviceState state = new DeviceState();
        // 127 out of 254 gives 127 / 254 = 0.5 as the fraction and 50 as the percentage.
        state.bri = 127;
        BaseQuickSettingsService.executeTaskerTask(null, "Lights off", state);
        Intent fromTile = lastBroadcast(TaskerIntent.ACTION_TASK);
        // An anonymous subclass with an instance initializer calls executeTaskerTask from within a
        // subclass; it must return true and send a second task run.
        new BaseBroadcastReceiver() {{ assertTrue(executeTaskerTask("Lights off", state)); }};
        // Both runs, from the tile and from the receiver, must carry the same scaled values.
        for (Intent run : new Intent[]{fromTile, lastBroadcast(TaskerIntent.ACTION_TASK)}) {
            assertEquals("0.5", variable(run, "%bri_normalized"));
            assertEquals("50", variable(run, "%bri_percent"));
        }
    }

    // Discover controls the MP1 it finds and reads the S1C's sensors; Test1 runs a Tasker task; Test2 asks Tasker to query the event.
    @Test
    public void testScreenDiscoversRunsATaskAndRequestsAQuery() throws Exception {
        installTasker(app);
        FakeBroadlinkDevice mp1 = FakeBroadlinkDevice.start("127.0.0.1", 0, 0x4EB5, "b4:43:0d:aa:bb:cc", "MP1");
        CacheManager.saveStringCacheData("BROADLINK_DISCOVERY_ADDRESS", mp1.lanaddr());
        BroadlinkAPIActivity activity = Robolectric.buildActivity(BroadlinkAPIActivity.class).setup().get();
        activity.findViewById(R.id.btnDiscover).performClick();
        // Waits for the fake MP1's socket mask to become 10, which the Discover tap causes.
        until(() -> mp1.socketMask == 10);
        mp1.close();
        FakeBroadlinkDevice s1c = FakeBroadlinkDevice.start("127.0.0.1", 0, 10018, "b4:43:0d:aa:bb:cd", "S1C");
        CacheManager.saveStringCacheData("BROADLINK_DISCOVERY_ADDRESS", s1c.lanaddr());
        activity.findViewById(R.id.btnDiscover).performClick();
        // Waits for the fake S1C to record operation 6, which the Discover tap causes.
        until(() -> s1c.lastOp == 6);
        DeviceInfo s1cInfo = new DeviceInfo();
        s1cInfo.mac = s1c.mac;
        s1cInfo.typecode = s1c.devtype;
        s1cInfo.lanaddr = s1c.lanaddr();
        // S1CRefresh is called directly while the fake S1C is still open; its second sensor must
        // be named "Motion".
        assertEquals("Motion", BroadlinkAPIFull.getInstance(app).S1CRefresh(s1cInfo).sensors.get(1).name);
        s1c.close();

        activity.findViewById(R.id.btnTest1).performClick();
        // Test1 sends ACTION_TASK for a task named "Abc".
        assertEquals("Abc", lastBroadcast(TaskerIntent.ACTION_TASK).getStringExtra(TaskerIntent.EXTRA_TASK_NAME));
        activity.findViewById(R.id.btnTest2).performClick();
        Intent request = lastBroadcast(L + "action.REQUEST_QUERY");
        // Test2 broadcasts REQUEST_QUERY carrying a pass-through message ID of 0 or more.
        assertTrue(TaskerPlugin.Event.retrievePassThroughMessageID(request) >= 0);
    }
}
