package us.renlavex.tasker.upnp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.crashlytics.android.Crashlytics;
import com.example.broadlinksdkdemo.DeviceInfo;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.orhanobut.logger.Logger;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import us.renlavex.tasker.managers.AmazonEchoWebServer;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.managers.SettingsManager;
import us.renlavex.tasker.models.AlexaDevice;
import us.renlavex.tasker.models.AlexaDiscovery.AlexaLogModel;
import us.renlavex.tasker.models.AlexaDiscovery.LastKnownAlexaServerAddress;
import us.renlavex.tasker.models.AlexaDiscovery.MSearch;
import us.renlavex.tasker.models.AlexaDiscovery.MSearchResponse;
import us.renlavex.tasker.models.AlexaDiscovery.NumAlexaWebServer;
import us.renlavex.tasker.plugin.PluginApplication;
import us.renlavex.tasker.utils.NetworkUtils;
import us.renlavex.tasker.utils.ToastUtil;

/**
 * The web servers report handled requests back through this callback interface; only the setup XML
 * callback records anything here.
 */
public class AlexaServer implements AmazonEchoWebServer.EchoWebServerCallbackInterface {

    public static final String LOG_TAG = "AlexaServer";
    /**
     * Sent as the hue-bridgeid header and, with the port index appended, as the tail of each USN,
     * so every port gets a distinct USN; port index 2 ends in "221517K012".
     */
    public static final String serialNumberPrefix = "221517K01";

    /**
     * The locks are these string constants, and Java interns string literals, so any other code
     * that synchronizes on the same text shares the same monitor.
     */
    private static final String SYNCHRONIZE_WEBSERVERS_ARRAY = "SYNCHRONIZE_WEBSERVERS_ARRAY";
    private static final String SYNCHRONIZE_DEVICE_LIST_ARRAY = "SYNCHRONIZE_DEVICE_LIST_ARRAY";

    /**
     * The SSDP multicast group and port: init() binds the socket to 1900 and joins this group, and
     * both values also go into the HOST header of every reply.
     */
    private static final String multicastAddress = "239.255.255.250";
    private static final int multicastPort = 1900;
    /**
     * Port index n listens on 10291 + n, so three servers use 10291, 10292 and 10293.
     */
    private static final int webServerFirstPort = 10291;
    /**
     * A search that comes from this source port records its sender as the last known Alexa address
     * and sets setup steps "5b" and "5c".
     */
    public static final int ALEXA_DISCOVERY_FROM_PORT = 50000;

    /**
     * The rebroadcast timer fires every 3000 ms and stops once the last search is 13000 ms old, so
     * a lone search is replayed at about 3, 6, 9 and 12 s, and the tick near 15 s ends it.
     */
    private static final int MSEARCH_REBROADCAST_INTERVAL = 3*1000;
    private static final int MAX_DISCOVERY_DURATION = 13*1000;

    private Context mContext;
    /**
     * Set in start() and null-checked before every logEvent call.
     */
    FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Stays null when init() fails, and start() refuses to run without it.
     */
    private MulticastSocket serverSocket;
    private InetAddress group;

    /**
     * Set by start() and cleared by stop(). The receive loop, updateNumberOfRunningWebservers and
     * the registration step in startWebServerIfNeeded all read it.
     */
    private boolean running = false;
    /**
     * The kickstart timer measures its 5 s to 300 s window from this value. When stop() nulls it,
     * the next kickstart tick cancels the timer.
     */
    private Date startedDate = null;
    /**
     * Refreshed for each search that gets answered. The rebroadcast timer compares against it, so
     * every new search extends the 13 s window.
     */
    private Date lastMSearchDate = null;
    /**
     * Set when a server reports that it served the setup XML, and cleared after each search is
     * answered.
     */
    private Date lastHandleXMLDate = null;

    /**
     * Fallback address for replies when the socket gives none. It is also the host probed by
     * checkWebServerReallyRunning.
     */
    private String lastKnownLocalIpAddress;

    private Timer kickstartTimer = null;
    private Timer rebroadcastTimer = null;

    /**
     * Keyed by the port number as a decimal string, for example "10291".
     */
    private HashMap<String, AmazonEchoWebServer> webServers;
    /**
     * Every server built from here gets this same list reference, so refilling it in place changes
     * what running servers see.
     */
    private ArrayList<Object> allDevicesArrayList = null;
    /**
     * The latest answered search, replayed by the rebroadcast timer until it expires.
     */
    private MSearch pendingMSearchRequest;

    private WifiManager.MulticastLock multicastLock;

    //region Public methods
    public AlexaServer() {
        // The multicast socket is bound and joined once per instance. stop() closes it, so a
        // stopped instance is not started again. A failure here is only printed.
        init();
    }

    /**
     * True from a successful start() until stop().
     */
    public boolean wasStarted() {
        return running;
    }

    /**
     * running is cleared first, then the socket is closed: the blocked receive() throws and the
     * receive loop ends. The count update below reports -1 because running is already false.
     */
    public boolean stop() {
        Logger.t(LOG_TAG).d("Alexa Server stopping...");
        running = false;
        startedDate = null;
        if (serverSocket != null) serverSocket.close();

        // The kickstart timer may still be running; it is cancelled here so it does not restart
        // servers after shutdown.
        if (kickstartTimer != null) kickstartTimer.cancel();
        kickstartTimer = null;

        // The list is cleared under its own lock so that it does not change while
        // initializeDeviceList or a new server is reading it.
        synchronized (SYNCHRONIZE_DEVICE_LIST_ARRAY) {
            if (allDevicesArrayList != null) {
                allDevicesArrayList.clear();
            }
            // With the list nulled, the next initializeDeviceList creates a fresh one.
            allDevicesArrayList = null;
        }

        // The lock is null when acquireMulticastLock found no context or Wi-Fi service, hence the
        // check.
        if (multicastLock != null) multicastLock.release();
        multicastLock = null;

        pendingMSearchRequest = null;
        if (rebroadcastTimer != null) rebroadcastTimer.cancel();
        rebroadcastTimer = null;

        // Stop webservers
        synchronized (SYNCHRONIZE_WEBSERVERS_ARRAY) {
            if (webServers != null) {
                // Each server is stopped while the map lock is held. startWebServerIfNeeded checks
                // running under the same lock, so any server it finishes starting after this point
                // stops itself.
                for (String key: webServers.keySet()) {
                    AmazonEchoWebServer webServer = webServers.get(key);
                    webServer.stop();
                    Logger.t(LOG_TAG).d("Stopping AmazonEchoWebServer on port " + webServer.getListeningPort() + " for device " + webServer.friendlyName() + " (" + webServer.modelName() + ")");
                }

                if (webServers != null) webServers.clear();
                webServers = null;
            }
        }

        updateNumberOfRunningWebservers();

        // acquireMulticastLock fetches the application context again when this is null.
        mContext = null;

        return true;
    }
    //endregion

    //region Server thread -- M-Search
    private void init() {
        try {
            // Binds to port 1900 and joins the group. Any exception is only printed, and
            // serverSocket stays null if construction failed.
            group = InetAddress.getByName(multicastAddress);
            serverSocket = new MulticastSocket(multicastPort);
            serverSocket.joinGroup(group);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public void start() {
        Logger.t(LOG_TAG).d("Alexa Server started...");
        // A second start() while running only logs and does nothing else. Without the socket that
        // init() could not bind, nothing starts, and wasStarted() stays false.
        if (running == false && serverSocket != null) {
            running = true;
            startedDate = new Date();
            lastMSearchDate = null;

            // The application context is taken on every start, because stop() nulls it.
            mContext = PluginApplication.getAppContext();
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);

            // We update and store IP address after discovery
            lastKnownLocalIpAddress = NetworkUtils.getLocalIpAddressByMultipleLogics();
            // Publishes the address chosen at start and stores it in settings before any search
            // arrives.
            updateAlexaLastKnownLocalIpAddress();

            String msg = "Using IP Address: " + lastKnownLocalIpAddress;
            Logger.t(LOG_TAG).d(msg);
            AlexaLogModel logModel = new AlexaLogModel(0, msg);
            EventBus.getDefault().post(logModel);

            // All discovery work runs on this thread, so start() returns at once.
            Thread t = new Thread(new Runnable() {
                @SuppressLint("InvalidAnalyticsName")
                @Override
                public void run() {
                    Logger.t(LOG_TAG).d("Alexa Server discovery thread started");

                    // Acquire multicast lock
                    acquireMulticastLock();

                    // Try starting Alexa webServers
                    startWebServers(true);

                    // Kick-start timer
                    scheduleKickstartTimer();

                    // Listen for packets
                    byte[] buffer = new byte[1024];
                    while (running) {
                        try {
                            // rxData is decoded from the whole buffer, not just the received
                            // bytes, so the buffer is zeroed to keep an earlier, longer packet
                            // from leaking into it.
                            Arrays.fill(buffer, (byte) 0);

                            // The address and port given here are only initial values; receive()
                            // overwrites them with the sender's.
                            DatagramPacket packet = new DatagramPacket(buffer, buffer.length, group, multicastPort);
                            // Blocks until a packet arrives. After stop() closes the socket it
                            // throws, and the loop then sees running is false.
                            serverSocket.receive(packet);

                            int rxLength = packet.getLength();
                            if (rxLength > 0) {
                                int fromPort = packet.getPort();
                                int length = packet.getLength();

                                String rxData = new String(packet.getData());
                                // The search target is matched in order: basic:1 first, then
                                // rootdevice, then ssdp:all, which is answered as rootdevice. Any
                                // other M-SEARCH leaves st null and gets no reply.
                                if (rxData.startsWith("M-SEARCH")) {
                                    String st = null;
                                    if (rxData.contains("device:basic:1")) {
                                        st = "ST: urn:schemas-upnp-org:device:basic:1";

                                        if (mFirebaseAnalytics != null) {
                                            mFirebaseAnalytics.logEvent("M_SEARCH_BASIC1", null);
                                        }
                                    }
                                    else if (rxData.contains("upnp:rootdevice")) {
                                        st = "ST: upnp:rootdevice";

                                        if (mFirebaseAnalytics != null) {
                                            mFirebaseAnalytics.logEvent("M_SEARCH_ROOTDEVICE", null);
                                        }
                                    }
                                    else if (rxData.contains("ssdp:all")) {
                                        st = "ST: upnp:rootdevice";

                                        if (mFirebaseAnalytics != null) {
                                            mFirebaseAnalytics.logEvent("M_SEARCH_SSDP_ALL", null);
                                        }
                                    }

                                    if (st != null) {
                                        String localAddressString = lastKnownLocalIpAddress;
                                        // getInetAddress returns the connected remote address and
                                        // null for an unconnected socket; when it is null, the
                                        // stored address is used.
                                        InetAddress localAddress = serverSocket.getInetAddress();
                                        if (localAddress != null) {
                                            localAddressString = localAddress.getHostAddress();
                                        }

                                        // Without any local address there is nothing to put in
                                        // LOCATION, so the search is dropped after the warning.
                                        if (localAddressString == null) {
                                            Logger.t(LOG_TAG).e("Unable to obtain local IP Address during Alexa devices discovery");

                                            AlexaLogModel logModel = new AlexaLogModel(4, "Unable to obtain local IP Address during Alexa devices discovery");
                                            EventBus.getDefault().post(logModel);
                                            showToastInMainThread("Unable to obtain local IP Address during Alexa devices discovery", false);

                                            if (mFirebaseAnalytics != null) {
                                                mFirebaseAnalytics.logEvent("M_SEARCH_NO_LOCAL_IP", null);
                                            }
                                            continue;
                                        }

                                        InetAddress fromAddress = packet.getAddress();
                                        String fromAddressString = null;
                                        if (fromAddress != null) {
                                            fromAddressString = fromAddress.getHostAddress();
                                            // Drops packets whose sender resolves to the local
                                            // address, or whose address has no host string. A
                                            // packet with no sender address at all goes on with
                                            // fromAddressString null.
                                            if (fromAddressString == null || fromAddressString.equals(localAddressString)) {
                                                continue;   // Ignore packets from local address
                                            }
                                        }

                                        lastMSearchDate = new Date();

                                        int webServersCount = 0;

                                        // -1 marks a server that is stopping, the same convention
                                        // as updateNumberOfRunningWebservers.
                                        synchronized (SYNCHRONIZE_WEBSERVERS_ARRAY) {
                                            if (!running) {
                                                webServersCount = -1;   // Server is being stopped
                                            }
                                            else {
                                                if (webServers != null) webServersCount = webServers.size();
                                            }
                                        }

                                        // Each running server gets the address the reply will
                                        // advertise, and that address is stored as the new
                                        // fallback.
                                        updateWebserverIpAddress(localAddressString);
                                        lastKnownLocalIpAddress = localAddressString;
                                        updateAlexaLastKnownLocalIpAddress();

                                        if (fromPort == ALEXA_DISCOVERY_FROM_PORT) {
                                            // Alexa device is discovering Hue devices
                                            updateAlexaLastKnownIpAddress(fromAddressString);
                                            // Marks setup step "5b" before replying; step "5c" is
                                            // set only after the reply is sent.
                                            SettingsManager.getInstance(mContext).setAlexaStepResult("5b", true);
                                        }

                                        MSearch mSearch = new MSearch();
                                        mSearch.fromPort = fromPort;
                                        mSearch.fromAddress = fromAddress;
                                        mSearch.webServersCount = webServersCount;
                                        mSearch.rxData = rxData;
                                        mSearch.responseST = st;
                                        mSearch.length = length;
                                        mSearch.localIpAddress = localAddressString;

                                        // M-Search request
                                        pendingMSearchRequest = mSearch;
                                        EventBus.getDefault().post(mSearch);

                                        // The replies run on the receive thread, including the 100
                                        // ms gaps between ports, so further packets wait in the
                                        // socket until they finish.
                                        responseToSearch(localAddressString, fromAddress, fromPort, st);

                                        if (fromPort == ALEXA_DISCOVERY_FROM_PORT) {
                                            SettingsManager.getInstance(mContext).setAlexaStepResult("5c", true);
                                        }
                                        lastHandleXMLDate = null;
                                        // When a rebroadcast timer already exists, this only
                                        // replaces the pending search.
                                        startRebroadcastTimer(mSearch);
                                    }
                                }
                            }
                        }
                        catch (Exception ex) {
                            // Any failure is logged and the loop goes on. After stop(), the
                            // closed-socket exception is logged once before the loop exits.
                            Crashlytics.logException(ex);
                            ex.printStackTrace();
                        }
                    }
                    Logger.t(LOG_TAG).w("Server thread is stopping...");
                }
            });

            t.start();
        }
    }
    //endregion

    //region Response
    private void responseToSearch(String localAddressString,
                                  InetAddress fromAddress,
                                  int fromPort,
                                  String st) {
        // The device list is rebuilt on every reply, so added or removed devices change the number
        // of ports advertised.
        int deviceCount = initializeDeviceList();

        if (deviceCount > 0) {
            // Each webserver serves up to 25 devices
            int portCount = (int) Math.ceil(deviceCount / 25.0F);
            for (int portIndex = 0; portIndex < portCount; portIndex++) {
                responseToSearchByPortIndex(localAddressString, portIndex, st, fromAddress, fromPort);

                try {
                    // Spaces out the per-port replies by 100 ms; an interruption is ignored.
                    Thread.sleep(100);
                }
                catch (Exception ex) {
                    // Empty
                }
            }
        }
    }

    private void responseToSearchByPortIndex(String localAddressString, int portIndex, String st, InetAddress fromAddress, int fromPort) {
        // Makes sure a live server is on the port before advertising it, which may include an HTTP
        // probe of up to a few seconds.
        startWebServerIfNeeded(portIndex);

        // Send the response back to the searching device
        String response = getStringResponseToSearch(localAddressString, portIndex, st);
        // getStringResponseToSearch returns null only when the local address is null.
        if (response == null) {
            Logger.t(LOG_TAG).e("responseToSearch() ipAddress is null?");
            return;
        }

        // The length is the character count; the message is plain ASCII, so it matches the byte
        // count.
        DatagramPacket responsePacket = new DatagramPacket(response.getBytes(), response.length(), fromAddress, fromPort);

        try {
            // Each reply goes out from a fresh socket on an ephemeral port, which
            // try-with-resources closes.
            try (DatagramSocket tempSocket = new DatagramSocket()) {
                tempSocket.send(responsePacket);
            }
        } catch (Exception ex) {
            // A send failure is only printed; the MSearchResponse event below is still posted.
            ex.printStackTrace();
        }

        Logger.t(LOG_TAG).d("Response M-Search for portIndex " + portIndex + " • data length: " + response.length());

        MSearchResponse mSearchResponse = new MSearchResponse();
        mSearchResponse.portIndex = portIndex;
        mSearchResponse.fromPort = fromPort;
        mSearchResponse.fromAddress = fromAddress;
        mSearchResponse.length = response.length();
        mSearchResponse.localIpAddress = localAddressString;
        EventBus.getDefault().post(mSearchResponse);
    }

    private String getStringResponseToSearch(String localAddressString, int portIndex, String st) {
        String response;

        if (localAddressString == null) {
            response = null;
        } else {
            // Message to be sent, which contains the address where the description xml file is located
            int actualPort = webServerFirstPort + portIndex;
            String ipAddressWithPort = localAddressString + ":" + actualPort;

            String locationString = "http://" + ipAddressWithPort + "/description.xml";
            Logger.t(LOG_TAG).i("Location: " + locationString);

            AlexaLogModel logModel = new AlexaLogModel(1, "Location: " + locationString);
            EventBus.getDefault().post(logModel);

            // The headers are CRLF-separated and end with a blank line. st already carries its
            // "ST: " prefix, and the USN differs per port through the appended portIndex.
            response =
                    "HTTP/1.1 200 OK\r\n" +
                            "CACHE-CONTROL: max-age=100\r\n" +
                            "HOST: " + multicastAddress + ":" + multicastPort + "\r\n" +
                            "EXT:\r\n" +
                            "LOCATION: " + locationString + "\r\n" +
                            "SERVER: FreeRTOS/6.0.5, UPnP/1.0, IpBridge/0.1\r\n" +
                            "hue-bridgeid: " + serialNumberPrefix + "\r\n" +
                            st + "\r\n" +
                            "USN: uuid:2f402f80-da50-11e1-9b23-" + serialNumberPrefix + portIndex + "::upnp:rootdevice\r\n" +
                            "\r\n";
        }

        return response;
    }

    private void startRebroadcastTimer(final MSearch mSearch) {
        pendingMSearchRequest = mSearch;
        // Only one timer exists at a time; later searches only replace pendingMSearchRequest, and
        // the timer keeps its original schedule.
        if (rebroadcastTimer == null) {
            rebroadcastTimer = new Timer();

            // The first run comes 3 s after scheduling, then every 3 s on the timer's own thread.
            rebroadcastTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    boolean shouldRepeat = onRebroadcastTimer();
                    // Once the window has passed, the pending search is dropped and the field is
                    // nulled, so the next search creates a new timer.
                    if (!shouldRepeat) {
                        pendingMSearchRequest = null;
                        rebroadcastTimer.cancel();
                        rebroadcastTimer = null;
                    }
                }
            }, MSEARCH_REBROADCAST_INTERVAL, MSEARCH_REBROADCAST_INTERVAL);
        }
    }

    private boolean onRebroadcastTimer() {
        boolean shouldRepeat = false;

        // stop() nulls pendingMSearchRequest, so a tick after shutdown returns false and the timer
        // ends.
        if (pendingMSearchRequest != null && lastMSearchDate != null) {
            Date now = new Date();
            long timeSinceLastDiscovery = (now.getTime() - lastMSearchDate.getTime());

            // A search 10 s old is replayed; at 14 s it is past 13000 ms and the timer stops.
            if (timeSinceLastDiscovery < MAX_DISCOVERY_DURATION) {
                // Replays the full reply, so the device list and the port servers are checked
                // again on every tick.
                responseToSearch(pendingMSearchRequest.localIpAddress,
                        pendingMSearchRequest.fromAddress,
                        pendingMSearchRequest.fromPort,
                        pendingMSearchRequest.responseST);
                shouldRepeat = true;
            }
        }

        return shouldRepeat;
    }

    private void scheduleKickstartTimer() {
        kickstartTimer = new Timer();
        // First tick at 5.5 s, then every 10 s.
        kickstartTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Kick-start timer
                if (startedDate == null) {
                    // Invalid data, stop timer
                    if (kickstartTimer != null) kickstartTimer.cancel();
                    kickstartTimer = null;
                }
                else {
                    Date now = new Date();
                    // Whole seconds since start, so the first tick reads 5.
                    long timeSinceStart = (now.getTime() - startedDate.getTime()) / 1000L;
                    if (timeSinceStart >= 5L) {
                        // Ticks run from about 5.5 s to 295.5 s, which gives up to 30 retries
                        // before the 300 s cutoff ends the timer.
                        if (timeSinceStart >= 300L) {
                            // Five minutes since start, kick-start is done, stop the timer.
                            if (kickstartTimer != null) kickstartTimer.cancel();
                            kickstartTimer = null;
                        } else {
                            // Try to kick-start Alexa Webservers again...
                            Logger.t(LOG_TAG).d("Try to kickstart Alexa Webservers again...");
                            // The timer stops only when startWebServers reports that the server
                            // count at entry already matched the needed count.
                            boolean allSuccess = startWebServers(false);
                            if (allSuccess) {
                                // All device ports have been re-started, kickstart has been done. Stopping timer...
                                Logger.t(LOG_TAG).d("All Alexa Webservers started. Stopping kickstart kickstartTimer...");
                                if (kickstartTimer != null) kickstartTimer.cancel();
                                kickstartTimer = null;
                            }
                        }
                    }
                }
            }
        }, 5500L, 10000L);
    }

    private void acquireMulticastLock() {
        // mContext is normally set by start(); this covers a call made while it is null.
        if (mContext == null) {
            mContext = PluginApplication.getAppContext();
        }

        if (mContext != null) {
            WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            if (wifi == null) {
                Logger.t(LOG_TAG).e("Failed to acquire multicast lock");
            } else {
                // Released once, in stop().
                multicastLock = wifi.createMulticastLock("UPnPServer_Lock");
                multicastLock.acquire();
            }
        }
    }
    //endregion

    //region Webserver
    public boolean startWebServers(boolean firstTime) {
        boolean success = true;
        int actualCount;

        synchronized (SYNCHRONIZE_WEBSERVERS_ARRAY) {
            // The map is created lazily, so the count below is 0 on the first call.
            if (webServers == null) {
                webServers = new HashMap<>();
            }

            // Taken before any server is started in this call; the success check below uses this
            // earlier count.
            actualCount = webServers.size();
        }

        int deviceCount = initializeDeviceList();

        if (deviceCount > 0) {
            int portCount = (int) Math.ceil(deviceCount / 25.0F);

            for (int portIndex = 0; portIndex < portCount; portIndex++) {
                startWebServerIfNeeded(portIndex);
            }

            Logger.t(LOG_TAG).d("Alexa Server startWebServers: " + portCount + " servers • actual: " + actualCount + " webservers • devices: " + deviceCount + " devices");

            updateNumberOfRunningWebservers();

            // For example, with 2 ports needed and 0 servers at entry, this returns false even if
            // both start now; the next call sees 2 and returns true. With no devices it returns
            // true.
            if (actualCount != portCount) {
                success = false;
            }
        }

        return success;
    }

    private void startWebServerIfNeeded(int portIndex) {
        int port = webServerFirstPort + portIndex;

        AmazonEchoWebServer webServer = getExistingWebServerWithPort(port);

        // An existing server is kept only if its thread is alive and its /alive endpoint answers
        // correctly.
        if (webServer != null) {
            if (webServer.isAlive()) {
                if (checkWebServerReallyRunning(port)) {
                    return;
                }
                else {
                    Logger.t(LOG_TAG).e("AmazonEchoWebServer is not really running on port " + webServer.getListeningPort());
                }
            }
            // Reached both for a dead server and, after the log above, for one that failed the
            // probe.
            Logger.t(LOG_TAG).e("AmazonEchoWebServer is not alive on port " + webServer.getListeningPort());

            // The old server is stopped and unmapped before a replacement is built on the same
            // port.
            stopAndRemoveWebServerForPort(port);
        }

        // Built under the same lock that initializeDeviceList and stop() hold while changing the
        // list.
        synchronized (SYNCHRONIZE_DEVICE_LIST_ARRAY) {
            webServer = new AmazonEchoWebServer(port, portIndex, allDevicesArrayList);
            webServer.updateListener(this);
        }

        try {
            // Start can fail, for example when the port is still held.
            webServer.start();
        }
        catch (Exception ex) {
            Logger.t(LOG_TAG).e("Failed to start AmazonEchoWebServer on port " + port);
            ex.printStackTrace();

            // A server that failed to start is never put in the map, so the kickstart timer tries
            // the port again. The map's server for the port, if another thread started one, stays.
            webServer.stop();
            return;
        }

        Logger.t(LOG_TAG).d("Started AmazonEchoWebServer on port " + port);

        synchronized (SYNCHRONIZE_WEBSERVERS_ARRAY) {
            if (!running) {
                // stop() ran meanwhile and did not see this server, so it is stopped here.
                webServer.stop();
                return;
            }
            if (webServers == null) {
                webServers = new HashMap<>();
            }
            // put replaces any entry already under the same port key.
            webServers.put(String.valueOf(port), webServer);
        }

        updateNumberOfRunningWebservers();
    }

    private void stopAndRemoveWebServerForPort(int port) {
        AmazonEchoWebServer webServer = getExistingWebServerWithPort(port);

        if (webServer != null) {
            Logger.t(LOG_TAG).d("Stopping AmazonEchoWebServer on port " + webServer.getListeningPort());
            // The server is stopped first, then unmapped under the lock.
            webServer.stop();

            synchronized (SYNCHRONIZE_WEBSERVERS_ARRAY) {
                // When stop() has already cleared the map, there is nothing to remove and no count
                // to update.
                if (webServers == null) {
                    return;
                }
                webServers.remove(String.valueOf(port));
            }

            updateNumberOfRunningWebservers();
        }
    }

    private AmazonEchoWebServer getExistingWebServerWithPort(int port) {
        AmazonEchoWebServer webServerWithPort = null;

        synchronized (SYNCHRONIZE_WEBSERVERS_ARRAY) {
            // Returns null when the map is missing or empty.
            if (webServers != null && webServers.size() > 0) {
                webServerWithPort = webServers.get(String.valueOf(port));
            }
        }

        return webServerWithPort;
    }

    private boolean checkWebServerReallyRunning(int port) {
        boolean success = false;

        // Loopback is the fallback when no local address is known yet.
        String localIpAddress = "127.0.0.1";
        if (lastKnownLocalIpAddress != null && lastKnownLocalIpAddress.trim().length() > 0) {
            // Use last known ip address
            localIpAddress = lastKnownLocalIpAddress;
        }
        String ipAddressWithPort = localIpAddress + ":" + port;

        HttpURLConnection urlConnection = null;

        try {
            // A GET to /alive with 2 s connect and read timeouts, so one probe can block the
            // caller for about 4 s.
            URL url = new URL("http://" + ipAddressWithPort + "/alive");

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(2000);
            urlConnection.setReadTimeout(2000);

            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = urlConnection.getInputStream();
                String value = readStream(inputStream);
                // The body, with its lines joined, must equal {"status":"ok"} ignoring case and
                // outer whitespace; any other 200 body counts as not running.
                int statusCode = (value.trim().equalsIgnoreCase("{\"status\":\"ok\"}")) ? 200 : 404;

                if (statusCode == 200) {
                    success = true;
                }

            }
        }
        catch (Exception ex) {
            // A timeout, a refused connection or a non-200 reply all leave this false.
            success = false;
            Logger.t(LOG_TAG).e(ex.getLocalizedMessage());
            ex.printStackTrace();
        }
        finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return success;
    }

    private static String readStream(InputStream inputStream) {
        StringBuilder buffer = new StringBuilder();

        BufferedReader br = null;

        try {
            br = new BufferedReader(new InputStreamReader(inputStream));
            String temp;
            // Lines are concatenated without their terminators. On a read error, whatever was read
            // so far is returned.
            while ((temp = br.readLine()) != null) {
                buffer.append(temp);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (br != null) {
                try {
                    br.close();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return buffer.toString();
    }

    private void updateNumberOfRunningWebservers() {
        int actualCount = 0;
        synchronized (SYNCHRONIZE_WEBSERVERS_ARRAY) {
            // Reports -1 while stopped, and the actual map size otherwise.
            if (!running) {
                actualCount = -1;   // Server is being stopped
            }
            else {
                if (webServers != null) actualCount = webServers.size();
            }
        }

        NumAlexaWebServer numAlexaWebServer = new NumAlexaWebServer();
        numAlexaWebServer.actualCount = actualCount;
        EventBus.getDefault().post(numAlexaWebServer);

        // Uses the application context rather than mContext, so this works after stop() has nulled
        // mContext.
        Context context = PluginApplication.getAppContext();
        SettingsManager.getInstance(context).setNumberOfAlexaWebServersRunning(actualCount);
    }

    private void updateAlexaLastKnownLocalIpAddress() {
        LastKnownAlexaServerAddress model = new LastKnownAlexaServerAddress();
        // The value may be null if no address could be found; it is posted and stored as it is.
        model.localIpAddress = lastKnownLocalIpAddress;
        EventBus.getDefault().post(model);

        Context context = PluginApplication.getAppContext();
        SettingsManager.getInstance(context).setLastKnownAlexaWebServerAddress(lastKnownLocalIpAddress);
    }

    private void updateAlexaLastKnownIpAddress(String fromAddressString) {
        Context context = PluginApplication.getAppContext();
        // fromAddressString is null when the packet had no sender address, and that null is
        // stored.
        SettingsManager.getInstance(context).setLastKnownAlexaAddress(fromAddressString);
    }

    private void showToastInMainThread(final String message, final boolean isSuccess) {
        boolean settingsToast = SettingsManager.getInstance(mContext).getToastSetting();
        boolean wearNotify = SettingsManager.getInstance(mContext).getNotifySetting();

        // The post is skipped only when isSuccess is true, toasts are off and notifications are
        // on. The one call in this class passes false, so it always posts.
        if (settingsToast || isSuccess == false || wearNotify == false) {
            // Toasts and notifications are shown from the main looper, because this runs on the
            // discovery thread.
            Handler mainHandler = new Handler(mContext.getMainLooper());

            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    if (isSuccess) {
                        if (settingsToast) {
                            ToastUtil.showToastMessageWithSuperToast(mContext, message);
                        }

                        if (wearNotify) {
                            ToastUtil.showNotification(mContext, message);
                        }
                    } else {
                        if (settingsToast) {
                            ToastUtil.showErrorMessageWithSuperToast(mContext, message, LOG_TAG);
                        }

                        if (wearNotify) {
                            ToastUtil.showErrorNotification(mContext, message);
                        }
                    }
                }

            };
            mainHandler.post(myRunnable);
        }
    }

    @Override
    public void didHandleSetupXml(AmazonEchoWebServer server, int portIndex) {
        // Cleared again after each search is answered, so it marks a setup XML request since the
        // last reply.
        lastHandleXMLDate = new Date();
    }

    @Override
    public void didHandleGetAllLights(AmazonEchoWebServer server, int portIndex) {
    }

    @Override
    public void didHandleGetLight(AmazonEchoWebServer server, int portIndex, String uuid) {
    }

    @Override
    public void didHandleControlLight(AmazonEchoWebServer server, int portIndex, String uuid) {
    }

    /**
     * Refills the one shared list in place on every call, so running servers serve it.
     * On/off-capable DeviceInfo entries come first, then every AlexaDevice. The returned size
     * decides the number of ports.
     */
    private int initializeDeviceList() {
        int deviceCount;

        synchronized (SYNCHRONIZE_DEVICE_LIST_ARRAY) {
            // After stop() the list is null and a new one is made here; servers built earlier keep
            // their old reference.
            if (allDevicesArrayList == null) allDevicesArrayList = new ArrayList<>();
            // Cleared in place rather than replaced, so servers already holding the list see the
            // refill.
            allDevicesArrayList.clear();

            ArrayList<DeviceInfo> fullList = DataManager.getInstance().getSupportedDeviceArrayList(false);

            for (DeviceInfo deviceInfo : fullList) {
                if (deviceInfo.checkOnOffDevice()) {
                    allDevicesArrayList.add(deviceInfo);
                }
            }

            ArrayList<AlexaDevice> alexaDeviceList = DataManager.getInstance().getAlexaDeviceArrayList(false);
            allDevicesArrayList.addAll(alexaDeviceList);

            deviceCount = allDevicesArrayList.size();
        }

        return deviceCount;
    }

    private void updateWebserverIpAddress(String ipAddress) {
        // Runs under the map lock so that no server is added or removed during the loop.
        synchronized (SYNCHRONIZE_WEBSERVERS_ARRAY) {
            if (webServers != null) {
                for (String key: webServers.keySet()) {
                    AmazonEchoWebServer webServer = webServers.get(key);
                    webServer.updateIpAddress(ipAddress);
                }
            }
        }
    }
    //endregion
}
