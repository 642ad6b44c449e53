/*
 * Configuration dialog for a widget or shortcut: the user picks one of three command types, each
 * of which opens WidgetActivity for a result, and the widget model that comes back is then
 * applied. onCreate sets mAppWidgetId from the host's EXTRA_APPWIDGET_ID or, in shortcut mode,
 * from the current time, and finishes at once if the ID is still invalid. setupUI starts
 * WidgetActivity with a request code. onActivityResult parses the JSON model it returns, stamps it
 * with mAppWidgetId, and then either updates the home-screen widget or broadcasts a shortcut
 * intent. onCreate sets isShortcut and mAppWidgetId, and the later steps read them.
 */
package us.renlavex.tasker.activities;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;

import com.google.gson.Gson;
import com.orhanobut.logger.Logger;

import io.filepicker.utils.BitmapUtils;

import java.lang.reflect.Field;

import us.renlavex.tasker.AppWidget;
import us.renlavex.tasker.R;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.models.Widget;

/**
 * Widget Type selection screen for configuring widgets between Device Control, Macro and Tasker Task
 */

public class WidgetSelectTypeActivity extends BaseActivity {

    /**
     * ID of the widget being configured, or a time-based ID in shortcut mode; it is written into
     * every launched intent and into the returned model.
     */
    protected int mAppWidgetId;
    /**
     * True when the runtime class's simple name contains "shortcut" in any letter case; this
     * switches result handling from widget update to shortcut broadcast.
     */
    protected boolean isShortcut;

    /**
     * Extra keys and request codes shared with WidgetActivity. The code tells it which command
     * type to configure, and the model comes back as JSON under WIDGET_MODEL_INTENT_DATA.
     */
    public static final String REQUEST_CODE_INTENT_DATA = "request_code";
    public static final String WIDGET_MODEL_INTENT_DATA = "widget_model";
    public static final int REQUEST_CODE_ON_WIDGET_MODEL = 12345;
    public static final int REQUEST_CODE_ON_MACRO_COMMAND = 12346;
    public static final int REQUEST_CODE_ON_TASKER_TASK = 12347;

    /**
     * Configure the AppWIdiget ID for this component
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        isShortcut = getClass().getSimpleName().toLowerCase().contains("shortcut");
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Without extras the field keeps its default of 0, which equals
            // AppWidgetManager.INVALID_APPWIDGET_ID, so the check below finishes the activity.
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (isShortcut) {
            // A shortcut has no ID from a widget host, so one is made from seconds since the
            // epoch: 5,000,000,000 ms gives 5,000,000. The modulo keeps the long within int range
            // before the cast.
            mAppWidgetId = (int) (System.currentTimeMillis() / 1000 % Integer.MAX_VALUE);
        }

        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // The framework requires the super call even when finishing right away
            super.onCreate(savedInstanceState);
            String message = getString(R.string.invalid_widget_id);
            showToastErrorMessage(message);
            Logger.e(message);
            finish();
        } else {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_choose_command_type);
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            // A canceled result is set first so that if the user backs out, the widget host
            // receives RESULT_CANCELED for this ID and drops the widget placement.
            setResult(RESULT_CANCELED, resultValue);

            // Try to autosize the activity for tablets
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;
            // Limits the dialog to 70% of the screen width or 300 dp, and to 50% of the height or
            // 320 dp, whichever is smaller. On a 1080 x 1920 px screen where dp2px(300) is 900 and
            // dp2px(320) is 960, the window is 756 x 960.
            int width = (int) Math.min(screenWidth * 0.7, dp2px(300));
            int height = (int) Math.min(screenHeight * .5, dp2px(320));
            getWindow().setLayout(width, height);
            setupUI();
        }
    }

    /**
     * Handle the activity result. Apply the returned widget model as widget or shortcut and finish
     *
     * @param requestCode - request code of the activity
     * @param resultCode  - result code of the activity
     * @param intentData  - intent data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intentData) {
        // Any other result code, a finishing activity, or a missing model leaves the dialog open
        // so the user can pick another type.
        if (resultCode == RESULT_OK) {
            if (!isFinishing()) {
                Widget dataModel = null;
                if (intentData != null) {
                    String widgetJson = intentData.getStringExtra(WIDGET_MODEL_INTENT_DATA);
                    if (widgetJson != null) {
                        Gson mGson = new Gson();
                        dataModel = mGson.fromJson(widgetJson, Widget.class);
                    }
                }
                if (dataModel != null) {
                    // The returned model's ID is overwritten with this activity's ID, so the saved
                    // widget or shortcut is keyed to the instance being configured.
                    dataModel.appWidgetId = mAppWidgetId;
                    if (isShortcut) {
                        Intent resultIntent = createShortcutIntent(dataModel);
                        // createShortcutIntent also stores the model and sets the intent as this
                        // activity's result before the broadcast.
                        getApplicationContext().sendBroadcast(resultIntent);
                    } else {
                        // Make sure we pass back the original appWidgetId
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                        // The host needs RESULT_OK together with the same EXTRA_APPWIDGET_ID it
                        // passed in to keep the new widget.
                        setResult(RESULT_OK, resultIntent);
                        AppWidget.updateAppWidgetAndIcon(this, AppWidgetManager.getInstance(this), dataModel);
                    }
                    finish();
                }
            }
        }
    }

    public void setupUI() {

        Button btnSingleDeviceSelect = (Button) findViewById(R.id.btn_cmd_type_device_control);
        // The three buttons differ only in the request code. Each button passes that code both as
        // an extra for WidgetActivity and as the startActivityForResult code.
        btnSingleDeviceSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(WidgetSelectTypeActivity.this, WidgetActivity.class);
                intent.putExtra(REQUEST_CODE_INTENT_DATA, REQUEST_CODE_ON_WIDGET_MODEL);
                intent.putExtra("BUNDLE_EXTRA_INT_WIDGET_ID", mAppWidgetId);
                startActivityForResult(intent, REQUEST_CODE_ON_WIDGET_MODEL);
            }
        });

        Button btnMacroSelect = (Button) findViewById(R.id.btn_cmd_type_macro);
        btnMacroSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WidgetSelectTypeActivity.this, WidgetActivity.class);
                intent.putExtra(REQUEST_CODE_INTENT_DATA, REQUEST_CODE_ON_MACRO_COMMAND);
                intent.putExtra("BUNDLE_EXTRA_INT_WIDGET_ID", mAppWidgetId);
                startActivityForResult(intent, REQUEST_CODE_ON_MACRO_COMMAND);
            }
        });

        Button btnTaskerTaskSelect = (Button) findViewById(R.id.btn_cmd_type_tasker_task);
        btnTaskerTaskSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(WidgetSelectTypeActivity.this, WidgetActivity.class);
                intent.putExtra(REQUEST_CODE_INTENT_DATA, REQUEST_CODE_ON_TASKER_TASK);
                intent.putExtra("BUNDLE_EXTRA_INT_WIDGET_ID", mAppWidgetId);
                startActivityForResult(intent, REQUEST_CODE_ON_TASKER_TASK);
            }
        });
    }

    /**
     * Create the shortcut intent that is to be broadcast to install the shortcut
     * <p>
     *
     * @param widget Widget data of the shortcut
     * @return Shortcut intent needing to be broadcast
     */
    private Intent createShortcutIntent(Widget widget) {
        Intent resultIntent = new Intent();
        /// Create the shortcut intent
        if (widget != null) {
            // Save the action in the local datastore
            DataManager.getInstance().addOrUpdateShortcut(widget);

            // Create shortcut Intent
            Intent shortcutIntent = new Intent(getApplicationContext(), TransparentShortcutActivity.class);

            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The ID is put as a long on both the launch intent and the result, so
            // LONG_SHORTCUT_ID has to be read with a long getter.
            shortcutIntent.putExtra("us.renlavex.tasker.extra.LONG_SHORTCUT_ID", (long) widget.appWidgetId);
            resultIntent.putExtra("us.renlavex.tasker.extra.LONG_SHORTCUT_ID", (long) widget.appWidgetId);
            resultIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);

            // A null or empty title sets no name extra.
            if (widget.title != null && widget.title.length() > 0) {
                resultIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, widget.title);
            }

            // Asks the launcher to accept a shortcut even when one with the same name already
            // exists.
            resultIntent.putExtra("duplicate", true);

            // Get the action icon
            try {
                // Dynamically get the resource
                if (widget.iconResourceName.startsWith("/") || widget.iconResourceName.startsWith("file://")) {
                    Bitmap resizedBitmap = BitmapUtils.decodeSampledBitmapFromFile(widget.iconResourceName, 192, 192); // Use a larger size
                    if (resizedBitmap != null) {
                        resultIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, resizedBitmap);
                    } else {
                        Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_launcher);
                        resultIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
                    }
                } else {
                    // Any other name is looked up by reflection as a static field of R.mipmap. A
                    // name with no such field throws and is caught below, and a non-positive value
                    // falls back to ic_launcher.
                    Class iconsClass = R.mipmap.class;
                    Field iconResource = iconsClass.getDeclaredField(widget.iconResourceName);
                    int iconValue = iconResource.getInt(null);
                    if (iconValue <= 0) {
                        iconValue = R.drawable.ic_launcher;
                    }
                    Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(this, iconValue);
                    resultIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_launcher);
                resultIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
            }
            /// Pass back the intent
            setResult(RESULT_OK, resultIntent);
        }
        // With a null widget, the returned intent is empty and no result is set.
        return resultIntent;
    }
}
