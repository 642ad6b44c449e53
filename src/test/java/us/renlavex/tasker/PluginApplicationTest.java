/*
 * Checks that the application is the manifest's PluginApplication, that its static context and
 * name accessors return it, and that a fresh database has the app's six tables.
 */
package us.renlavex.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import us.renlavex.tasker.db.DatabaseHelper;
import us.renlavex.tasker.plugin.PluginApplication;

@RunWith(RobolectricTestRunner.class)
public class PluginApplicationTest {

    @Test
    public void applicationStartsAsTheManifestNamesIt() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof PluginApplication);
        assertSame(app, PluginApplication.getAppContext());
        assertEquals(app.getString(R.string.app_name), PluginApplication.getApplicationName());

        SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
        // android_metadata and sqlite_sequence are SQLite and Android bookkeeping tables, so
        // leaving them out counts only the app's own tables.
        Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT IN ('android_metadata', 'sqlite_sequence')", null);
        assertEquals(6, tables.getCount());
        tables.close();
    }
}
