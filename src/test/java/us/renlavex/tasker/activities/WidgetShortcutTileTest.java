/*
 * Robolectric tests cover the three ways a code is sent outside Tasker, a home-screen widget, a
 * launcher shortcut and a quick-settings tile, each checked with lan.awaitCode on a fresh FakeLan.
 * configure drives the path that widgets and shortcuts share: the type screen starts
 * WidgetActivity, the test builds it, picks the first code, taps Done and returns its result to
 * the type screen. Tile tests seed the cached tile list before the service is created, or leave it
 * empty. The last two tests take a WidgetActivity icon from the camera or a picked picture, while
 * the screen is recreated or destroyed. Waiting and thread counting use TaskerTest.until and
 * TaskerTest.threads.
 */
package us.renlavex.tasker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.renlavex.tasker.activities.TaskerTest.threads;
import static us.renlavex.tasker.activities.TaskerTest.until;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.darsh.multipleimageselect.models.Image;
import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import us.renlavex.tasker.AppWidget;
import us.renlavex.tasker.R;
import us.renlavex.tasker.managers.CacheManager;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.models.QSTile;
import us.renlavex.tasker.service.ShortcutService;
import us.renlavex.tasker.service.qstileservice.BaseQuickSettingsService;

/** A widget, a shortcut and the quick-settings tile each send the code to the fake device. */
@RunWith(RobolectricTestRunner.class)
public class WidgetShortcutTileTest {
    private FakeLan lan;

    @Before
    public void setUp() throws Exception {
        lan = FakeLan.start();
    }

    @After
    public void tearDown() {
        lan.close();
    }

    /** Device control on the type screen, WidgetActivity with the code picked, Done; returns its result. */
    private Intent configure(WidgetSelectTypeActivity typeScreen) throws Exception {
        // The type screen only starts WidgetActivity; the test builds that activity itself from
        // the captured intent.
        typeScreen.findViewById(R.id.btn_cmd_type_device_control).performClick();
        Intent started = shadowOf(typeScreen).getNextStartedActivity();
        assertEquals(WidgetActivity.class.getName(), started.getComponent().getClassName());
        WidgetActivity editor = Robolectric.buildActivity(WidgetActivity.class, started).setup().get();
        // the only device is selected on its own
        until(() -> editor.selectedDevice != null);
        editor.findViewById(R.id.grpSelectCodeRow).performClick();
        MaterialDialog codes = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Index 0 picks the first code, which the widget test expects to be lan.codeInfo.
        codes.setSelectedIndex(0);
        codes.getActionButton(DialogAction.POSITIVE).performClick();
        editor.findViewById(R.id.btnDone).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The started intent carries the request code, so the editor's result reaches the type
        // screen's onActivityResult, and the type screen must then finish with a result of its
        // own.
        shadowOf(typeScreen).receiveResult(started, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        assertTrue(typeScreen.isFinishing());
        return shadowOf(typeScreen).getResultIntent();
    }

    @Test
    public void configuredWidgetTapSendsTheCode() throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        // The widget must be both created and bound to an AppWidgetProviderInfo naming AppWidget
        // before the configure screen can use its id.
        int widgetId = shadowOf(manager).createWidget(AppWidget.class, R.layout.app_widget);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(RuntimeEnvironment.getApplication(), AppWidget.class);
        shadowOf(manager).addBoundWidget(widgetId, info);

        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        WidgetSelectTypeActivity typeScreen = Robolectric.buildActivity(WidgetSelectTypeActivity.class, configure).setup().get();
        Intent result = configure(typeScreen);
        assertEquals(Activity.RESULT_OK, shadowOf(typeScreen).getResultCode());
        assertEquals(widgetId, result.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // The model is stored where the tap looks for it
        assertEquals(lan.codeInfo.id, DataManager.getInstance().getWidgetByWidgetID(widgetId).codeInfo.id);

        // The click fires the widget view's click action; idling the main looper runs what that
        // posts before the code is awaited.
        shadowOf(manager).getViewFor(widgetId).findViewById(R.id.imgIcon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        lan.awaitCode();
    }

    @Test
    public void createdShortcutSendsTheCode() throws Exception {
        Intent create = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        ShortcutSelectTypeActivity typeScreen = Robolectric.buildActivity(ShortcutSelectTypeActivity.class, create).setup().get();
        // The shortcut intent, taken from EXTRA_SHORTCUT_INTENT, must open
        // TransparentShortcutActivity, which starts ShortcutService.
        Intent shortcut = configure(typeScreen).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(TransparentShortcutActivity.class.getName(), shortcut.getComponent().getClassName());

        TransparentShortcutActivity launched = Robolectric.buildActivity(TransparentShortcutActivity.class, shortcut).setup().get();
        Intent service = shadowOf(launched).getNextStartedService();
        assertEquals(ShortcutService.class.getName(), service.getComponent().getClassName());
        // Counted before the service is created, so threads of that name left by other tests do
        // not change the result.
        long threadsBefore = threads("ShortcutServiceHandlerThread");
        ServiceController<ShortcutService> controller = Robolectric.buildService(ShortcutService.class, service).create().startCommand(0, 1);
        lan.awaitCode();
        // the send's thread ends with the service
        controller.destroy();
        until(() -> threads("ShortcutServiceHandlerThread") == threadsBefore);
    }

    @Test
    public void seededTileClickRunsItsOnAction() throws Exception {
        // Setting up MainActivity leaves the seeded tile list in the cache under QS_TILE_LIST_KEY.
        Robolectric.buildActivity(MainActivity.class).setup();
        // No screen sets a tile's actions: the test gives the seeded tile its ON code.
        ArrayList<QSTile> tiles = CacheManager.getListCacheData("QS_TILE_LIST_KEY", new TypeToken<ArrayList<QSTile>>() {}.getType());
        tiles.get(0).onDeviceInfo = lan.deviceInfo;
        tiles.get(0).onCodeInfo = lan.codeInfo;
        // Written back before the service is created, so the service reads tile 0 with its ON
        // device and code.
        CacheManager.saveListCacheData("QS_TILE_LIST_KEY", tiles);

        ServiceController<BaseQuickSettingsService> controller = Robolectric.buildService(BaseQuickSettingsService.class).create();
        BaseQuickSettingsService tileService = controller.get();
        tileService.onTileAdded();
        tileService.onClick();
        // After the click the label is the tile's name, a space, then the tile_state_on string.
        assertEquals(tiles.get(0).name + " " + tileService.getString(R.string.tile_state_on), tileService.getQsTile().getLabel().toString());
        lan.awaitCode();
    }
    // Before its entry is cached, the tile is added, listened to and tapped without a crash, and left as it is.
    @Test
    public void tileWithoutACachedEntryIsLeftAsItIs() {
        // MainActivity is never built here, so no tile list is cached.
        BaseQuickSettingsService tileService = Robolectric.buildService(BaseQuickSettingsService.class).create().get();
        tileService.onTileAdded();
        tileService.onStartListening();
        tileService.onClick();
        // The tile's label was never set, so it stays null.
        assertNull(tileService.getQsTile().getLabel());
    }

    /**
     * Widget id 5 goes in the extra; JUnit builds a new test instance for each test, so each gets
     * its own intent.
     */
    private final Intent edit = new Intent(RuntimeEnvironment.getApplication(), WidgetActivity.class).putExtra("BUNDLE_EXTRA_INT_WIDGET_ID", 5);

    // The camera gets a content:// URI it can write through, and the picture becomes the icon;
    // also when the screen is recreated while the camera is open.
    @Test
    public void cameraIconIsTakenThroughAContentUri() throws Exception {
        // The controller is kept so the screen can be recreated while the camera is open.
        ActivityController<WidgetActivity> screen = Robolectric.buildActivity(WidgetActivity.class, edit).setup();
        WidgetActivity camerasCaller = screen.get();
        camerasCaller.findViewById(R.id.iv_widget_icon).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(R.id.btn_icon_camera).performClick();
        Intent camera = shadowOf(camerasCaller).getNextStartedActivity();
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        // The recreated screen must still take the picture written to the URI the old screen
        // handed out.
        WidgetActivity editor = screen.recreate().get();

        // Writing a 64x64 PNG through the content resolver does what the camera app would.
        try (OutputStream out = editor.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Null data, since the picture is already at the output URI.
        shadowOf(editor).receiveResult(camera, Activity.RESULT_OK, null);
        // Done once the icon path points into the app's files directory.
        until(() -> editor.mSelectedIconResName.startsWith(editor.getFilesDir().getPath()));
    }

    // A picked picture still being decoded when the screen is destroyed is dropped, with no crash.
    @Test
    public void iconDecodedAfterTheScreenIsDestroyedIsDropped() throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picked.png");
        try (OutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ArrayList<Image> gallery = new ArrayList<>();
        gallery.add(new Image(picture.getPath()));
        // Paired by index with requests: a gallery result holding an "images" list for request
        // 14271, and a file URI for PICK_LOCAL_FILE_REQUEST_CODE.
        Intent[] picked = {new Intent().putParcelableArrayListExtra("images", gallery), new Intent().setData(Uri.fromFile(picture))};
        int[] requests = {14271, WidgetActivity.PICK_LOCAL_FILE_REQUEST_CODE};
        for (int i = 0; i < picked.length; i++) {
            ActivityController<WidgetActivity> screen = Robolectric.buildActivity(WidgetActivity.class, edit).setup();
            WidgetActivity editor = screen.get();
            // The result is delivered directly, then the screen is paused, stopped and destroyed
            // at once, while the picture is still being decoded.
            editor.onActivityResult(requests[i], Activity.RESULT_OK, picked[i]);
            screen.pause().stop().destroy();
            // Waits until the loading flag clears; the test passes if that happens with no
            // exception.
            until(() -> !editor.isShowLoadingDialog());
        }
    }
}
