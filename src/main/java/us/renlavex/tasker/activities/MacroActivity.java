/*
 * Edits one macro, an ordered list of commands, on an Android screen. onCreate loads the macro
 * named by the macroUUID extra from DataManager and builds one MacroCommandView per command. The
 * view list and mMacro are both handed to a RecyclerView adapter, which is rebuilt together with
 * its touch helper after every add, edit or removal. Adding or editing a command opens
 * SelectMacroCommandActivity or SelectTaskerTaskActivity for a result, and onActivityResult parses
 * the returned JSON into a MacroCommand and applies it to both mMacro and the views. Save, copy,
 * delete and test work through Macro, DataManager, CacheManager and MacroService.
 */
package us.renlavex.tasker.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.UUID;

import us.renlavex.tasker.R;
import us.renlavex.tasker.apdaters.MacroCommandRecyclerListAdapter;
import us.renlavex.tasker.customviews.MacroCommandView;
import us.renlavex.tasker.helper.SimpleItemTouchHelperCallback;
import us.renlavex.tasker.interfaces.MacroCommandViewListener;
import us.renlavex.tasker.managers.CacheManager;
import us.renlavex.tasker.managers.CustomLinearLayoutManager;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.managers.SettingsManager;
import us.renlavex.tasker.models.Macro;
import us.renlavex.tasker.models.MacroCommand;
import us.renlavex.tasker.plugin.PluginApplication;
import us.renlavex.tasker.service.MacroService;
import us.renlavex.tasker.utils.ToastUtil;

/**
 * Receives action and delete taps from each MacroCommandView and drag-start requests from the list
 * adapter, so every command row reports back to this one screen.
 */
public class MacroActivity extends AbstractPluginActivity implements MacroCommandViewListener, MacroCommandRecyclerListAdapter.OnDragStartListener {
    private static final String LOG_TAG = "MacroActivity";

    /**
     * The four request codes tell onActivityResult whether a returned command is new (append it)
     * or edited (replace the existing one), and whether it came from the scene or the Tasker
     * picker.
     */
    private static final int REQUEST_CODE_ADD_SCENE_COMMAND = 6125;
    private static final int REQUEST_CODE_EDIT_SCENE_COMMAND = 6126;
    private static final int REQUEST_CODE_ADD_TASKER_TASK = 6127;
    private static final int REQUEST_CODE_EDIT_TASKER_TASK = 6128;

    /**
     * Fixed id under which a test run is cached, so each test overwrites the previous test copy
     * instead of piling up new entries.
     */
    private static final String TEMP_TEST_MACRO_UUID = "temp_testing_macro_id";

    private View btnAddAction;
    private View btnAddTasker;
    private View btnCopy;
    private RecyclerView recyclerView;
    private TextView txtMacroName;

    @SuppressWarnings("unused")
    private MacroCommand mMacroCommand;

    /**
     * Replaced by reloadMacroCommandListView on each rebuild; onDragStarted reads it.
     */
    private ItemTouchHelper mItemTouchHelper;
    private MacroCommandRecyclerListAdapter macroCommandRecyclerListAdapter;

    /**
     * Row views in display order; the adapter receives this same list, so adding or removing here
     * followed by a reload is what changes the screen.
     */
    private ArrayList<MacroCommandView> mMacroCommandViewArray;
    private Gson mGson;
    /**
     * The macro being edited. After onCreate it is never null and its list is never null, which
     * later callbacks rely on when they dereference it without checks.
     */
    private Macro mMacro;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initialiseUI and initialiseData must run before the macro is loaded, because
        // addMacroCommandUI needs recyclerView and mMacroCommandViewArray to exist.
        setContentView(R.layout.activity_edit_macro);
        initialiseUI();
        initialiseData();

        if (getIntent().hasExtra("macroUUID")) {
            String macroUUID = getIntent().getStringExtra("macroUUID");
            // mMacro is assigned before the loop below, since each addMacroCommandUI call rebuilds
            // the adapter only while mMacro is non-null.
            mMacro = DataManager.getInstance().getMacroByUUID(macroUUID);
            if (mMacro != null && mMacro.name != null && mMacro.name.trim().length() > 0) {
                setTitle(mMacro.name);
                txtMacroName.setText(mMacro.name);
            }

            if (mMacro != null && mMacro.list != null && mMacro.list.size() > 0) {
                for (MacroCommand macroCommand : mMacro.list) {
                    // Rows loaded at startup pass false, so the list is not scrolled to the end on
                    // open.
                    addMacroCommandUI(macroCommand, false);
                }
            }
        }

        // Editing means the loaded macro already has a non-blank uuid; a missing extra, an unknown
        // uuid or a uuid-less macro all count as a new macro.
        boolean isEditing = false;
        if (mMacro != null && mMacro.uuid != null && mMacro.uuid.trim().length() > 0) {
            isEditing = true;
        }

        // A new macro starts empty here so that add, rename and save can all work on it directly.
        if (mMacro == null) {
            mMacro = new Macro();
        }

        if (mMacro.list == null) {
            mMacro.list = new ArrayList<MacroCommand>();
        }

        // Delete and copy are offered only for an existing macro, matching the isEditing test
        // above.
        btnDelete.setEnabled(isEditing);
        btnDelete.setFocusable(isEditing);
        btnCopy.setVisibility(isEditing ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && !isFinishing() && data != null) {
            // The scene picker and the Tasker picker return the command under different extra
            // keys, so the first key is tried and then the second.
            String actionJson = data.getStringExtra("BUNDLE_EXTRA_STRING_MACRO_COMMAND");
            if (actionJson == null) {
                actionJson = data.getStringExtra("BUNDLE_EXTRA_STRING_MACRO_COMMAND_WITH_TASKER");
            }
            if (actionJson != null) {
                Log.d("MacroAct", actionJson);

                MacroCommand macroCommand = null;

                try {
                    // If parsing throws, or yields null so the log line throws, the exception is
                    // printed and macroCommand stays null, so neither branch below runs.
                    macroCommand = mGson.fromJson(actionJson, MacroCommand.class);

                    Log.d("MacroAct", macroCommand.uuid + "    " + macroCommand.codeInfo  + "   " + macroCommand.deviceInfo + " " + macroCommand.taskerTask);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (macroCommand != null) {
                    // New commands go to the end of mMacro and get a new row that is scrolled into
                    // view.
                    if (requestCode == REQUEST_CODE_ADD_SCENE_COMMAND || requestCode == REQUEST_CODE_ADD_TASKER_TASK) {
                        mMacro.addMacroCommand(macroCommand);
                        addMacroCommandUI(macroCommand, true);
                    }

                    if (requestCode == REQUEST_CODE_EDIT_SCENE_COMMAND || requestCode == REQUEST_CODE_EDIT_TASKER_TASK) {
                        // An edited command replaces its entry in mMacro, and
                        // replaceMacroCommandUI then finds its row by uuid and redraws it.
                        mMacro.replaceMacroCommand(macroCommand);
                        mMacroCommand = macroCommand;
                        for (MacroCommand mc : mMacro.list) {
                            if (mc.taskerTask != null) {
                                Log.d("MacroActivity", "abc; " + mc.taskerTask.uuid);
                            }
                        }
                        replaceMacroCommandUI(macroCommand);
                    }
                }
            }
        }
    }

    /* ---------------------------------------- Initialise ---------------------------------------- */
    private void initialiseUI() {
        recyclerView = (RecyclerView) findViewById(R.id.layout_action);
        txtMacroName = (TextView) findViewById(R.id.txtMacroNameValue);

        btnCancel = findViewById(R.id.btnCancel);
        btnDone = findViewById(R.id.btnDone);
        btnDelete = findViewById(R.id.btnDelete);

        // Default title; onCreate overwrites it with the name when an existing macro has a
        // non-blank name.
        setTitle("New Macro");

        View grpMacroNameRow = findViewById(R.id.grpMacroNameRow);
        grpMacroNameRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onGrpMacroNameRowClicked(view);
            }
        });

        btnAddAction = findViewById(R.id.btn_add);
        btnAddAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBtnAddClicked(view);
            }
        });

        btnAddTasker = findViewById(R.id.btn_add_tasker);
        btnAddTasker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBtnAddTaskerCliked(view);
            }
        });

        View btnTest = findViewById(R.id.btnTest);
        btnTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBtnTestClicked(view);
            }
        });

        btnCopy = findViewById(R.id.btnCopy);
        btnCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBtnCopyClicked(view);
            }
        });
    }

    /**
     * Creates the parser and the empty row list; must run before any row is added.
     */
    private void initialiseData() {
        mGson = new Gson();
        mMacroCommandViewArray = new ArrayList<MacroCommandView>();
    }

    private void updateUI() {
        if (mMacro != null && !isFinishing() && txtMacroName != null) {
            // Fallback text shown while the macro has no name; a non-empty name replaces it.
            String macroName = getString(R.string.txt_alexa_device_name_details);
            if (mMacro.name != null && mMacro.name.length() > 0) {
                macroName = mMacro.name;
            }

            txtMacroName.setText(macroName);
        }
    }

    @SuppressWarnings("unused")
    private void onBtnAddClicked(View view) {
        // Opens the scene command picker with no extra, which the picker gets as a new command
        // rather than an edit.
        Intent intent = new Intent(this, SelectMacroCommandActivity.class);
        startActivityForResult(intent, REQUEST_CODE_ADD_SCENE_COMMAND);
    }

    @SuppressWarnings("unused")
    private void onBtnAddTaskerCliked(View view) {
        Intent intent = new Intent(this, SelectTaskerTaskActivity.class);
        startActivityForResult(intent, REQUEST_CODE_ADD_TASKER_TASK);
    }

    @SuppressWarnings("unused")
    private void onBtnTestClicked(View view) {
        // Opens the service for a test run. It returns only the toast if there are no commands.
        if (mMacroCommandViewArray == null || mMacroCommandViewArray.size() <= 0) {
            showToastErrorMessage(getString(R.string.validation_add_some_commands));
        } else {
            // save under a temporary id so the service can run it, then restore the real id
            String uuid = mMacro.uuid;
            // CacheManager.saveMacro runs before startService, so the cached test copy exists when
            // the service looks up TEMP_TEST_MACRO_UUID.
            mMacro.uuid = TEMP_TEST_MACRO_UUID;
            CacheManager.saveMacro(mMacro);
            mMacro.uuid = uuid;

            Intent intent = new Intent(this, MacroService.class);
            intent.putExtra("MacroServiceUUID", TEMP_TEST_MACRO_UUID);
            // Tells the service which screen started the run; here this is the simple class name,
            // MacroActivity.
            intent.putExtra("MacroServiceExecutedBy", getClass().getSimpleName());
            startService(intent);
        }
    }

    @SuppressWarnings("unused")
    private void onBtnCopyClicked(View view) {
        // Copying needs the same name and command checks as saving; a failed check shows its own
        // toast and no dialog opens.
        boolean isValid = validateEverything();
        if (isValid) {
            // Prefills the dialog with the current name plus a suffix, for example "Morning"
            // becomes "Morning copy".
            String tempNewName = mMacro.name + " copy";
            new MaterialDialog.Builder(this)
                    .title(getString(R.string.copy_scene))
                    .content(getString(R.string.validation_please_enter_new_name))
                    .inputType(InputType.TYPE_CLASS_TEXT)
                    .input(null, tempNewName, false, new MaterialDialog.InputCallback() {
                        @Override
                        public void onInput(MaterialDialog dialog, CharSequence input) {
                            // Input is trimmed before use; input that is blank after trimming just
                            // closes the dialog.
                            if (input != null && input.toString().trim().length() > 0) {
                                performCopyMacro(input.toString().trim());
                                dialog.dismiss();
                            } else {
                                dialog.dismiss();
                            }
                        }
                    })
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel)
                    .show();
        }
    }

    private void performCopyMacro(String newName) {
        // Copies only when the new name is non-blank and mMacro.list has at least one command;
        // otherwise nothing happens and the screen stays open.
        if (newName != null && newName.trim().length() > 0 && mMacro.list != null && mMacro.list.size() > 0) {
            Macro macroCopy = new Macro();
            macroCopy.name = newName;

            for (MacroCommand originalCommand : mMacro.list) {
                // Each command is rebuilt field by field and its uuid is left unset. The
                // taskerTask reference is assigned rather than cloned, so the copy and the
                // original point at the same task object.
                MacroCommand macroCommand = new MacroCommand();
                macroCommand.codeInfo = originalCommand.codeInfo;
                macroCommand.deviceInfo = originalCommand.deviceInfo;
                macroCommand.delay_time = originalCommand.delay_time;
                macroCommand.taskerTask = originalCommand.taskerTask;
                macroCommand.index = originalCommand.index;

                macroCopy.addMacroCommand(macroCommand);
            }

            // Only the copy is saved and the screen then closes; unsaved edits to the macro being
            // edited are not stored by this path.
            macroCopy.generateSummaryStringAndSave(this);

            DataManager.getInstance().addOrUpdateMacro(macroCopy);
            finish();
        }
    }

    @Override
    public void onMacroCommandViewActionClick(MacroCommandView view) {
        MacroCommand model = view.getModel();

        // The row's command type picks the editor: commands without a Tasker task open the scene
        // picker, the others open the Tasker picker. Each gets the command as JSON under the same
        // key that onActivityResult reads back.
        if (model.taskerTask == null) {
            Intent intent = new Intent(this, SelectMacroCommandActivity.class);
            intent.putExtra("BUNDLE_EXTRA_STRING_MACRO_COMMAND", new Gson().toJson(model));
            startActivityForResult(intent, REQUEST_CODE_EDIT_SCENE_COMMAND);
        }

        if (model.taskerTask != null) {
            Intent intent = new Intent(this, SelectTaskerTaskActivity.class);
            intent.putExtra("BUNDLE_EXTRA_STRING_MACRO_COMMAND_WITH_TASKER", new Gson().toJson(model));
            startActivityForResult(intent, REQUEST_CODE_EDIT_TASKER_TASK);
        }
    }

    @Override
    public void onMacroCommandViewDeleteClick(MacroCommandView view) {
        showDeleteMacroCommandConfirmationPrompt(view);
    }

    private void onGrpMacroNameRowClicked(View view) {
        promptMacroName();
    }

    protected void promptMacroName() {
        // Does nothing once the activity is finishing.
        if (!isFinishing() && txtMacroName != null) {
            String name = mMacro.name;
            if (name == null || name.trim().length() <= 0) {
                // A blank or missing name is prefilled with the empty_string resource instead.
                name = getString(R.string.empty_string);
            }

            final MaterialDialog.Builder nameDialog = new MaterialDialog.Builder(this);

            nameDialog.title(getString(R.string.txt_scene_name))
                    .content(getString(R.string.txt_scene_name_details))
                    .inputType(InputType.TYPE_CLASS_TEXT)
                    .input(getString(R.string.txt_macro_name_hint), name, false, new MaterialDialog.InputCallback() {
                        @Override
                        public void onInput(MaterialDialog dialog, CharSequence input) {
                            // Any non-empty input is stored trimmed, and updateUI then shows it in
                            // the name row.
                            if (input != null && input.length() > 0) {
                                if (mMacro == null) {
                                    mMacro = new Macro();
                                }
                                mMacro.name = input.toString().trim();

                                updateUI();
                                dialog.dismiss();
                            } else {
                                dialog.dismiss();
                            }
                        }
                    })
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel);

            // The delete button appears only when the macro already has a name, non-null even if
            // blank.
            if (mMacro.name != null) {
                nameDialog.neutralText(R.string.delete).onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(nameDialog.getContext());
                        builder.setTitle(getString(R.string.delete_scene))
                                .setMessage(getString(R.string.txt_scene_delete_confirmation))
                                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Cancelling the delete confirmation reopens the name
                                        // dialog, so the user lands back where they started.
                                        nameDialog.show();
                                    }
                                })
                                .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Removes the macro, closes this screen and opens the
                                        // macro list screen.
                                        DataManager.getInstance().removeMacro(mMacro);

                                        dialog.dismiss();
                                        finish();
                                        Intent macroListIntent = new Intent(MacroActivity.this, MacroListActivity.class);
                                        startActivity(macroListIntent);
                                    }
                                });

                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                });
            }

            nameDialog.show();
        }
    }

    /**
     * A command without a non-blank uuid gets a random one here, so replaceMacroCommandUI can
     * later find its row by uuid.
     */
    private void addMacroCommandUI(MacroCommand macroCommand, boolean scrollToBottom) {
        if (macroCommand != null && recyclerView != null) {
            if (macroCommand.uuid == null || macroCommand.uuid.trim().length() <= 0) {
                macroCommand.uuid = UUID.randomUUID().toString();
            }

            MacroCommandView macroCommandView = new MacroCommandView(MacroActivity.this);
            macroCommandView.setActionViewListener(this);
            macroCommandView.refreshUI(macroCommand);

            mMacroCommandViewArray.add(macroCommandView);
            // Every added row rebuilds the whole adapter, so loading n commands in onCreate
            // rebuilds it n times.
            reloadMacroCommandListView();

            if (scrollToBottom) {
                // Scrolls to the new last index; for example, with three rows it scrolls to
                // position 2.
                recyclerView.scrollToPosition(mMacroCommandViewArray.size() - 1);
            }
        }
    }

    private void replaceMacroCommandUI(MacroCommand newMacroCommand) {
        if (newMacroCommand != null && recyclerView != null) {
            // The list is rebuilt first, and then the row whose command uuid matches the new
            // command, ignoring case, is redrawn. If no row matches, the list is only rebuilt.
            reloadMacroCommandListView();

            MacroCommandView macroCommandView = null;
            for (MacroCommandView subview : mMacroCommandViewArray) {
                MacroCommand model = subview.getModel();

                if (model.uuid != null && model.uuid.equalsIgnoreCase(newMacroCommand.uuid)) {
                    macroCommandView = subview;
                    break;
                }
            }

            if (macroCommandView != null) {
                macroCommandView.refreshUI(newMacroCommand);
            }
        }
    }

    private void removeMacroCommandView(MacroCommandView view) {
        int viewIndex = mMacroCommandViewArray.indexOf(view);
        if (viewIndex >= 0) {
            // When the last row is removed, the row before it becomes the last one and hides its
            // connecting line. For example, removing index 2 of 3 hides the line on index 1.
            // Removing index 0 or any middle row does not change a line.
            if (viewIndex > 0) {
                if (viewIndex == mMacroCommandViewArray.size() - 1) {
                    MacroCommandView previousMacroCommandView = mMacroCommandViewArray.get(viewIndex - 1);
                    if (previousMacroCommandView != null) {
                        previousMacroCommandView.hideConnectLine();
                    }
                }
            }

            mMacroCommandViewArray.remove(viewIndex);
            reloadMacroCommandListView();
        }
    }

    /**
     * Builds a new adapter, layout manager and touch helper on every call, detaching the previous
     * helper. mItemTouchHelper therefore always points at the only helper, the one attached to the
     * current adapter. Nothing is rebuilt while mMacro is null.
     */
    public void reloadMacroCommandListView() {
        if (mMacro != null) {
            macroCommandRecyclerListAdapter = new MacroCommandRecyclerListAdapter(MacroActivity.this, mMacroCommandViewArray, this, mMacro, recyclerView);
            recyclerView.setAdapter(macroCommandRecyclerListAdapter);

            CustomLinearLayoutManager myLayoutManager = new CustomLinearLayoutManager(MacroActivity.this);
            myLayoutManager.setAutoMeasureEnabled(true);

            recyclerView.setLayoutManager(myLayoutManager);
            recyclerView.setHasFixedSize(true);
            recyclerView.setNestedScrollingEnabled(true);

            ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(macroCommandRecyclerListAdapter);
            if (mItemTouchHelper != null) {
                // The old helper is detached before the new one is attached, so only one helper
                // ever handles swipes and drags on recyclerView.
                mItemTouchHelper.attachToRecyclerView(null);
            }
            mItemTouchHelper = new ItemTouchHelper(callback);
            mItemTouchHelper.attachToRecyclerView(recyclerView);
        }
    }

    private void showDeleteMacroCommandConfirmationPrompt(final MacroCommandView view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.txt_scene_command_delete))
                .setMessage(getString(R.string.txt_scene_command_delete_confirmation))
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The command leaves mMacro first and its row second, keeping the model
                        // and the row list in step before the rebuild.
                        mMacro.removeMacroCommand(view.getModel());
                        removeMacroCommandView(view);
                        dialog.dismiss();
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    protected void onItemDeleteClicked() {
        // When isCanceled reports true, the screen just closes without a prompt or any removal.
        if (isCanceled()) {
            finish();
        } else {
            if (mMacro != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.delete_scene))
                        .setMessage(getString(R.string.txt_scene_delete_confirmation))
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Removes the macro from DataManager and closes the screen without
                                // saving pending edits.
                                DataManager.getInstance().removeMacro(mMacro);

                                dialog.dismiss();
                                finish();
                            }
                        });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        }
    }

    /* ---------------------------------------- Done ---------------------------------------- */
    @Override
    protected void onMenuItemSaveClicked() {
        if (isCanceled()) {
            finish();
        } else {
            boolean isValid = validateEverything();

            // Beyond validateEverything, which counts rows, saving also needs mMacro.list to be
            // non-empty; otherwise nothing happens and the screen stays open.
            if (isValid && mMacro.list != null && mMacro.list.size() > 0) {
                // The summary is generated before DataManager stores the macro, so the stored copy
                // includes it.
                mMacro.generateSummaryStringAndSave(this);

                DataManager.getInstance().addOrUpdateMacro(mMacro);

                createFirebaseAnalyticsEvents("CREATE_OR_UPDATE_MACRO");
                finish();
            }
        }
    }

    /**
     * The name is checked before the commands, so only one message is shown at a time; the command
     * check counts row views, not mMacro.list.
     */
    protected boolean validateEverything() {
        boolean isValid = false;

        if (mMacro != null && mMacro.name != null && mMacro.name.trim().length() > 0) {
            if (mMacroCommandViewArray != null && mMacroCommandViewArray.size() > 0) {
                isValid = true;
            } else {
                String message = getString(R.string.validation_add_some_commands);
                showToastInMainThread(message, false);
            }
        } else {
            String message = getString(R.string.validation_please_enter_name);
            showToastInMainThread(message, false);
        }

        return isValid;
    }

    private void showToastInMainThread(final String message, final boolean isSuccess) {
        // Uses the application context and its main looper, so the message is posted to the UI
        // thread whichever thread calls this.
        final Context context = PluginApplication.getAppContext();
        final boolean settingsToast = SettingsManager.getInstance(context).getToastSetting();
        final boolean wearNotify = SettingsManager.getInstance(context).getNotifySetting();

        // Errors always get past this check, but inside the runnable they show only if the toast
        // or notify setting is on. For example, an error with both settings off posts a runnable
        // that shows nothing.
        if (settingsToast || !isSuccess || wearNotify) {
            Handler mainHandler = new Handler(context.getMainLooper());

            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    if (isSuccess) {
                        if (settingsToast) {
                            ToastUtil.showToastMessageWithSuperToast(context, message);
                        }

                        if (wearNotify) {
                            ToastUtil.showNotification(context, message);
                        }
                    } else {
                        if (settingsToast) {
                            ToastUtil.showErrorMessageWithSuperToast(context, message, LOG_TAG);
                        }

                        if (wearNotify) {
                            ToastUtil.showErrorNotification(context, message);
                        }
                    }
                }
            };

            mainHandler.post(myRunnable);
        }
    }

    @Override
    public void onDragStarted(RecyclerView.ViewHolder viewHolder) {
        // The adapter that calls this is created in reloadMacroCommandListView in the same call
        // that sets mItemTouchHelper, so the helper exists by the time a drag can start.
        mItemTouchHelper.startDrag(viewHolder);
    }

}
