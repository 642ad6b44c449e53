/*
 * Checks the code screens end to end against a fake device and the cloud server on loopback. setUp
 * starts FakeLan and builds the code list after pointing discovery at the fake, so the list sees
 * the fake's device and its one code. Helpers tap views by real touch events and finish the save
 * dialog. Each test then opens a screen, drives it, and checks the stored code in DataManager.
 */
package us.renlavex.tasker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.renlavex.tasker.activities.TaskerTest.until;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.StringUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import cloud.CloudServer;
import us.renlavex.tasker.R;
import us.renlavex.tasker.managers.CacheManager;
import us.renlavex.tasker.managers.DataManager;

/** The code screens: list, paste, catalogue, learn, e-Control import. */
@RunWith(RobolectricTestRunner.class)
public class CodesTest {
    /**
     * Both the pasted Pronto code and the catalogue's Mute code must convert to the code in
     * CONVERTED.
     */
    private static final String PRONTO = "0000 006D 0002 0000 0156 00AB 0015 0040";
    private static final String CONVERTED = "260006000001279312370d05";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A fresh fake device and stored code for each test, closed in tearDown.
     */
    private FakeLan lan;
    private CodeListActivity list;

    @Before
    public void setUp() throws Exception {
        lan = FakeLan.start();
        // Discovery is pointed at the fake before the list is built, so the list's first lookup
        // finds it.
        CacheManager.saveStringCacheData("BROADLINK_DISCOVERY_ADDRESS", lan.deviceInfo.lanaddr);
        list = Robolectric.buildActivity(CodeListActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        lan.close();
    }

    /** Taps the middle of the view where the window has laid it out, as a finger does. */
    private static void touch(View view) {
        // Idling first lets layout and any pending posts finish, so the view's position in the
        // window is real.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and up carry the same time, so this is a tap and not a long press. Both go to the
        // root view, which routes them to whatever sits under that point.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        // Idling afterwards lets the click handler run and start its activity or dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private Intent open(int button) {
        touch(list.findViewById(button));
        Intent started = shadowOf(list).getNextStartedActivity();
        assertNotNull("the button opened nothing", started);
        return started;
    }

    /** Names the code in the save dialog, saves, and returns the stored code of that name. */
    private CodeInfo saveAs(PasteCodeActivity activity, String name) {
        activity.findViewById(R.id.btnDone).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_code_name)).setText(name);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return DataManager.getInstance().getCodeInfoWithName(name);
    }

    @Test
    public void codeListTapOpensTheEditorThatTestsAndRenames() throws Exception {
        ListView listView = list.findViewById(R.id.listView);
        // This waits until the list's adapter holds the single code that FakeLan stored.
        until(() -> listView.getAdapter() != null && listView.getAdapter().getCount() == 1);
        touch(listView.getChildAt(0));
        Intent edit = shadowOf(list).getNextStartedActivity();
        EditCodeInfoActivity editor = Robolectric.buildActivity(EditCodeInfoActivity.class, edit).setup().get();
        assertEquals(FakeLan.CODE, ((TextView) editor.findViewById(R.id.txtCodeValue)).getText().toString());

        // The test button asks for confirmation. awaitCode then blocks until the fake device has
        // received the code.
        editor.findViewById(R.id.btnTestCode).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        lan.awaitCode();

        ((EditText) editor.findViewById(R.id.edtCodeNameValue)).setText("TV power");
        editor.findViewById(R.id.btnDone).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The code is looked up by id, because its name has changed; renaming must also set the
        // renamed flag.
        CodeInfo renamed = DataManager.getInstance().getCodeInfoWithId(lan.codeInfo.id);
        assertEquals("TV power", renamed.name);
        assertTrue(renamed.renamed);
        // Handing the editor's result back to the list makes it reload, and the new name then
        // shows in the first row.
        shadowOf(list).receiveResult(edit, Activity.RESULT_OK, null);
        until(() -> "TV power".equals(((CodeInfo) listView.getAdapter().getItem(0)).name));
    }

    // Queries typed in turn each show their own codes, although the view stores the text after it reports it.
    @Test
    public void eachTypedQueryShowsItsCodes() throws Exception {
        for (String name : new String[]{"TV power", "TV volume", "Amp volume"}) {
            CodeInfo code = new CodeInfo(name, FakeLan.CODE, lan.deviceInfo.mac);
            // Using the name as the id gives three distinct ids. With FakeLan's code that makes
            // the four rows awaited below.
            code.id = name;
            DataManager.getInstance().addOrUpdateCodeInfo(code);
        }
        CodeListActivity codes = Robolectric.buildActivity(CodeListActivity.class).setup().get();
        ListView listView = codes.findViewById(R.id.listView);
        until(() -> listView.getAdapter() != null && listView.getAdapter().getCount() == 4);
        EditText box = codes.findViewById(R.id.search_bar_text);
        touch(box);
        for (int i = 0; i < 20; i++) {
            // Each query must match two codes, with the named one listed first. Alternating
            // queries 20 times would catch a list that still shows the results of the previous
            // text.
            String query = i % 2 == 0 ? "tv" : "volume", first = i % 2 == 0 ? "TV power" : "Amp volume";
            box.setText(query);
            until(() -> listView.getAdapter().getCount() == 2 && first.equals(((CodeInfo) listView.getAdapter().getItem(0)).name));
        }
    }

    @Test
    public void pastedProntoCodeIsConvertedAndSaved() throws Exception {
        // Paste opens its input dialog at start. The Pronto text typed there is converted, and
        // then saved under a name.
        PasteCodeActivity activity = Robolectric.buildActivity(PasteCodeActivity.class, open(R.id.btn_paste_code)).setup().get();
        MaterialDialog input = (MaterialDialog) ShadowDialog.getLatestDialog();
        input.getInputEditText().setText(PRONTO);
        input.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(CONVERTED, saveAs(activity, "Pasted").code);
    }

    /**
     * find() searches depth first and returns the first TextView whose whole text equals the given
     * text, or null.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void tap(View tree, String text) {
        touch(find(tree, text));
    }

    @Test
    public void catalogueCodeFromTheCloudIsPickedAndSaved() throws Exception {
        // The server binds a free port, and its base URL is cached so the browser fetches the
        // catalogue from it. The finally block stops the server even when an assertion fails.
        CloudServer server = new CloudServer(0, new File("stubs/cloud/catalogue.json"));
        server.start();
        CacheManager.saveStringCacheData("API_BASE_URL", server.baseUrl());
        try {
            BrowseCodeActivity browse = Robolectric.buildActivity(BrowseCodeActivity.class, open(R.id.btn_browse_code)).setup().get();
            View tree = browse.findViewById(R.id.tree_container);
            until(() -> find(tree, "TV") != null);
            EditText box = browse.findViewById(R.id.search_bar_text);
            touch(box);
            // While any query is typed, the exact "TV" row is absent. "Sample TV" appears only for
            // "mute" and not for "zzz", so each round checks that the tree follows the latest
            // text.
            for (int i = 0; i < 10; i++) {
                boolean mute = i % 2 == 0;
                box.setText(mute ? "mute" : "zzz");
                until(() -> find(tree, "TV") == null && (find(tree, "Sample TV") != null) == mute);
            }
            // Clearing the query brings back the full tree. The three taps then open the category
            // and the device, and pick the code.
            box.setText("");
            tap(tree, "TV");
            tap(tree, "Sample TV");
            tap(tree, "Mute");
            Intent picked = shadowOf(browse).getNextStartedActivity();
            PasteCodeActivity activity = Robolectric.buildActivity(PasteCodeActivity.class, picked).setup().get();
            assertEquals(CONVERTED, saveAs(activity, "Mute").code);
            // Once the picked code's result is handed back, the browser finishes with that same
            // RESULT_OK.
            shadowOf(browse).receiveResult(picked, Activity.RESULT_OK, null);
            assertEquals(Activity.RESULT_OK, shadowOf(browse).getResultCode());
        } finally {
            server.stop();
        }
    }

    // Learn opens the learn form; the code the device learned is named, stored and selected.
    @Test
    public void learnedCodeIsNamedAndStored() throws Exception {
        PasteCodeActivity activity = Robolectric.buildActivity(PasteCodeActivity.class, open(R.id.btn_learn_code)).setup().get();
        // Unlike paste, learn opens no dialog at start.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        // As a user does, Learn is tapped once the device row shows the device online (its SDK is then ready).
        TextView status = activity.findViewById(R.id.txtSelectDeviceStatus);
        until(() -> "Online".contentEquals(status.getText()));
        activity.findViewById(R.id.btnLearnCode).performClick();
        // This waits until either an error toast appears or the fake is learning and the countdown
        // has started. The next line then fails if a toast appeared.
        until(() -> ShadowToast.getTextOfLatestToast() != null || lan.device.learning && activity.countDownTimer != null);
        assertNull("the app's error", ShadowToast.getTextOfLatestToast());
        // The learned code is put on the fake only after learning has begun. The loop advances the
        // looper one second at a time, up to 12 times, until the name dialog appears.
        lan.device.learnedCode = StringUtil.hexStringToByteArray("260008000102030405060d05");
        for (int i = 0; i < 12 && ShadowDialog.getLatestDialog().findViewById(R.id.edt_code_name) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        MaterialDialog name = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.edt_code_name)).setText("Learned");
        name.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("Learned", activity.selectedCodeInfo.name);

        activity.findViewById(R.id.btnDone).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        CodeInfo learned = DataManager.getInstance().getCodeInfoWithName("Learned");
        assertEquals("260008000102030405060d05", learned.code);
        // The stored code records the MAC of the device that learned it.
        assertEquals(lan.deviceInfo.mac, learned.learnedByMac);
    }

    // The six shared files of the e-Control app are imported when EditActivity starts; IR codes are trimmed.
    @Test
    public void eControlSharedDataIsImported() throws Exception {
        // Installing a package with this name makes the app treat the e-Control app as present.
        PackageInfo eControl = new PackageInfo();
        eControl.packageName = "com.broadlink.rmt";
        eControl.applicationInfo = new ApplicationInfo();
        eControl.applicationInfo.packageName = eControl.packageName;
        shadowOf(app.getPackageManager()).installPackage(eControl);
        File shared = new File(Environment.getExternalStorageDirectory(), "broadlink/newremote/SharedData");
        // mkdirs must return true, which shows the directory did not already exist.
        assertTrue(shared.mkdirs());
        // These are the six shared JSON files. The IR code list is the same as in
        // BroadlinkDeviceTest's trimming test, with 38 being 0x26.
        String[][] files = {{"jsonDevice", "[{\"id\":1,\"mac\":\"b4:43:0d:11:22:33\",\"name\":\"Hall RM\"}]"},
                {"jsonSubIr", "[{\"id\":5,\"deviceId\":1,\"name\":\"TV\",\"type\":1}]"},
                {"jsonButton", "[{\"id\":7,\"subIRId\":5,\"name\":\"Power\",\"type\":0,\"index\":0}]"},
                {"jsonIrCode", "[{\"buttonId\":7,\"code\":[38,0,4,0,1,2,13,5,0,0,0,0],\"delay\":0,\"order\":0}]"},
                {"jsonScene", "[]"}, {"jsonShortcut", "[]"}};
        for (String[] file : files) {
            Files.writeString(new File(shared, file[0]).toPath(), file[1]);
        }
        // Building EditActivity starts the import. The button's id 7 becomes the imported code's
        // id, so the test waits for that id.
        Robolectric.buildActivity(EditActivity.class).setup();
        until(() -> DataManager.getInstance().getCodeInfoWithId("7") != null);
        // The code is trimmed to its stated length, and its device is stored under the MAC and
        // name from the device file.
        assertEquals("2600040001020d05", DataManager.getInstance().getCodeInfoWithId("7").code);
        assertEquals("Hall RM", DataManager.getInstance().getDeviceInfoWithMac("b4:43:0d:11:22:33").name);
    }
}
