/*
 * Holds a single static Paho MQTT client. It is replaced on each connect, cleared on disconnect,
 * and used by publish for log and error topics. connectToMQTTBroker blocks until the broker
 * answers and can report the outcome to one static listener. Every reader copies the client into a
 * local first, because another thread may replace or clear the field at any time.
 */
package us.renlavex.tasker.utils;

import android.content.Context;

import com.orhanobut.logger.Logger;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;

import us.renlavex.tasker.managers.SettingsManager;

/**
 * One MQTT client (Paho) for the MQTT bridge. Log and error lines go to fixed topics under the
 * application id; publishing never blocks or throws and does nothing while not connected.
 */
public class MQTTUtils {

    public static final String TOPIC_LOG = "us.renlavex.tasker/log";
    public static final String TOPIC_ERROR = "us.renlavex.tasker/error";

    private static final String LOG_TAG = "MQTTUtils";

    public interface MqttConnectListener {
        void onConnectResult(boolean connected);
    }

    private static MqttAsyncClient client;
    private static MqttConnectListener listener;

    public static void setMQTTConnectListener(MqttConnectListener connectListener) {
        listener = connectListener;
    }

    public static boolean isConnected() {
        MqttAsyncClient current = client;
        return current != null && current.isConnected();
    }

    /**
     * Connects to the broker of the settings and waits for the outcome; with notifyListener the
     * listener then hears it, also after a failure.
     */
    public static void connectToMQTTBroker(Context context, boolean notifyListener) {
        SettingsManager settings = SettingsManager.getInstance(context);
        boolean connected = false;
        MqttAsyncClient newClient = null;
        try {
            // The old client is dropped first, so a failed connect leaves no client and publishing
            // stays off.
            disconnectFromMQTTBroker();
            newClient = new MqttAsyncClient("tcp://" + settings.getMQTTBrokerIP() + ":" + settings.getMQTTPort(),
                    MqttAsyncClient.generateClientId(), new MemoryPersistence());
            MqttConnectOptions options = new MqttConnectOptions();
            if (settings.isMQTTAuthenticationEnabled()) {
                options.setUserName(settings.getMQTTUsername());
                // A null password becomes an empty char array.
                options.setPassword(settings.getMQTTPassword() == null ? new char[0] : settings.getMQTTPassword().toCharArray());
            }
            // Blocks the calling thread until the connect succeeds or throws.
            newClient.connect(options).waitForCompletion();
            // Published only after the connect completes, so publish never sees a client that is
            // still connecting.
            client = newClient;
            connected = newClient.isConnected();
        } catch (Exception e) {
            Logger.t(LOG_TAG).e("MQTT connect failed: " + e);
            try {
                // A client that failed to connect is closed so its resources are freed; the static
                // field stays null.
                if (newClient != null) newClient.close();
            } catch (Exception closeError) {
                Logger.t(LOG_TAG).e("MQTT close failed: " + closeError);
            }
        }
        // Copied so a listener swapped by another thread is not read twice.
        MqttConnectListener current = listener;
        if (notifyListener && current != null) {
            current.onConnectResult(connected);
        }
    }

    public static void disconnectFromMQTTBroker() {
        MqttAsyncClient current = client;
        // Cleared before disconnecting so that concurrent publishes stop at once.
        client = null;
        if (current != null) {
            try {
                if (current.isConnected()) {
                    // Waits at most 1000 ms for the disconnect; close runs afterwards either way.
                    current.disconnect().waitForCompletion(1000);
                }
                current.close();
            } catch (Exception e) {
                Logger.t(LOG_TAG).e("MQTT disconnect failed: " + e);
            }
        }
    }

    public static void publishMQTTLogMessage(String message) {
        publish(TOPIC_LOG, message);
    }

    public static void publishMQTTErrorMessage(String message) {
        publish(TOPIC_ERROR, message);
    }

    private static void publish(String topic, String message) {
        MqttAsyncClient current = client;
        // Without a connected client, or with a null message, the message is dropped silently.
        if (current == null || !current.isConnected() || message == null) {
            return;
        }
        try {
            // Sent as UTF-8 with QoS 0 and not retained. Failures are logged only.
            current.publish(topic, message.getBytes(StandardCharsets.UTF_8), 0, false);
        } catch (Exception e) {
            Logger.t(LOG_TAG).e("MQTT publish failed: " + e);
        }
    }
}
