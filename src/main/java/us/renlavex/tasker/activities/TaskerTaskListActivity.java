/*
 * Shows the user's Tasker tasks in a list and runs the one tapped. On creation it builds the UI
 * and checks the Tasker integration state. If TaskerIntent reports a status string, the
 * external-access instructions and status are shown, and the list and instruction label are
 * hidden. Each resume loads the tasks on a background thread, swaps dataArray and adapter under a
 * shared lock, then attaches the adapter on the UI thread. Tapping a row looks up the task by
 * position in dataArray and runs it by uuid through executeTaskerTask.
 */
package us.renlavex.tasker.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;

import us.renlavex.tasker.R;
import us.renlavex.tasker.apdaters.TaskerTaskListAdapter;
import us.renlavex.tasker.customviews.PinnedSectionListView;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.models.tasker.TaskerTask;
import us.renlavex.tasker.plugin.TaskerIntent;

public class TaskerTaskListActivity extends BaseActivity {

    /**
     * This constant string is the lock object that guards dataArray and adapter between the loader
     * thread and the code that reads them.
     */
    private static final String SYNCHRONIZE_DATA_ARRAY = "SYNCHRONIZE_DATA_ARRAY";

    /**
     * Backing list for the adapter; it is null until the first background load finishes and is
     * replaced as a whole on every resume.
     */
    protected ArrayList<TaskerTask> dataArray;
    protected TaskerTaskListAdapter adapter;
    protected PinnedSectionListView listView;
    private NetworkImageView imgScreenshot0;
    protected TextView lblInstruction;
    protected TextView lblTaskerInstallAfterInstruction;
    private TextView lblTaskerIntegrationStatus;

    // Containers
    private View grpEnableTaskerExtAccess;


    // =============================================================================================
    // Activity Lifecycle
    // =============================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tasker_task_list);
        initialiseUI();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Loading data
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A new thread is started on every resume, so the task list is reloaded each time
                // the activity returns to the foreground.
                initialiseData();
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        imgScreenshot0 = null;
        System.gc();
        super.onDestroy();
    }


    // =============================================================================================
    // Initialisation
    // =============================================================================================

    protected void initialiseUI() {

        grpEnableTaskerExtAccess = findViewById(R.id.grpEnableExtAccessInstruction);
        lblTaskerIntegrationStatus = (TextView)findViewById(R.id.lblTaskerIntegrationStatus);
        lblTaskerInstallAfterInstruction = (TextView)findViewById(R.id.lblTaskerInstallAfterInstruction);
        imgScreenshot0 = (NetworkImageView) findViewById(R.id.imgScreenshot0);
        imgScreenshot0.setDefaultImageResId(R.drawable.ss_tasker_allow_ext_access);

        // Checking for error
        String taskerIntegrationStatusString = TaskerIntent.testStatusString(this);
        TaskerIntent.Status taskerIntegrationStatus = TaskerIntent.testStatus(this);
        boolean isTaskerInstalled = TaskerIntent.taskerInstalled(this);

        // Any non-null status string counts as an error: it shows the external-access group and
        // status label and hides the instruction label and list, while a null string does the
        // reverse.
        boolean taskerIntegrationError = (taskerIntegrationStatusString != null);
        grpEnableTaskerExtAccess.setVisibility(taskerIntegrationError ? View.VISIBLE : View.GONE);

        if (taskerIntegrationStatusString != null) {
            Logger.e(taskerIntegrationStatusString);
            lblTaskerIntegrationStatus.setText(taskerIntegrationStatusString);
        }
        lblTaskerIntegrationStatus.setVisibility(taskerIntegrationError ? View.VISIBLE : View.GONE);

        // The install-after instruction appears only for the NoPermission status; a null status
        // keeps it hidden.
        boolean taskerPermissionError = (taskerIntegrationStatus != null && taskerIntegrationStatus.equals(TaskerIntent.Status.NoPermission));
        lblTaskerInstallAfterInstruction.setVisibility(taskerPermissionError ? View.VISIBLE : View.GONE);

        View btnExtAccess = findViewById(R.id.btn_enable_ext_access);
        btnExtAccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtnTaskerExtAccessPreference(v);
            }
        });
        // The button depends only on whether Tasker is installed, not on the error state, so it
        // can be visible even when integration works.
        btnExtAccess.setVisibility(isTaskerInstalled ? View.VISIBLE : View.GONE);


        // Instruction label
        lblInstruction = (TextView) findViewById(R.id.lblInstruction);
        lblInstruction.setVisibility(taskerIntegrationError ? View.GONE : View.VISIBLE);

        // ListView
        listView = (PinnedSectionListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(listItemClickItem);
        listView.setPadding(0, 0, 0, 0);
        listView.setVisibility(taskerIntegrationError ? View.GONE : View.VISIBLE);
    }

    /**
     * Runs on the background thread started in onResume; it sets the list and its adapter together
     * inside the lock so getItemCount never reads a half-updated pair.
     */
    protected void initialiseData() {
        ArrayList<TaskerTask> taskerTasks = DataManager.getTaskerTaskArrayList(this);
        synchronized (SYNCHRONIZE_DATA_ARRAY) {
            dataArray = taskerTasks;
            adapter = new TaskerTaskListAdapter(this, dataArray);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // setAdapter touches the view, so it is posted to the UI thread; the null check
                // skips attaching when there is no list view.
                if (listView != null) {
                    listView.setAdapter(adapter);
                }
            }
        });
    }


    // =============================================================================================
    // Handlers
    // =============================================================================================

    private void onBtnTaskerExtAccessPreference(View v) {
        // Installation is checked again at click time, so nothing opens if Tasker was removed
        // after the screen was built; a null intent is ignored as well.
        boolean isTaskerInstalled = TaskerIntent.taskerInstalled(this);
        if (isTaskerInstalled) {
            // Open Tasker's external access preferences
            Intent intent = TaskerIntent.getExternalAccessPrefsIntent();
            if (intent != null) {
                startActivity(intent);
            }
        }
    }


    // =============================================================================================
    // Utilities
    // =============================================================================================

    private AdapterView.OnItemClickListener listItemClickItem = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position is bounds-checked against dataArray, so with 5 tasks a tap reporting
            // position 5 or -1 does nothing.
            if (position >= 0 && position < dataArray.size()) {
                TaskerTask model = dataArray.get(position);
                // A null entry shows a validation toast instead of running anything.
                if (model == null)  {
                    showToastErrorMessage(getString(R.string.validation_please_select_valid_tasker_task));
                }
                else {
                    // Execute Tasker Task
                    String message = getString(R.string.executing_tasker_task, model.uuid);
                    showToastMessage(message);

                    // The task is run by its uuid with a null second argument, after the toast
                    // naming the same uuid.
                    executeTaskerTask(model.uuid, null);
                }
            }
        }
    };

    /**
     * Returns 0 before any data has loaded; otherwise it reads the size under the same lock that
     * initialiseData uses.
     */
    private int getItemCount() {
        int itemCount = 0;
        if (dataArray != null) {
            synchronized (SYNCHRONIZE_DATA_ARRAY) {
                itemCount = dataArray.size();
            }
        }
        return itemCount;
    }

    /**
     * Notifies the current adapter on the UI thread, so it can be called from any thread, but it
     * expects initialiseData to have created the adapter first.
     */
    protected void refreshListView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }


}
