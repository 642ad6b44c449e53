/*
 * Tests nearby sharing between the app and a peer Blaubot that the test runs itself. The peer
 * subscribes to one channel and queues every message it gets, decoded as SocketDataWrapper, for
 * awaitShared to search; setUp starts MainActivity, checks that it asks for BlaubotService and
 * builds the service from that intent. Outgoing shares go as in the app: open clicks a share row,
 * the share screen sets its result, and returnResult hands it to MainActivity, which then sends
 * it. Incoming data is published on the peer's channel and checked in DataManager or in what
 * BlaubotService posts on the default EventBus.
 */
package us.renlavex.tasker.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceInfo;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;
import eu.hgross.blaubot.core.Blaubot;
import eu.hgross.blaubot.core.BlaubotFactory;
import eu.hgross.blaubot.messaging.IBlaubotChannel;
import us.renlavex.tasker.AppWidget;
import us.renlavex.tasker.R;
import us.renlavex.tasker.activities.share.ShareCodeInfoActivity;
import us.renlavex.tasker.activities.share.ShareWidgetActivity;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.models.BlaubotDataReceivedEvent;
import us.renlavex.tasker.models.Macro;
import us.renlavex.tasker.models.SocketDataWrapper;
import us.renlavex.tasker.models.Widget;
import us.renlavex.tasker.models.share.ShareCodeList;
import us.renlavex.tasker.models.share.ShareMacroList;
import us.renlavex.tasker.models.share.ShareWidget;
import us.renlavex.tasker.service.BlaubotService;

/** The hub shares through BlaubotService with a peer Blaubot on 127.0.0.2, and stores what the peer shares. */
@RunWith(RobolectricTestRunner.class)
public class NearbyShareTest {
    /**
     * Filled from the peer's subscription callback and drained by awaitShared; a blocking queue
     * lets the test wait for messages with a timeout.
     */
    private final LinkedBlockingQueue<SocketDataWrapper> received = new LinkedBlockingQueue<>();
    /**
     * Filled by onEvent while a test has this object registered on EventBus.
     */
    private final LinkedBlockingQueue<Object> posted = new LinkedBlockingQueue<>();
    private Blaubot peer;
    private IBlaubotChannel peerChannel;
    private ActivityController<MainActivity> main;
    private ServiceController<BlaubotService> service;

    @Before
    public void setUp() throws Exception {
        // The peer uses a fixed UUID, fixed ports and the loopback address 127.0.0.2.
        peer = BlaubotFactory.createEthernetBlaubot(UUID.fromString("acef19f0-437e-11e6-bdf4-0800200c9a66"), 18171, 18172, 18173, InetAddress.getByName("127.0.0.2"));
        // createOrGetChannel takes a short, hence the cast; every message the tests expect arrives
        // through this one channel.
        peerChannel = peer.getChannelManager().createOrGetChannel((short) 30000);
        // Each payload becomes a String in the platform default charset and is parsed as a
        // SocketDataWrapper; messages of any class are queued, and awaitShared filters them.
        peerChannel.subscribe(message -> received.add(new Gson().fromJson(new String(message.getPayload()), SocketDataWrapper.class)));
        peer.startBlaubot();

        main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent start = shadowOf(main.get()).getNextStartedService();
        assertEquals(BlaubotService.class.getName(), start.getComponent().getClassName());
        // Building the service from the intent MainActivity recorded runs the app's own Blaubot
        // side, which the peer then talks to.
        service = Robolectric.buildService(BlaubotService.class, start).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        // Stops the service, then the activity, then the peer, the reverse of setUp.
        service.destroy();
        main.destroy();
        peer.stopBlaubot();
    }

    /** Opens the hub's share row and builds the share screen it asks for. */
    private <T extends Activity> T open(int row, Class<T> screenClass) {
        ViewGroup rows = main.get().findViewById(R.id.grpScreens);
        // The share rows are the last four of grpScreens, counted from the fourth-last: with 15
        // rows, row 0 clicks index 11 and row 3 clicks index 14, the last one.
        rows.getChildAt(rows.getChildCount() - 4 + row).performClick();
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(screenClass.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(screenClass, open).setup().get();
    }

    /** Hands the share screen's result back to the hub, as the system does. */
    private void returnResult(Activity screen) {
        // The screen's own start intent stands for the request, and the result code and data it
        // set are passed on as the system would.
        shadowOf(main.get()).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private <T> T awaitShared(Class<T> type) throws InterruptedException {
        // Each wait lasts up to 5 s and messages of other classes are skipped, so the search ends
        // only after 5 s with nothing new.
        for (SocketDataWrapper wrapper; (wrapper = received.poll(5, TimeUnit.SECONDS)) != null; ) {
            // className holds the full class name, so matching uses getName rather than the simple
            // name.
            if (type.getName().equals(wrapper.className)) return new Gson().fromJson(wrapper.data, type);
        }
        throw new AssertionError("nothing of " + type.getSimpleName() + " reached the peer");
    }

    @Test
    public void codesGoToThePeerAndThePeersMacrosAreStored() throws Exception {
        CodeInfo code = new CodeInfo("Power", "26000c00a1b2c3d4e5f60718293a0d05", "b4:43:0d:00:00:01");
        // Stored before the share screen opens, so sharing all items includes this code.
        DataManager.getInstance().addOrUpdateCodeInfo(code);

        ShareCodeInfoActivity screen = open(0, ShareCodeInfoActivity.class);
        screen.findViewById(R.id.btn_share_all_items).performClick();
        returnResult(screen);
        // The shared list's first code must be the stored one, matched by id.
        assertEquals(code.id, awaitShared(ShareCodeList.class).codeList.get(0).id);

        Macro macro = new Macro();
        macro.name = "Night";
        String items = new Gson().toJson(new ShareMacroList(Collections.singletonList(macro)));
        // The wrapper names the peer's device ID as sender and carries the list as JSON, the same
        // shape awaitShared decodes.
        String wrapper = new Gson().toJson(new SocketDataWrapper(ShareMacroList.class, items, peer.getOwnDevice().getUniqueDeviceID(), null));
        peerChannel.publish(wrapper.getBytes(), true);
        ArrayList<Macro> stored = new ArrayList<>();
        // Polls DataManager every 50 ms for up to 5 s until the received macro is stored.
        for (int i = 0; i < 100 && stored.isEmpty(); i++) {
            Thread.sleep(50);
            stored = DataManager.getInstance().getMacroList(false);
        }
        assertEquals(1, stored.size());
        assertEquals("Night", stored.get(0).name);
    }

    /** What BlaubotService posts app-wide from a peer, while a test listens. */
    public void onEvent(BlaubotDataReceivedEvent event) {
        // EventBus finds this method by its onEvent name while the test is registered; it only
        // queues the event's data_object.
        posted.add(event.data_object);
    }

    // A peer's data is taken only as one of the share models.
    @Test
    public void onlyShareModelsAreTakenFromAPeer() throws Exception {
        // Registered only inside this test and unregistered in finally, so events don't reach this
        // object after the test ends.
        EventBus.getDefault().register(this);
        try {
            String from = peer.getOwnDevice().getUniqueDeviceID();
            CodeInfo code = new CodeInfo("Power", "26000c00a1b2c3d4e5f60718293a0d05", "b4:43:0d:00:00:01");
            // A bare CodeInfo goes first and a ShareCodeList second; if the first thing posted is
            // the list, the bare CodeInfo was not taken.
            peerChannel.publish(new Gson().toJson(new SocketDataWrapper(CodeInfo.class, new Gson().toJson(code), from, null)).getBytes(), true);
            String items = new Gson().toJson(new ShareCodeList(Collections.singletonList(code)));
            peerChannel.publish(new Gson().toJson(new SocketDataWrapper(ShareCodeList.class, items, from, null)).getBytes(), true);
            assertEquals(ShareCodeList.class, posted.poll(5, TimeUnit.SECONDS).getClass());
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }

    // A widget stored by the widget screens can be shared, and its code reaches the peer.
    @Test
    public void storedWidgetIsSharedWithItsCode() throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(RuntimeEnvironment.getApplication(), AppWidget.class);
        // Widget id 9 is registered as bound to the app's AppWidget provider, so the widget
        // manager knows the id used below.
        shadowOf(manager).addBoundWidget(9, info);
        CodeInfo code = new CodeInfo("Power", "26000c00a1b2c3d4e5f60718293a0d05", "b4:43:0d:00:00:01");
        // The widget carries id 9, an icon name, the label TV, an empty DeviceInfo and the code;
        // the last two arguments are null.
        Widget widget = new Widget(9, "i200_spmini_cc_light_on", "TV", new DeviceInfo(), code, null, null);
        // Storing goes through the same call the widget screens use, so the share screen finds the
        // widget where they put it.
        AppWidget.updateAppWidgetAndIcon(RuntimeEnvironment.getApplication(), manager, widget);

        // Row 3 is the last row of grpScreens.
        ShareWidgetActivity screen = open(3, ShareWidgetActivity.class);
        ListView list = screen.findViewById(R.id.listView);
        list.performItemClick(null, 0, 0);
        // Clicking the only widget sets RESULT_OK on the share screen before its result is handed
        // back.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        returnResult(screen);
        ShareWidget shared = awaitShared(ShareWidget.class);
        assertEquals(9, shared.widget_id);
        // The shared widget keeps its id and carries its code, matched by id.
        assertEquals(code.id, shared.code_info.id);
    }
}
