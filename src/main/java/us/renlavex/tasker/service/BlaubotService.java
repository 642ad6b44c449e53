/*
 * Runs a background service that joins a local Blaubot network over Ethernet and trades
 * JSON-wrapped share models with peers on one public channel. onCreate registers with EventBus,
 * builds the Gson and the Handler, then creates and starts Blaubot, and the service stops itself
 * five minutes later. Outgoing data takes two paths: this device is announced by a 5-second loop
 * and by the connect and join callbacks, and any SocketDataWrapper posted on EventBus is
 * published. Incoming payloads are filtered by sender and target, resolved to a class in the share
 * package, and re-posted on EventBus as join or data events. onDestroy stops the loop, Blaubot,
 * the channel listener and the timer.
 */
package us.renlavex.tasker.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.orhanobut.logger.Logger;

import de.greenrobot.event.EventBus;

import eu.hgross.blaubot.core.Blaubot;
import eu.hgross.blaubot.core.BlaubotFactory;
import eu.hgross.blaubot.core.IBlaubotDevice;
import eu.hgross.blaubot.core.ILifecycleListener;
import eu.hgross.blaubot.messaging.BlaubotChannelConfig;
import eu.hgross.blaubot.messaging.BlaubotMessage;
import eu.hgross.blaubot.messaging.IBlaubotChannel;
import eu.hgross.blaubot.messaging.IBlaubotMessageListener;

import java.net.InetAddress;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import us.renlavex.tasker.R;
import us.renlavex.tasker.models.BlaubotDataReceivedEvent;
import us.renlavex.tasker.models.CurrentDeviceConnetedEvent;
import us.renlavex.tasker.models.DeviceJoinedEvent;
import us.renlavex.tasker.models.DeviceLeftEvent;
import us.renlavex.tasker.models.SocketDataWrapper;
import us.renlavex.tasker.models.share.ShareDevice;
import us.renlavex.tasker.plugin.PluginApplication;
import us.renlavex.tasker.utils.ToastUtil;

public class BlaubotService extends Service implements IBlaubotMessageListener, ILifecycleListener {
  private String LOG_TAG = getClass().getSimpleName();

  private Gson mGson;

  private IBlaubotChannel mPublicChannel;
  /**
   * Every running copy of this service uses this same id, so all peers meet on this one channel.
   */
  private static short PUBLIC_CHANNEL_ID = 30000;

  /**
   * Passed to the Blaubot factory as the app identifier; every copy of this service uses this same
   * value.
   */
  private UUID mAppUUID = UUID.fromString("acef19f0-437e-11e6-bdf4-0800200c9a66");
  /**
   * Single-thread timer used only for the self-stop scheduled in onCreate.
   */
  private ScheduledThreadPoolExecutor mThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);

  private Blaubot mBlaubot;
  /**
   * Created in onCreate on the service's main thread, so the announcement loop runs there; it is
   * cleared in onDestroy.
   */
  private Handler mHandler;
  /**
   * Set only once Blaubot is created and stays null otherwise; while it is null, the sender and
   * target checks on incoming data let every packet through.
   */
  private String mBlaubotDeviceUUID;

  /**
   * Returning null means the service can only be started, not bound.
   */
  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    Logger.i(LOG_TAG, "Blaubot onCreate");

    // Registration lets onEvent publish SocketDataWrapper objects posted from elsewhere; onDestroy
    // undoes it before anything else.
    EventBus.getDefault().register(this);

    // Must run before initialiseBlaubot, which posts to mHandler and reaches mGson through
    // shareCurrentDevice.
    initialiseData();

    initialiseBlaubot();

    // Caps the service's life at five minutes from creation, whether or not Blaubot ever
    // connected; stopSelf then leads to onDestroy.
    mThreadPoolExecutor.schedule(new Runnable() {
      @Override
      public void run() {
        Logger.i(LOG_TAG, "Blaubot service is stopping...");
        BlaubotService.this.stopSelf();
      }
    }, 5, TimeUnit.MINUTES);
  }

  @Override
  public void onDestroy() {
    Logger.i(LOG_TAG, "onDestroy");

    EventBus.getDefault().unregister(this);

    if (mHandler != null) {
      // Removing every pending callback ends the 5-second announcement loop, which otherwise
      // reposts itself indefinitely.
      mHandler.removeCallbacksAndMessages(null);
    }
    mHandler = null;

    if (mBlaubot != null) {
      mBlaubot.stopBlaubot();
      mBlaubot.removeLifecycleListener(this);
    }
    mBlaubot = null;

    if (mPublicChannel != null) {
      mPublicChannel.clearMessageQueue();
      mPublicChannel.removeMessageListener(this);
    }
    mPublicChannel = null;

    if (mThreadPoolExecutor != null) {
      // shutdownNow also cancels the pending self-stop when the service is destroyed before the
      // five minutes pass.
      mThreadPoolExecutor.shutdownNow();
    }
    mThreadPoolExecutor = null;

    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Logger.i(LOG_TAG, "Blaubot started");
    // START_STICKY asks the system to recreate the service after it is killed; onCreate then joins
    // the network again.
    return START_STICKY;
  }

  private void initialiseData() {
    mGson = new Gson();
    mHandler = new Handler();
  }

  private void initialiseBlaubot() {
    // With no local address nothing is created and no error is shown, so the channel, the device
    // id and the announcement loop all stay unset.
    InetAddress inetAddr = BlaubotFactory.getLocalIpAddress();
    if (inetAddr != null) {
      // An exception during creation is treated like a null result and reported below by toast and
      // log.
      try {
        mBlaubot = BlaubotFactory.createEthernetBlaubot(mAppUUID, 18171, 18172, 18173, inetAddr);
      } catch (Exception e) {
        e.printStackTrace();
        mBlaubot = null;
      }

      if (mBlaubot == null) {
        Context context = PluginApplication.getAppContext();
        String msg = context.getString(R.string.failed_to_start_blaubot);
        ToastUtil.showErrorMessageWithSuperToast(context, msg, LOG_TAG);

        Logger.e(LOG_TAG, "Failed to start Blaubot");
      } else {
        // Subscribing with this service as listener routes every message on the channel to
        // onMessage.
        mPublicChannel = mBlaubot.getChannelManager().createOrGetChannel(PUBLIC_CHANNEL_ID);
        mPublicChannel.subscribe(this);
        mPublicChannel.getChannelConfig().setTransmitIfNoSubscribers(true);
        mPublicChannel.getChannelConfig().setMessagePickerStrategy(BlaubotChannelConfig.MessagePickerStrategy.PROCESS_ALL);

        IBlaubotDevice ownDevice = mBlaubot.getOwnDevice();
        // Cached to tag outgoing announcements and to drop this device's own echoes in
        // handleDataReceived.
        mBlaubotDeviceUUID = ownDevice.getUniqueDeviceID();

        mBlaubot.startBlaubot();
        mBlaubot.addLifecycleListener(this);

        // Announces this device at once and then every 5000 ms; the runnable reposts itself until
        // onDestroy removes all callbacks.
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            shareCurrentDevice();
            mHandler.postDelayed(this, 5000);
          }
        });
      }
    }
  }

  @Override
  public void onMessage(BlaubotMessage blaubotMessage) {
    Logger.i(LOG_TAG, "onMessage");

    // Decoded with the platform default charset, the same one getBytes uses when publishing.
    String data = new String(blaubotMessage.getPayload());
    handleDataReceived(data);
  }

  @Override
  public void onConnected() {
    Logger.i(LOG_TAG, "onConnected");

    // The subscription is renewed on each connect and dropped in onDisconnected, while the
    // listener added at creation stays attached.
    if (mPublicChannel != null) {
      mPublicChannel.subscribe();
    }

    // Announcing right away lets peers learn of this device without waiting for the next 5-second
    // tick.
    shareCurrentDevice();

    CurrentDeviceConnetedEvent event = new CurrentDeviceConnetedEvent();
    event.current_device = mBlaubot.getOwnDevice();
    EventBus.getDefault().post(event);
  }

  @Override
  public void onDisconnected() {
    Logger.i(LOG_TAG, "onDisconnected");

    if (mPublicChannel != null) {
      mPublicChannel.unsubscribe();
    }
  }

  @Override
  public void onPrinceDeviceChanged(IBlaubotDevice oldPrince, IBlaubotDevice newPrince) {

  }

  @Override
  public void onKingDeviceChanged(IBlaubotDevice oldKing, IBlaubotDevice newKing) {

  }

  @Override
  public void onDeviceJoined(IBlaubotDevice iBlaubotDevice) {
    Logger.i(LOG_TAG, "onDeviceJoined: " + iBlaubotDevice.getUniqueDeviceID() + " - " + iBlaubotDevice.getReadableName());

    onDeviceJoined();
  }

  @Override
  public void onDeviceLeft(IBlaubotDevice iBlaubotDevice) {
    Logger.i(LOG_TAG, "onDeviceLeft: " + iBlaubotDevice.getUniqueDeviceID() + " - " + iBlaubotDevice.getReadableName());

    onDeviceLeft(iBlaubotDevice.getUniqueDeviceID());
  }

  /**
   * A joining peer only triggers a fresh announcement; the peer itself reaches subscribers when
   * its own ShareDevice arrives through handleDataReceived.
   */
  private void onDeviceJoined() {
    shareCurrentDevice();
  }

  /**
   * Departures go straight to EventBus keyed by the Blaubot device id, the same id a peer puts in
   * its ShareDevice.uuid.
   */
  private void onDeviceLeft(String deviceUUID) {
    DeviceLeftEvent event = new DeviceLeftEvent();
    event.deviceUUID = deviceUUID;
    EventBus.getDefault().post(event);
  }

  private void handleDataReceived(String data) {
    // Empty payloads are dropped silently; malformed JSON or a wrapper failing checkValid is
    // logged as an error.
    if (!TextUtils.isEmpty(data)) {
      Gson gson = new Gson();

      SocketDataWrapper wrapperData;
      try {
        wrapperData = gson.fromJson(data, SocketDataWrapper.class);
      } catch (Exception e) {
        wrapperData = null;
        e.printStackTrace();
      }

      if (wrapperData != null && wrapperData.checkValid()) {
        // Accepts a packet only if it is not from this device and is addressed to this device or
        // to no one; each check passes when an id is null. Example: with own id "b1", fromUUID
        // "B1" is dropped as an echo, while fromUUID "a7" with toUUID null is accepted.
        if ((wrapperData.fromUUID == null || mBlaubotDeviceUUID == null || !wrapperData.fromUUID.equalsIgnoreCase(mBlaubotDeviceUUID)) &&
            (wrapperData.toUUID == null || mBlaubotDeviceUUID == null || wrapperData.toUUID.equalsIgnoreCase(mBlaubotDeviceUUID))) {

          // Only the share models are taken from a peer.
          Class dataClass = null;
          try {
            // The trailing dot rejects other packages whose names merely begin with the same text,
            // so Class.forName is never reached for them; a rejected or unknown class drops the
            // packet without a log.
            if (wrapperData.className.startsWith(ShareDevice.class.getPackage().getName() + ".")) {
              dataClass = Class.forName(wrapperData.className);
            }
          } catch (Exception e) {
            dataClass = null;
            e.printStackTrace();
          }

          if (dataClass != null) {
            Object dataObject;
            try {
              // The inner JSON string is parsed a second time, now into the resolved class.
              dataObject = gson.fromJson(wrapperData.data, dataClass);
            } catch (Exception e) {
              dataObject = null;
              e.printStackTrace();
            }

            if (dataObject != null) {
              Logger.i(LOG_TAG, "Packet received length: " + data.length() + ", class: " + wrapperData.className);
              // Each ShareDevice announcement becomes a DeviceJoinedEvent, so repeated
              // announcements give repeated join events; any other share model is forwarded as
              // BlaubotDataReceivedEvent.
              if (dataObject instanceof ShareDevice) {
                DeviceJoinedEvent event = new DeviceJoinedEvent();
                event.device = (ShareDevice) dataObject;
                EventBus.getDefault().post(event);
              } else {
                BlaubotDataReceivedEvent event = new BlaubotDataReceivedEvent();
                event.data_object = dataObject;
                EventBus.getDefault().post(event);
              }
            }
          }
        }
      } else {
        Logger.e(LOG_TAG, "Packet receiver has error: " + data);
      }
    }
  }

  private void shareCurrentDevice() {
    if (mPublicChannel == null) {
      Logger.e(LOG_TAG, "mPublicChannel is null");
    } else {
      ShareDevice device = new ShareDevice();
      device.uuid = mBlaubotDeviceUUID;

      // The ShareDevice is serialized first and embedded as a string, which handleDataReceived
      // unwraps in two parsing steps; the last constructor argument is null.
      SocketDataWrapper dataWrapper = new SocketDataWrapper(ShareDevice.class, mGson.toJson(device), mBlaubotDeviceUUID, null);
      String jsonDataWrapper = mGson.toJson(dataWrapper);
      mPublicChannel.publish(jsonDataWrapper.getBytes(), true);
    }
  }

  /**
   * The wrapper is serialized as given, so the caller decides its sender, target and class.
   */
  private void shareData(SocketDataWrapper dataWrapper) {
    if (dataWrapper != null) {
      if (mPublicChannel == null) {
        Logger.e(LOG_TAG, "mPublicChannel is null");
      } else {
        String jsonData = mGson.toJson(dataWrapper);
        mPublicChannel.publish(jsonData.getBytes(), true);
      }
    }
  }

  /**
   * Called by EventBus, under the onEvent naming it uses, for each SocketDataWrapper posted while
   * this service is registered; a null wrapper or a missing channel sends nothing.
   */
  public void onEvent(SocketDataWrapper dataWrapper) {
    shareData(dataWrapper);
  }
}
