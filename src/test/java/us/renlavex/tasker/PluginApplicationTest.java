package us.renlavex.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import us.renlavex.tasker.plugin.PluginApplication;

@RunWith(RobolectricTestRunner.class)
public class PluginApplicationTest {

    @Test
    public void applicationStartsAsTheManifestNamesIt() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof PluginApplication);
        assertSame(app, PluginApplication.getAppContext());
        assertEquals(app.getString(R.string.app_name), PluginApplication.getApplicationName());
    }
}
