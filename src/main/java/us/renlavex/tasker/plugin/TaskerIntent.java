/*
 * Builds broadcasts that ask Tasker to run a named task, carrying local variables as two parallel
 * string lists. It also tests step by step whether Tasker will accept them. testStatus checks, in
 * this order: an installed package, this app's permission, two values read from Tasker's
 * preferences provider, and a registered receiver. It stops at the first failure, and
 * testStatusString turns the result into a message.
 */
package us.renlavex.tasker.plugin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;

import java.util.ArrayList;
import java.util.Random;

/**
 * Tasker's task-running API: a broadcast that asks Tasker to run a named task with local
 * variables, and the checks of whether Tasker will accept it.
 */
public class TaskerIntent extends Intent {

    public static final String TASKER_PACKAGE = "net.dinglisch.android.tasker";
    /**
     * Second package name accepted by taskerInstalled; it is the base name with "m" appended.
     */
    public static final String TASKER_PACKAGE_MARKET = TASKER_PACKAGE + "m";
    public static final String ACTION_TASK = TASKER_PACKAGE + ".ACTION_TASK";
    public static final String ACTION_OPEN_PREFS = TASKER_PACKAGE + ".ACTION_OPEN_PREFS";
    public static final String PERMISSION_RUN_TASKS = TASKER_PACKAGE + ".PERMISSION_RUN_TASKS";
    public static final String EXTRA_OPEN_PREFS_TAB_NO = "tno";
    public static final int EXTERNAL_ACCESS_TAB_NO = 3;

    public static final String EXTRA_VERSION_NUMBER = "version_number";
    public static final String EXTRA_TASK_NAME = "task_name";
    public static final String EXTRA_TASK_PRIORITY = "task_priority";
    public static final String EXTRA_VAR_NAMES_LIST = "varNames";
    public static final String EXTRA_VAR_VALUES_LIST = "varValues";
    public static final int DEFAULT_PRIORITY = 5;

    /**
     * Content provider whose first row prefSet reads for the "enabled" and "ext_access" columns.
     */
    private static final Uri PREFS_URI = Uri.parse("content://" + TASKER_PACKAGE + "/prefs");
    private static final Random random = new Random();

    public enum Status { NotInstalled, NoPermission, NotEnabled, AccessBlocked, NoReceiver, OK }

    public TaskerIntent(String taskName) {
        super(ACTION_TASK);
        // A random data URI makes every TaskerIntent differ from the others under
        // Intent.filterEquals.
        setData(Uri.parse("id:" + random.nextLong()));
        putExtra(EXTRA_VERSION_NUMBER, "1.1");
        putExtra(EXTRA_TASK_NAME, taskName);
        putExtra(EXTRA_TASK_PRIORITY, DEFAULT_PRIORITY);
    }

    /**
     * Variable i is names[i] with values[i]. If either list is missing, both start empty so they
     * stay the same length. For example, adding ("%a","1") then ("%b","2") gives names [%a,%b] and
     * values [1,2].
     */
    public TaskerIntent addLocalVariable(String name, String value) {
        ArrayList<String> names = getStringArrayListExtra(EXTRA_VAR_NAMES_LIST);
        ArrayList<String> values = getStringArrayListExtra(EXTRA_VAR_VALUES_LIST);
        if (names == null || values == null) {
            names = new ArrayList<>();
            values = new ArrayList<>();
        }
        names.add(name);
        values.add(value);
        // Stores the lists again so that newly created lists end up on the intent.
        putStringArrayListExtra(EXTRA_VAR_NAMES_LIST, names);
        putStringArrayListExtra(EXTRA_VAR_VALUES_LIST, values);
        return this;
    }

    /**
     * Order matters: the first failed check is reported. For example, with Tasker installed but
     * the permission missing, the result is NoPermission even if Tasker is also disabled.
     */
    public static Status testStatus(Context context) {
        if (!taskerInstalled(context)) {
            return Status.NotInstalled;
        } else if (!havePermission(context)) {
            return Status.NoPermission;
        } else if (!prefSet(context, "enabled")) {
            return Status.NotEnabled;
        } else if (!prefSet(context, "ext_access")) {
            return Status.AccessBlocked;
        } else if (context.getPackageManager().queryBroadcastReceivers(new TaskerIntent(""), 0).isEmpty()) {
            return Status.NoReceiver;
        }
        return Status.OK;
    }

    /** Null when Tasker will run tasks, else why not. */
    public static String testStatusString(Context context) {
        // Status.OK falls to the default branch and yields null.
        switch (testStatus(context)) {
            case NotInstalled:
                return "Tasker is not installed";
            case NoPermission:
                return "This app lacks the permission to run Tasker tasks (reinstall it after Tasker)";
            case NotEnabled:
                return "Tasker is disabled";
            case AccessBlocked:
                return "Tasker does not allow external access (Tasker Preferences, Misc)";
            case NoReceiver:
                return "Tasker has no receiver for tasks";
            default:
                return null;
        }
    }

    public static boolean taskerInstalled(Context context) {
        // Either package name counts as installed.
        return isInstalled(context, TASKER_PACKAGE) || isInstalled(context, TASKER_PACKAGE_MARKET);
    }

    public static boolean havePermission(Context context) {
        // Checks the permission for this app's own process and uid.
        return context.checkPermission(PERMISSION_RUN_TASKS, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    public static Intent getExternalAccessPrefsIntent() {
        // Opens Tasker's preferences at tab EXTERNAL_ACCESS_TAB_NO.
        return new Intent(ACTION_OPEN_PREFS).putExtra(EXTRA_OPEN_PREFS_TAB_NO, EXTERNAL_ACCESS_TAB_NO);
    }

    private static boolean isInstalled(Context context, String packageName) {
        try {
            // Only NameNotFoundException means not installed. Any other exception propagates to
            // the caller.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Whether Tasker's preferences answer "true" in the column. */
    private static boolean prefSet(Context context, String column) {
        // try-with-resources closes the cursor. query may return null, which is handled below.
        try (Cursor cursor = context.getContentResolver().query(PREFS_URI, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                // Only the exact text "true" counts. A missing column, an empty cursor or any
                // exception gives false, which testStatus reports as NotEnabled or AccessBlocked.
                return index >= 0 && "true".equals(cursor.getString(index));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
