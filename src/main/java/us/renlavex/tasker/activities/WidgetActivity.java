package us.renlavex.tasker.activities;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.InputType;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.darsh.multipleimageselect.activities.AlbumSelectActivity;
import com.darsh.multipleimageselect.models.Image;
import com.example.broadlinksdkdemo.CodeInfo;
import com.google.gson.Gson;
import com.orhanobut.logger.Logger;

import de.greenrobot.event.EventBus;

import io.filepicker.Filepicker;
import io.filepicker.models.FPFile;
import io.filepicker.utils.BitmapUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Random;

import us.renlavex.tasker.AppWidget;
import us.renlavex.tasker.R;
import us.renlavex.tasker.dialog.DialogSelectCloudResource;
import us.renlavex.tasker.dialog.DialogSelectWidgetIconResource;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.managers.SettingsManager;
import us.renlavex.tasker.models.Macro;
import us.renlavex.tasker.models.Widget;
import us.renlavex.tasker.service.MacroService;
import us.renlavex.tasker.utils.StringUtils;
import us.renlavex.tasker.utils.ViewUtils;

/**
 * Selection state such as isWidgetMacro, isWidgetTasker, selectedDevice, selectedCodeInfo and
 * isShortcut, and the views it uses, come from EditActivity; this class adds the widget title,
 * icon and the macro or task binding on top of them.
 */
public class WidgetActivity extends EditActivity {

    // region Constants
    public static final int PICK_LOCAL_FILE_REQUEST_CODE         = 7318;
    /**
     * onActivityResult dispatches on these codes and on the literal 14271 (gallery) and 601
     * (cloud), so all of them must stay distinct from each other and from the macro and Tasker
     * task pick codes.
     */
    public static final int TAKE_PICTURE_REQUEST_CODE            = 7320;
    public static final int PICK_BUILT_IN_ICONS_REQUEST_CODE     = 22921;
    /**
     * Result extra read from the built-in icon picker; its value is an R.mipmap field name.
     */
    public static final String PICK_WIDGET_ICON_NAME_KEY         = "extract-widget-icon-name";
    // endregion

    // region Fields
    protected int mAppWidgetId;
    /**
     * Either the stored Widget for this ID or a fresh one carrying only appWidgetId; on save in
     * non-editing mode it is replaced by a newly built Widget.
     */
    protected Widget mWidget;
    protected String mSelectedTitle = null;
    protected String mSelectedIconResName = "i200_spmini_cc_light_on";
    /**
     * Set from the stored Widget or a picker result; on save it is written only when isWidgetMacro
     * is set, and the macro branch is checked before the Tasker one.
     */
    protected String mMacroUUID;
    protected String mTaskerTaskUUID;
    /**
     * Serializes the finished Widget into the "widget_model" result extra.
     */
    protected Gson mGson = new Gson();
    /**
     * True when a Widget is stored for this ID or SettingsManager has settings for it; on save it
     * decides between updating mWidget in place and building a new one.
     */
    protected boolean isEditingMode;

    /**
     * Output URI handed to the camera, read back on the camera result instead of the returned
     * intent.
     */
    protected Uri mImgUriTakePicture;
    // endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final Intent intent = getIntent();

        if (intent == null) {
            finish();
        } else {
            int requestCode = intent.getIntExtra("request_code", 0);

            // REQUEST_CODE_ON_MACRO_COMMAND marks a macro widget and REQUEST_CODE_ON_TASKER_TASK a
            // Tasker widget. A stored Widget with a UUID sets the same flags below.
            if (requestCode == WidgetSelectTypeActivity.REQUEST_CODE_ON_MACRO_COMMAND) {
                isWidgetMacro = true;
            }

            if (requestCode == WidgetSelectTypeActivity.REQUEST_CODE_ON_TASKER_TASK) {
                isWidgetTasker = true;
            }

            // An ID of 0 is treated as absent, so mAppWidgetId keeps its default of 0 and the
            // check below finishes the activity.
            if (intent.hasExtra("BUNDLE_EXTRA_INT_WIDGET_ID")) {
                int widgetId = getIntent().getIntExtra("BUNDLE_EXTRA_INT_WIDGET_ID", 0);
                if (widgetId != 0) {
                    mAppWidgetId = widgetId;
                }
            }

            // 0 is AppWidgetManager's invalid ID, so there is no widget to configure.
            if (mAppWidgetId == 0) {
                finish();
            }

            mWidget = DataManager.getInstance().getWidgetByWidgetID(mAppWidgetId);

            // With no stored Widget, title and icon come from SettingsManager, and editing mode is
            // on only if settings exist for this ID.
            if (mWidget == null) {
                isEditingMode = SettingsManager.getInstance(this).hasWidgetSetting(mAppWidgetId);
                mSelectedTitle = SettingsManager.getInstance(this).getWidgetTitle(mAppWidgetId);
                mSelectedIconResName = SettingsManager.getInstance(this).getWidgetIcon(mAppWidgetId);
            } else {
                isEditingMode = true;
                mSelectedTitle = mWidget.title;
                mSelectedIconResName = mWidget.iconResourceName;
                mMacroUUID = mWidget.macroUUID;
                mTaskerTaskUUID = mWidget.taskerTaskUUID;
                // Device and code selections start empty here even when the stored Widget holds
                // them, so a code widget is validated and saved with whatever the user selects
                // now.
                selectedDevice = null;
                selectedCodeInfo = null;

                if (mMacroUUID != null) {
                    isWidgetMacro = true;
                }

                if (mTaskerTaskUUID != null) {
                    isWidgetTasker = true;
                }
            }

            // Guarantees mWidget is non-null so later code can set its fields in editing mode.
            if (mWidget == null) {
                mWidget = new Widget();
                mWidget.appWidgetId = mAppWidgetId;
            }

            // The flags and selections are set before super.onCreate runs, so anything the parent
            // does during creation already sees them.
            super.onCreate(savedInstanceState);
            if (savedInstanceState != null) {
                mImgUriTakePicture = savedInstanceState.getParcelable("mImgUriTakePicture");
            }

            // A widget host treats RESULT_CANCELED with the widget ID as an abandoned
            // configuration; leaving by back press keeps this result, and a successful save
            // replaces it with RESULT_OK.
            final Intent cancelResultValue = new Intent();
            cancelResultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_CANCELED, cancelResultValue);
            setupFilePicker();
        }
    }

    @Override
    protected void onDestroy() {
        // Views are cleared here; performUpdateWidgetIcon and the icon decode callbacks check
        // ivWidgetIcon for null before using it.
        ivWidgetIcon = null;
        tvWidgetTitle = null;
        btnWidgetTitle = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cloud bitmap events reach this activity only between onResume and onPause; register and
        // unregister must stay paired to avoid duplicate registration.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera may outlive this instance, so its output URI is kept for the new one.
        outState.putParcelable("mImgUriTakePicture", mImgUriTakePicture);
    }

    @Override
    protected void onMenuItemSaveClicked() {
        final boolean isValid = validateWidget();

        if (isValid) {
            // In editing mode the existing Widget is updated in place, and each kind clears the
            // other kinds' fields so only one binding is stored. A widget flagged as both macro
            // and Tasker is saved as a macro.
            if (isEditingMode) {
                if (isWidgetMacro) {
                    mWidget.title = mSelectedTitle;
                    mWidget.iconResourceName = mSelectedIconResName;
                    mWidget.deviceInfo = null;
                    mWidget.codeInfo = null;
                    mWidget.macroUUID = mMacroUUID;
                    mWidget.taskerTaskUUID = null;
                } else if (isWidgetTasker) {
                    mWidget.title = mSelectedTitle;
                    mWidget.iconResourceName = mSelectedIconResName;
                    mWidget.deviceInfo = null;
                    mWidget.codeInfo = null;
                    mWidget.macroUUID = null;
                    mWidget.taskerTaskUUID = mTaskerTaskUUID;
                } else {
                    mWidget.title = mSelectedTitle;
                    mWidget.iconResourceName = mSelectedIconResName;
                    mWidget.deviceInfo = selectedDevice;
                    mWidget.codeInfo = selectedCodeInfo;
                    mWidget.macroUUID = null;
                    mWidget.taskerTaskUUID = null;
                }
            }

            // The constructor takes ID, icon, title, device, code, macro UUID and Tasker task UUID
            // in that order; only the arguments for the chosen kind are non-null.
            if (!isEditingMode) {
                if (isWidgetMacro) {
                    mWidget = new Widget(mAppWidgetId, mSelectedIconResName, mSelectedTitle, null, null, mMacroUUID, null);
                } else if (isWidgetTasker) {
                    mWidget = new Widget(mAppWidgetId, mSelectedIconResName, mSelectedTitle, null, null, null, mTaskerTaskUUID);
                } else {
                    mWidget = new Widget(mAppWidgetId, mSelectedIconResName, mSelectedTitle, selectedDevice, selectedCodeInfo, null, null);
                }
            }

            mWidget.appWidgetId = mAppWidgetId;

            final Intent resultIntent = new Intent();
            resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            // The host side can rebuild the Widget from this JSON string together with the widget
            // ID.
            resultIntent.putExtra("widget_model", mGson.toJson(mWidget));
            setResult(RESULT_OK, resultIntent);

            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            // Refreshes the home-screen widget right away rather than waiting for the next update.
            AppWidget.updateAppWidgetAndIcon(this, appWidgetManager, mWidget);

            finish();
        }
    }

    @Override
    protected void setupUI() {
        super.setupUI();
        btnTestCode.setText(getString(R.string.test_widget));
        updateSelectedMacroOrTaskerTask();
        // The plugin name is the default title; selectCode compares against it to decide whether a
        // chosen code may rename the widget.
        if (mSelectedTitle == null) {
            mSelectedTitle = getString(R.string.plugin_name);
        }

        btnWidgetTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onChangeWidgetTitleClicked();
            }
        });

        ivWidgetIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onChangeWidgetIconClicked();
            }
        });

        // If the stored icon name cannot be drawn, the default light icon is searched for and
        // shown instead.
        boolean hasIcon = performUpdateWidgetIcon();
        if (!hasIcon) {
            autoSelectDefaultIcon();
        }
        updateWidgetTitle(mSelectedTitle);
    }

    /**
     * Refreshes both labels: the macro label shows the macro name looked up by UUID, or the
     * invalid-macro text when the macro is gone or unnamed; the Tasker label shows the UUID
     * itself.
     */
    protected void updateSelectedMacroOrTaskerTask() {
        if (mMacroUUID != null) {
            final Macro widgetMacro = DataManager.getInstance().getMacroByUUID(mMacroUUID);
            if (widgetMacro != null &&
                    widgetMacro.name != null) {
                txtSelectedMacroValue.setText(getString(R.string.executing_scene, widgetMacro.name));
            } else {
                txtSelectedMacroValue.setText(R.string.invalid_macro);
            }
        }

        if (mTaskerTaskUUID != null) {
            final String taskerTaskText =  getString(R.string.executing_tasker_task, mTaskerTaskUUID);
            txtSelectedTaskerTaskValue.setText(taskerTaskText);
        }
    }

    @Override
    protected void onBtnTestCode(View view) {
        // Testing follows the same priority as saving: macro first, then Tasker task, then the
        // parent's code test.
        if (mMacroUUID != null) {
            final Intent macroIntent = new Intent(this, MacroService.class);
            macroIntent.putExtra("MacroServiceUUID", mMacroUUID);
            macroIntent.putExtra("MacroServiceExecutedBy", getClass().getSimpleName());
            startService(macroIntent);
        } else if (mTaskerTaskUUID != null) {
            executeTaskerTask(mTaskerTaskUUID, null);
        } else {
            super.onBtnTestCode(view);
        }
    }

    /**
     * Checks in order and stops at the first failure: a non-empty icon name, then a UUID for macro
     * or Tasker widgets, then validateSelectedCode for code widgets. For example, a macro widget
     * with an icon but a null mMacroUUID shows the select-macro toast and returns false.
     */
    protected boolean validateWidget() {
        boolean isValid = false;

        if (mSelectedIconResName != null && mSelectedIconResName.length() > 0) {
            if (isWidgetMacro && StringUtils.isNull(mMacroUUID)) {
                showToastErrorMessage(getString(R.string.validation_please_select_valid_macro));
            } else if (isWidgetTasker && StringUtils.isNull(mTaskerTaskUUID)) {
                showToastErrorMessage(getString(R.string.validation_please_select_valid_tasker_task));
            } else {
                if (!isWidgetMacro && !isWidgetTasker) {
                    isValid = validateSelectedCode(selectedCodeInfo);
                    if (!isValid) {
                        return isValid;
                    } else {
                        isValid = true;
                    }
                } else {
                    isValid = true;
                }
            }
        } else {
            showToastErrorMessage(getString(R.string.validation_please_select_icon));
        }
        return isValid;
    }

    /**
     * Scans the R.mipmap fields by reflection and takes the first whose lowercased name contains
     * "spmini_cc_light_on". getDeclaredFields has no fixed order, so if several names match, which
     * one wins is not fixed. With no match the icon name stays unchanged.
     */
    protected void autoSelectDefaultIcon() {
        Field[] fields = R.mipmap.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                String iconName = field.getName();
                if (iconName != null && iconName.toLowerCase().contains("spmini_cc_light_on")) {
                    mSelectedIconResName = iconName;
                    performUpdateWidgetIcon();
                    return;
                }
            } catch (Exception e) {
                // Ignored
            }
        }
    }

    protected boolean performUpdateWidgetIcon() {
        boolean isSuccess = false;
        if (ivWidgetIcon != null && mSelectedIconResName != null) {
            try {
                if (!mSelectedIconResName.startsWith("/") && !mSelectedIconResName.startsWith("file://")) {
                    int iconResourceId = R.mipmap.class.getDeclaredField(mSelectedIconResName).getInt(null);
                    ivWidgetIcon.setImageDrawable(getResources().getDrawable(iconResourceId));
                    isSuccess = true;
                } else {
                    final Bitmap resizedBitmap = BitmapUtils.decodeSampledBitmapFromFile(mSelectedIconResName);
                    ivWidgetIcon.setImageBitmap(resizedBitmap);
                    if (resizedBitmap != null) {
                        isSuccess = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isSuccess;
    }

    /**
     * Stores the title even when empty; an empty or null title hides the label and is saved as is.
     */
    protected void updateWidgetTitle(String title) {
        mSelectedTitle = title;
        if (mSelectedTitle != null && mSelectedTitle.length() > 0) {
            tvWidgetTitle.setText(mSelectedTitle);
            tvWidgetTitle.setVisibility(View.VISIBLE);
        } else {
            tvWidgetTitle.setVisibility(View.GONE);
        }
    }

    /**
     * The Filepicker key is chosen anew each time the activity is created.
     */
    protected void setupFilePicker() {
        String apiKey = getRandomKey();
        Filepicker.setKey(apiKey);
        Filepicker.setAppName(getString(R.string.app_name));
    }


    /**
     * nextInt(count) returns 0 to count-1 with equal chance, so each of the seven entries is
     * picked with probability one in seven.
     */
    private String getRandomKey() {
        ArrayList<String> mApiKeyArray = new ArrayList<String>();
        mApiKeyArray.add("YOUR_FILEPICKER_API_KEY_1");
        mApiKeyArray.add("YOUR_FILEPICKER_API_KEY_2");
        mApiKeyArray.add("YOUR_FILEPICKER_API_KEY_3");
        mApiKeyArray.add("YOUR_FILEPICKER_API_KEY_4");
        mApiKeyArray.add("YOUR_FILEPICKER_API_KEY_5");
        mApiKeyArray.add("YOUR_FILEPICKER_API_KEY_6");
        mApiKeyArray.add("YOUR_FILEPICKER_API_KEY_7");
        int count = mApiKeyArray.size();
        Random rand = new Random();
        int randomNum = rand.nextInt(count);
        return mApiKeyArray.get(randomNum);
    }

    /**
     * Each button passes its service identifier to Filepicker; the picked file comes back under
     * request code 601.
     */
    private void showDialogChooseCloudResources() {
        DialogSelectCloudResource dialog = new DialogSelectCloudResource(this) {
            @Override
            public void onGoogleDriveClick() {
                startCloudFilePicker("GOOGLE_DRIVE");
            }

            @Override
            public void onOneDriveClick() {
                startCloudFilePicker("SKYDRIVE");
            }

            @Override
            public void onDropboxClick() {
                startCloudFilePicker("DROPBOX");
            }

            @Override
            public void onAmazonCloudDriveClick() {
                startCloudFilePicker("CLOUDDRIVE");
            }

            @Override
            public void onBoxClick() {
                startCloudFilePicker("BOX");
            }
        };
        dialog.show();
    }

    /**
     * Each source starts its own activity with its own request code, and every result is handled
     * in onActivityResult.
     */
    private void showDialogChooseIcon() {
        DialogSelectWidgetIconResource dialog = new DialogSelectWidgetIconResource(this) {
            @Override
            public void onCloudStorageClick() {
                showDialogChooseCloudResources();
            }

            @Override
            public void onLocalFileClick() {
                final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, PICK_LOCAL_FILE_REQUEST_CODE);
            }

            @Override
            public void onCameraClick() {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Each capture writes to the same "Pic.jpg" in external storage and overwrites the
                // previous one. The authority package name plus ".fileprovider" must match the
                // FileProvider declared for the app, or getUriForFile throws.
                File photo = new File(Environment.getExternalStorageDirectory(), "Pic.jpg");
                mImgUriTakePicture = FileProvider.getUriForFile(WidgetActivity.this, getPackageName() + ".fileprovider", photo);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mImgUriTakePicture);
                startActivityForResult(intent, TAKE_PICTURE_REQUEST_CODE);
            }

            @Override
            public void onGalleryClick() {
                Intent intent = new Intent(WidgetActivity.this, AlbumSelectActivity.class);
                // Limits the album picker to a single image; only the first path of the result is
                // used.
                intent.putExtra("limit", 1);
                startActivityForResult(intent, 14271);
            }

            @Override
            public void onBuiltIconClick() {
                final Intent intent = PickWidgetIconActivity.getInstance(WidgetActivity.this);
                startActivityForResult(intent, PICK_BUILT_IN_ICONS_REQUEST_CODE);
            }
        };
        dialog.show();
    }

    /**
     * Restricts Filepicker to the one chosen service and to image MIME types.
     */
    protected void startCloudFilePicker(String service) {
        Intent intent = new Intent(this, Filepicker.class);
        String[] services = { service };
        String[] mimetypes = { "image/*" };
        intent.putExtra("services", services);
        intent.putExtra("mimetype", mimetypes);
        startActivityForResult(intent, 601);
    }

    @Override
    protected void selectCode(CodeInfo codeInfo) {
        // A null code or a destroyed activity is ignored. Otherwise the title is replaced by the
        // code's suggested name only while it still equals the default, compared ignoring case, so
        // a title the user typed is kept.
        if (codeInfo == null || checkActivityDestroyed()) {
            return;
        } else {
            super.selectCode(codeInfo);
            boolean isDefaultTitle = mSelectedTitle.equalsIgnoreCase(getString(R.string.plugin_name));
            if (isDefaultTitle) {
                updateWidgetTitle(codeInfo.suggestedNameForIcon());
            }
        }
    }

    protected void onChangeWidgetIconClicked() {
        showDialogChooseIcon();
    }

    /**
     * isShortcut switches the dialog texts between shortcut and widget wording; the input is
     * prefilled with the current title and may be left empty.
     */
    protected void onChangeWidgetTitleClicked() {
        new MaterialDialog.Builder(this)
                .title(isShortcut? R.string.edit_shortcut_title : R.string.edit_widget_title)
                .content(isShortcut? R.string.edit_shortcut_title_details : R.string.edit_widget_title_details)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input(getString(R.string.edit_widget_title_hint), mSelectedTitle, true, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        updateWidgetTitle(input.toString());
                        dialog.dismiss();
                    }
                })
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive after the activity is destroyed are dropped before any view is
        // touched.
        if (checkActivityDestroyed()) {
            return;
        }

        if (resultCode != RESULT_OK) {
            return;
        }

        // The camera result is handled before the null-data check because a capture written to
        // EXTRA_OUTPUT can return no intent; the image is read from the stored URI.
        if (requestCode == TAKE_PICTURE_REQUEST_CODE) {
            showLoadingDialog();
            try {
                Uri selectedImageUri = mImgUriTakePicture;
                handleSelectedImageUri(selectedImageUri);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return;
        }

        if (data == null) {
            return;
        }

        // A result without the name extra keeps the previous icon name but still redraws it,
        // falling back to the default on failure.
        if (requestCode == PICK_BUILT_IN_ICONS_REQUEST_CODE) {
            if (data.hasExtra(WidgetActivity.PICK_WIDGET_ICON_NAME_KEY)) {
                mSelectedIconResName = data.getStringExtra(WidgetActivity.PICK_WIDGET_ICON_NAME_KEY);
            }
            boolean success = performUpdateWidgetIcon();
            if (!success) {
                autoSelectDefaultIcon();
            }
            return;
        } else if (requestCode == 14271) {
            if (data.hasExtra("images")) {
                try {
                    final ArrayList<Image> images = data.getParcelableArrayListExtra("images");
                    if (images != null && images.size() > 0 && images.get(0).path != null) {
                        showLoadingDialog();
                        final String imageFilePath = images.get(0).path;
                        handleMultiSelectImageFilePath(imageFilePath);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return;
        } else if (requestCode == 601) {
            if (data.hasExtra("fpfile")) {
                showLoadingDialog();
                ArrayList<FPFile> fpFiles = data.getParcelableArrayListExtra("fpfile");
                FPFile fpFile = fpFiles.get(0);
                if (fpFile != null &&
                        fpFile.getUrl() != null) {
                    int iconSizePixel = ViewUtils.convertDPtoPixel(this, 48);
                    BitmapUtils.loadBitmapFromUrl(fpFile.getUrl(), this, iconSizePixel);
                }
            }
            return;
        }

        // A local pick returns a content URI, decoded the same way as a camera capture.
        if (requestCode == PICK_LOCAL_FILE_REQUEST_CODE && data != null) {
            showLoadingDialog();
            try {
                Uri selectedImageUri = data.getData();
                handleSelectedImageUri(selectedImageUri);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == PICK_MACRO_REQUEST_CODE && data != null) {
            // The PICK_MACRO_REQUEST_CODE result carries the chosen macro UUID. The
            // PICK_TASKER_TASK_REQUEST_CODE one below carries the Tasker task UUID.
            mMacroUUID = data.getStringExtra("BUNDLE_EXTRA_STRING_MACRO_UUID");
            updateSelectedMacroOrTaskerTask();
        }

        if (requestCode == PICK_TASKER_TASK_REQUEST_CODE && data != null) {
            mTaskerTaskUUID = data.getStringExtra("BUNDLE_EXTRA_STRING_TASKER_TASK_UUID");
            updateSelectedMacroOrTaskerTask();
        }
    }

    /**
     * Decodes the file off the main thread within a 48 dp square, saves it as an app gallery file
     * and stores the returned name. The UI thread then shows the bitmap and redraws from the
     * stored name, falling back to the default icon. If decoding gives null, the name is unchanged
     * and the previous icon is redrawn.
     */
    private void handleMultiSelectImageFilePath(final String imageFilePath) {
        if (imageFilePath != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final int iconSizePixel = ViewUtils.convertDPtoPixel(WidgetActivity.this, 48);
                    final Bitmap resizedBitmap = BitmapUtils.decodeSampledBitmapFromFile(imageFilePath, iconSizePixel, iconSizePixel);
                    if (resizedBitmap != null) {
                        mSelectedIconResName = BitmapUtils.saveBitmapToPerAppGalleryFile(WidgetActivity.this, resizedBitmap);
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (resizedBitmap != null && ivWidgetIcon != null) {
                                ivWidgetIcon.setImageBitmap(resizedBitmap);
                            }
                            boolean success = performUpdateWidgetIcon();
                            if (!success) {
                                autoSelectDefaultIcon();
                            }
                            dismissLoadingDialog();
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Same flow as the gallery path but decodes through the content resolver, so it serves both
     * camera and local-file URIs. A null URI starts nothing.
     */
    private void handleSelectedImageUri(final Uri imageUri) {
        if (imageUri != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final int iconSizePixel = ViewUtils.convertDPtoPixel(WidgetActivity.this, 48);
                    final Bitmap resizedBitmap = BitmapUtils.decodeUri(imageUri, getContentResolver(), WidgetActivity.this, iconSizePixel);
                    if (resizedBitmap != null) {
                        mSelectedIconResName = BitmapUtils.saveBitmapToPerAppGalleryFile(WidgetActivity.this, resizedBitmap);
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (resizedBitmap != null && ivWidgetIcon != null) {
                                ivWidgetIcon.setImageBitmap(resizedBitmap);
                            }
                            boolean success = performUpdateWidgetIcon();
                            if (!success) {
                                autoSelectDefaultIcon();
                            }
                            dismissLoadingDialog();
                        }
                    });
                }
            }).start();
        }
    }

    // Posted through EventBus when a cloud icon has been loaded
    public void onEventMainThread(Bitmap resizedBitmap) {
        // A null bitmap falls back to the default icon; otherwise the bitmap is saved as a gallery
        // file whose name becomes the icon, then redrawn.
        Logger.d("Broadlink Tasker", "Load icon from cloud - Bitmap loaded");
        if (resizedBitmap == null) {
            autoSelectDefaultIcon();
            dismissLoadingDialog();
        } else {
            mSelectedIconResName = BitmapUtils.saveBitmapToPerAppGalleryFile(this, resizedBitmap);
            boolean success = performUpdateWidgetIcon();
            if (!success) {
                autoSelectDefaultIcon();
            }
            dismissLoadingDialog();
        }
    }

    // Posted through EventBus when a cloud icon could not be loaded
    public void onEventMainThread(Drawable drawable) {
        // A Drawable event only signals failure, so the default icon is restored and the loading
        // dialog closed.
        Logger.d("Broadlink Tasker", "Load icon from cloud - Can't load bitmap");
        autoSelectDefaultIcon();
        dismissLoadingDialog();
    }

}
