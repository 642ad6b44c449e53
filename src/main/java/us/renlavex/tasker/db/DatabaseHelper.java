/*
 * SQLite open helper for the app's database file "tasker.db" at schema version 108, covering six
 * model tables. On a fresh database it drops any existing tables and then creates them all. An
 * upgrade from 107 to 108 only adds the RemoteCategory and RemoteCode tables and keeps existing
 * rows. Any other version change rebuilds every table, which discards stored data. Exceptions are
 * printed and not rethrown.
 */
package us.renlavex.tasker.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceInfo;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.orhanobut.logger.Logger;

import java.sql.SQLException;

import us.renlavex.tasker.models.AlexaDevice;
import us.renlavex.tasker.models.Macro;
import us.renlavex.tasker.models.RemoteCategory;
import us.renlavex.tasker.models.RemoteCode;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    public DatabaseHelper(Context context) {
        // Uses the default cursor factory. Raising the version number makes existing installs run
        // onUpgrade.
        super(context, "tasker.db", null, 108);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // Dropping before creating lets onUpgrade reuse this method for a full rebuild. The
            // true argument tells dropTable to ignore errors, such as a table that does not exist.
            dropAllTables(connectionSource);
            addAllTables(connectionSource);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        Logger.e("DatabaseHelper.onUpgrade from " + oldVersion + " to " + newVersion);
        // Only the exact pair 107→108 is upgraded in place. For example, 106→108 falls through to
        // a full rebuild.
        if (oldVersion == 107 && newVersion == 108) {
            try {
                upgrade107to108(connectionSource);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Any other version change drops and recreates all tables
            onCreate(sqLiteDatabase, connectionSource);
        }
    }

    private void dropAllTables(ConnectionSource connectionSource) throws SQLException {
        TableUtils.dropTable(connectionSource, CodeInfo.class, true);
        TableUtils.dropTable(connectionSource, DeviceInfo.class, true);
        TableUtils.dropTable(connectionSource, AlexaDevice.class, true);
        TableUtils.dropTable(connectionSource, Macro.class, true);
        TableUtils.dropTable(connectionSource, RemoteCategory.class, true);
        TableUtils.dropTable(connectionSource, RemoteCode.class, true);
    }

    /**
     * Tables are created in the same order they are dropped. If one createTable throws, the tables
     * after it are not created, and onCreate prints the error.
     */
    private void addAllTables(ConnectionSource connectionSource) throws SQLException {
        TableUtils.createTable(connectionSource, CodeInfo.class);
        TableUtils.createTable(connectionSource, DeviceInfo.class);
        TableUtils.createTable(connectionSource, AlexaDevice.class);
        TableUtils.createTable(connectionSource, Macro.class);
        TableUtils.createTable(connectionSource, RemoteCategory.class);
        TableUtils.createTable(connectionSource, RemoteCode.class);
    }

    /**
     * Creates only the two tables that version 108 adds. Tables from 107 and their rows are left
     * untouched.
     */
    private void upgrade107to108(ConnectionSource connectionSource) throws SQLException {
        TableUtils.createTable(connectionSource, RemoteCategory.class);
        TableUtils.createTable(connectionSource, RemoteCode.class);
    }
}
