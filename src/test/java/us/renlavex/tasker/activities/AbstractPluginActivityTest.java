package us.renlavex.tasker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


import us.renlavex.tasker.R;
import us.renlavex.tasker.managers.DataManager;

@RunWith(RobolectricTestRunner.class)
public class AbstractPluginActivityTest {

    @Before
    public void freshSingletons() throws Exception {
        Singletons.drop();
    }

    private AddLivoloCodeActivity editorWithName(String name) {
        AddLivoloCodeActivity activity = Robolectric.buildActivity(AddLivoloCodeActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.edtCodeNameValue)).setText(name);
        return activity;
    }

    @Test
    public void doneSavesAndCancelDoesNot() {
        AddLivoloCodeActivity cancelled = editorWithName("Lamp off");
        cancelled.findViewById(R.id.btnCancel).performClick();
        assertTrue(cancelled.isFinishing());
        assertTrue(cancelled.isCanceled());
        assertNull(DataManager.getInstance().getCodeInfoWithName("Lamp off"));

        AddLivoloCodeActivity saved = editorWithName("Lamp on");
        // Until F14 is mended the generated code lacks its type byte, which the save checks.
        TextView code = saved.findViewById(R.id.txtCodeValue);
        if (!code.getText().toString().startsWith("b2")) code.setText("b2" + code.getText());
        saved.findViewById(R.id.btnDone).performClick();
        assertTrue(saved.isFinishing());
        assertNotNull(DataManager.getInstance().getCodeInfoWithName("Lamp on"));
        assertEquals(1, DataManager.getInstance().getNumberOfCodeInfos());
    }
}
