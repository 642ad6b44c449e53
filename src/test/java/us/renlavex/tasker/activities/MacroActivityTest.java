/*
 * Tests the macro editor and MacroService together, with a FakeLan started before and closed after
 * each test so a device, one code and a Wi-Fi network are in place. The first test names a macro,
 * plays the command picker's part by handing back a step as JSON, sets the step's delay, runs it
 * with Test before saving and then saves it. The second stores a delayed TaskerTask step, starts
 * the service twice and counts the task broadcasts. Step delays wait on the main looper's
 * Robolectric clock, advanced with idleFor, while device sends and handler threads run for real
 * and are awaited by sleeping and polling.
 */
package us.renlavex.tasker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import fakedevice.FakeBroadlinkDevice;
import us.renlavex.tasker.R;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.models.Macro;
import us.renlavex.tasker.models.MacroCommand;
import us.renlavex.tasker.models.tasker.TaskerTask;
import us.renlavex.tasker.plugin.TaskerIntent;
import us.renlavex.tasker.service.MacroService;

/** A macro is built on its screen, tested unsaved, saved, and its step reaches the device. */
@RunWith(RobolectricTestRunner.class)
public class MacroActivityTest {
    private FakeLan lan;

    @Before
    public void setUp() throws Exception {
        lan = FakeLan.start();
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, so the fake never outlives its test.
        lan.close();
    }

    @Test
    public void stepWithDelayIsTestedUnsavedThenSaved() throws Exception {
        MacroActivity activity = Robolectric.buildActivity(MacroActivity.class).setup().get();

        // name
        activity.findViewById(R.id.grpMacroNameRow).performClick();
        // The name row shows an input dialog; the positive button applies the typed name.
        MaterialDialog nameDialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        nameDialog.getInputEditText().setText("Evening");
        nameDialog.getActionButton(DialogAction.POSITIVE).performClick();

        // a device step from the command picker
        activity.findViewById(R.id.btn_add).performClick();
        // The add button only opens the picker; the test supplies its result below instead of
        // running it.
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectMacroCommandActivity.class.getName(), picker.getComponent().getClassName());
        MacroCommand step = new MacroCommand();
        step.deviceInfo = lan.deviceInfo;
        step.codeInfo = lan.codeInfo;
        // The result carries the step as Gson JSON under the picker's extra key, built from the
        // FakeLan records so the step targets the fake.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(SelectMacroCommandActivity.BUNDLE_EXTRA_STRING_MACRO_COMMAND, new Gson().toJson(step)));
        // Runs what the result posted to the main looper, so the new row exists before the list is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        // The step's delay is set on its row
        RecyclerView rows = activity.findViewById(R.id.layout_action);
        assertEquals(1, rows.getAdapter().getItemCount());
        rows.getChildAt(0).findViewById(R.id.tv_delay).performClick();
        MaterialDialog delayDialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Index 2 is the choice the saved macro later shows as a delay_time of 1.0.
        delayDialog.setSelectedIndex(2);
        delayDialog.getActionButton(DialogAction.POSITIVE).performClick();

        // Test runs the unsaved macro; the step waits for its delay, then reaches the device
        activity.findViewById(R.id.btnTest).performClick();
        // Test hands the unsaved macro to MacroService instead of running it itself, so the
        // service is built here from that intent.
        Intent run = shadowOf(activity).getNextStartedService();
        assertEquals(MacroService.class.getName(), run.getComponent().getClassName());
        Robolectric.buildService(MacroService.class, run).create().startCommand(0, 1);
        // After 300 ms of real time the step has not sent, since its delay waits on the looper
        // clock, which has not moved.
        Thread.sleep(300);
        assertNull(lan.device.lastCode);
        // Moving the looper clock 1 s releases the 1-second delay, after which the send runs for
        // real and awaitCode waits for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        lan.awaitCode();
        // Testing stored nothing; the macro list is still empty.
        assertEquals(0, DataManager.getInstance().getMacroList(false).size());

        // Done saves the macro and closes the screen.
        activity.findViewById(R.id.btnDone).performClick();
        assertTrue(activity.isFinishing());
        ArrayList<Macro> macros = DataManager.getInstance().getMacroList(false);
        assertEquals(1, macros.size());
        assertEquals("Evening", macros.get(0).name);
        assertEquals(1, macros.get(0).list.size());
        assertEquals(1.0f, macros.get(0).list.get(0).delay_time, 0);
        // The saved step refers to the stored code by id.
        assertEquals(lan.codeInfo.id, macros.get(0).list.get(0).codeInfo.id);
    }

    // A second start while a step waits replaces the run, so the step runs once, and the run's
    // threads end with it.
    @Test
    public void aSecondStartReplacesTheWaitingRunAndItsThreadEnds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TaskerTest.installTasker(app);
        MacroCommand step = new MacroCommand();
        step.taskerTask = new TaskerTask();
        step.taskerTask.uuid = "Lights off";
        // A one-second delay keeps the first run waiting when the second start arrives.
        step.delay_time = 1;
        Macro macro = new Macro();
        macro.list = List.of(step);
        DataManager.getInstance().addOrUpdateMacro(macro);
        // Handler threads left by earlier tests are counted first, so the end check compares with
        // this count rather than zero.
        long threadsBefore = TaskerTest.threads("MacroServiceHandlerThread");

        Intent run = new Intent(app, MacroService.class).putExtra(MacroService.MacroServiceUUID, macro.uuid);
        // Start ids 1 and 2 arrive back to back, before the looper clock moves, so the second
        // comes while the first run's step still waits.
        ServiceController<MacroService> service = Robolectric.buildService(MacroService.class, run).create().startCommand(0, 1).startCommand(0, 2);
        // Moving the clock past the delay lets whichever run is still current send its step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TaskerTest.until(() -> tasksRun(app) > 0);
        // The extra 500 ms gives a replaced run time to send as well, so a count of 1 shows it did
        // not.
        Thread.sleep(500);
        assertEquals(1, tasksRun(app));
        service.destroy();
        // Destroying the service must end its handler thread; polling waits until the count is
        // back where it started.
        TaskerTest.until(() -> TaskerTest.threads("MacroServiceHandlerThread") == threadsBefore);
    }

    private static long tasksRun(Application app) {
        // Counts every broadcast the app recorded since the test began whose action is
        // ACTION_TASK.
        return shadowOf(app).getBroadcastIntents().stream().filter(intent -> TaskerIntent.ACTION_TASK.equals(intent.getAction())).count();
    }
}
