/*
 * Checks both ways a plugin editor can close, using the Livolo code editor. Cancel finishes the
 * editor without storing the named code. Done finishes it and stores a Livolo code under the typed
 * name.
 */
package us.renlavex.tasker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.example.broadlinksdkdemo.CodeInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


import us.renlavex.tasker.R;
import us.renlavex.tasker.managers.DataManager;

@RunWith(RobolectricTestRunner.class)
public class AbstractPluginActivityTest {


    private AddLivoloCodeActivity editorWithName(String name) {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the name is typed.
        AddLivoloCodeActivity activity = Robolectric.buildActivity(AddLivoloCodeActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.edtCodeNameValue)).setText(name);
        return activity;
    }

    @Test
    public void doneSavesAndCancelDoesNot() {
        AddLivoloCodeActivity cancelled = editorWithName("Lamp off");
        cancelled.findViewById(R.id.btnCancel).performClick();
        assertTrue(cancelled.isFinishing());
        // A cancelled editor must be finishing, marked as cancelled, and must have stored nothing
        // under its name.
        assertTrue(cancelled.isCanceled());
        assertNull(DataManager.getInstance().getCodeInfoWithName("Lamp off"));

        AddLivoloCodeActivity saved = editorWithName("Lamp on");
        saved.findViewById(R.id.btnDone).performClick();
        assertTrue(saved.isFinishing());
        CodeInfo livolo = DataManager.getInstance().getCodeInfoWithName("Lamp on");
        // The code is passed as the failure message, so a failed run shows what was stored.
        assertTrue(livolo.code, livolo.code.startsWith("b264"));
        assertTrue(livolo.analyzedInfoString(), livolo.analyzedInfoString().contains("Livolo code: true"));
        // A count of 1 also shows that the cancelled editor stored nothing.
        assertEquals(1, DataManager.getInstance().getNumberOfCodeInfos());
    }
}
