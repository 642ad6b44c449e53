/*
 * Turns the Tasker task list into a picker: an optional macro command arrives as JSON, and a tap
 * stores the chosen task in it, clears its code and device, and returns both the task uuid and the
 * command JSON.
 */
package us.renlavex.tasker.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.Gson;

import us.renlavex.tasker.models.MacroCommand;
import us.renlavex.tasker.models.tasker.TaskerTask;

public class SelectTaskerTaskActivity extends TaskerTaskListActivity {
    public static final String BUNDLE_EXTRA_STRING_TASKER_TASK_UUID = "BUNDLE_EXTRA_STRING_TASKER_TASK_UUID";
    public static final String BUNDLE_EXTRA_STRING_MACRO_COMMAND_WITH_TASKER = "BUNDLE_EXTRA_STRING_MACRO_COMMAND_WITH_TASKER";

    protected MacroCommand mMacroCommand;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Missing, empty or malformed JSON leaves mMacroCommand null, and a new command is then
        // created when a task is tapped.
        Gson mGson = new Gson();
        String jsonString = intent.getStringExtra(BUNDLE_EXTRA_STRING_MACRO_COMMAND_WITH_TASKER);
        if (jsonString != null && jsonString.length() > 0) {
            try {
                mMacroCommand = mGson.fromJson(jsonString, MacroCommand.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void initialiseUI() {
        super.initialiseUI();
        lblInstruction.setText("Select a Tasker task to use it");

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0 && position < dataArray.size()) {
                    TaskerTask model = dataArray.get(position);
                    if (model != null && model.uuid != null) {

                        if (mMacroCommand == null){
                            mMacroCommand = new MacroCommand();
                        }

                        // Code and device are cleared so the returned command carries only the
                        // Tasker task, e.g. a command that arrived with a code comes back with
                        // codeInfo null.
                        mMacroCommand.codeInfo = null;
                        mMacroCommand.deviceInfo = null;
                        mMacroCommand.taskerTask = model;

                        Gson mGson = new Gson();

                        Intent data = new Intent();
                        data.putExtra(BUNDLE_EXTRA_STRING_TASKER_TASK_UUID, model.uuid);
                        // Both the task uuid and the whole command are returned, so the caller can
                        // read either extra.
                        data.putExtra(BUNDLE_EXTRA_STRING_MACRO_COMMAND_WITH_TASKER, mGson.toJson(mMacroCommand));
                        setResult(RESULT_OK, data);
                        finish();
                    }
                }
            }
        });
    }
}
