/*
 * Runs ApiManager calls against a local CloudServer and checks what each call delivers to its
 * callback. The server is started on a free port, fed a stub catalogue file, and its base URL is
 * cached before any call. startServer must therefore start the server before it reads baseUrl.
 * Result records the delivered value or error and the thread it arrived on. Its await method
 * blocks in until until either callback has fired, so a call that never calls back stalls the test
 * there.
 */
package us.renlavex.tasker.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static us.renlavex.tasker.activities.TaskerTest.until;

import android.content.Context;
import android.os.Looper;

import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceCodeCombo;
import com.example.broadlinksdkdemo.DeviceInfo;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import cloud.CloudServer;
import us.renlavex.tasker.models.RemoteCategory;
import us.renlavex.tasker.request.MyDataCallback;

@RunWith(RobolectricTestRunner.class)
public class ApiManagerTest {

    /**
     * A fresh server is made for each test and stopServer stops it. One test stops it early so
     * that its address refuses connections.
     */
    private CloudServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    /** Records what a call delivers and on which thread. */
    private static class Result<T> implements MyDataCallback<T> {
        /**
         * await polls only this flag, so whichever callback fires first ends the wait. data or
         * error is left null for the one that did not fire.
         */
        boolean done;
        T data;
        Throwable error;
        Thread thread;

        @Override public void success(T data) { this.data = data; finish(); }
        @Override public void failure(Throwable throwable) { this.error = throwable; finish(); }

        private void finish() {
            thread = Thread.currentThread();
            done = true;
        }

        Result<T> await() throws InterruptedException {
            until(() -> done);
            return this;
        }
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server pick a free port, and baseUrl then reports the address it got.
        server = new CloudServer(0, new File("stubs/cloud/catalogue.json"));
        server.start();
        // Storing the local server's URL under API_BASE_URL is what routes every ApiManager call
        // in these tests to this server.
        CacheManager.saveStringCacheData("API_BASE_URL", server.baseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void theCatalogueArrivesAsModelsOnTheMainThread() throws Exception {
        Result<ArrayList<RemoteCategory>> result = new Result<>();
        ApiManager.getAllCategories(context, result);

        result.await();
        // Whatever thread performs the request, the callback must be delivered on the main
        // looper's thread.
        assertSame(Looper.getMainLooper().getThread(), result.thread);
        assertEquals("TV", result.data.get(0).title);
        // The first stub entry has no category_id and the second has "tv", so a missing id must
        // reach the model as null, not as an empty string.
        assertNull(result.data.get(0).category_id);
        assertEquals("tv", result.data.get(1).category_id);
    }

    @Test
    public void aComboForASubscribedBridgeIsPushedAndCanBeFetched() throws Exception {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.mac = "aa:bb:cc:dd:ee:04";
        deviceInfo.typecode = 10002;
        CodeInfo codeInfo = new CodeInfo("TV power", "2600aabbccdd", null);

        Result<JsonObject> unsubscribed = new Result<>();
        ApiManager.pushDeviceCodeCombo(context, new DeviceCodeCombo(deviceInfo, codeInfo), unsubscribed);
        // Before any subscription exists for the bridge, the server answers the same combo with
        // success false.
        assertFalse(unsubscribed.await().data.get("success").getAsBoolean());

        // The subscribe result is not awaited here. The awaited isSubscribed call that follows is
        // what shows the subscription was recorded.
        ApiManager.subscribeToTopic(context, "aabbccddee04", new Result<JsonArray>());
        Result<JsonObject> subscribed = new Result<>();
        ApiManager.isSubscribed(context, "aabbccddee04", subscribed);
        assertTrue(subscribed.await().data.get("subscribed").getAsBoolean());
        Result<JsonObject> pushed = new Result<>();
        ApiManager.pushDeviceCodeCombo(context, new DeviceCodeCombo(deviceInfo, codeInfo), pushed);
        assertTrue(pushed.await().data.get("success").getAsBoolean());

        List<CloudServer.Push> pushes = server.getPushes();
        // Exactly one push is recorded, so the refused first attempt sent nothing.
        assertEquals(1, pushes.size());
        assertEquals("aabbccddee04", pushes.get(0).topic);
        assertEquals("RETRIEVE_CODE_AND_SEND", pushes.get(0).data.get("command"));
        Result<DeviceCodeCombo> combo = new Result<>();
        // The push's parameter is the key for the stored combo, so fetching with it must return
        // the same code and MAC that were pushed.
        ApiManager.getDeviceComboCode(context, pushes.get(0).data.get("parameter"), combo);
        assertEquals("2600aabbccdd", combo.await().data.codeInfo.code);
        assertEquals("aa:bb:cc:dd:ee:04", combo.data.deviceInfo.mac);
    }

    @Test
    public void anUnknownComboAndAnUnreachableServerEndInFailure() throws Exception {
        Result<DeviceCodeCombo> unknown = new Result<>();
        ApiManager.getDeviceComboCode(context, "no-such-uuid", unknown);
        // An unknown id must end in failure whose message carries the 404 status, not in success
        // with null data.
        assertTrue(unknown.await().error.getMessage().contains("404"));

        // With the server stopped, the cached base URL refuses connections, and the call must
        // still end in the failure callback.
        server.stop();
        Result<ArrayList<RemoteCategory>> unreachable = new Result<>();
        ApiManager.getAllCategories(context, unreachable);
        assertNotNull(unreachable.await().error);
    }

    @Test
    public void theDeviceReportIsKeptAsTheServerAnswersItAndUnpaid() throws Exception {
        // This call takes no callback, so the test waits on the cache until the stored answer
        // appears.
        DataManager.updateAndroidDeviceToServerOnly(context);
        until(() -> CacheManager.getAndroidDevice() != null);
        assertNotNull(CacheManager.getAndroidDevice()._id);
        assertFalse(CacheManager.getAndroidDevice().subscribed);
    }
}
