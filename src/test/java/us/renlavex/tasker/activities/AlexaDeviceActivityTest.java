/*
 * Opens the editor for a stored Alexa device and picks a Tasker task as its on-action through the
 * command-type dialog and the task picker's result. It presses Done, then reads the row straight
 * from the repository to check that the task was stored and the macro cleared.
 */
package us.renlavex.tasker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import us.renlavex.tasker.R;
import us.renlavex.tasker.db.AlexaDeviceRepository;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.models.AlexaDevice;

@RunWith(RobolectricTestRunner.class)
public class AlexaDeviceActivityTest {


    // An existing Alexa device switched from a macro to a Tasker task keeps the task in
    // its stored row.
    @Test
    public void aTaskerTaskChosenForAnExistingDeviceIsStored() {
        AlexaDevice heater = new AlexaDevice();
        heater.name = "Heater";
        heater.onMacroUUID = "macro-1";
        // The device is stored first with an on-macro, so the test switches an existing action and
        // does not create a new one.
        DataManager.getInstance().addOrUpdateAlexaDevice(heater);

        Intent intent = new Intent().putExtra("alexaDeviceUUID", heater.uuid);
        AlexaDeviceActivity activity = Robolectric.buildActivity(AlexaDeviceActivity.class, intent).setup().get();
        // Tapping the on-action row opens a dialog of command types, and the Tasker-task button
        // there starts the picker.
        activity.findViewById(R.id.grpOnActionRow).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cmd_type_tasker_task).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectTaskerTaskActivity.class.getName(), picker.getComponent().getClassName());
        // The picker's result is delivered by hand, with the chosen task id in the extra that the
        // editor reads.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(SelectTaskerTaskActivity.BUNDLE_EXTRA_STRING_TASKER_TASK_UUID, "task-1"));
        activity.findViewById(R.id.btnDone).performClick();

        assertTrue(activity.isFinishing());
        // The row is read from the repository directly rather than through DataManager, so the
        // check sees what is actually stored.
        AlexaDevice row = AlexaDeviceRepository.getInstance(activity).getById(heater.uuid);
        assertEquals("task-1", row.onTaskerTaskUUID);
        assertNull(row.onMacroUUID);
    }
}
