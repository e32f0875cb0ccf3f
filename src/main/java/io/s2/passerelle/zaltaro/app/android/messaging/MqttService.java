/*
 * Each command reaches onStartCommand as an intent whose action selects connect, subscribe,
 * unsubscribe, publish, disconnect or a status check. All work goes through one Paho
 * MqttAsyncClient held in client, which every fresh connect replaces. Every outcome, including
 * Paho's asynchronous callbacks, goes back as a broadcast limited to this app's package, carrying
 * an event name, the client id, the topic and any exception. Topics subscribed with resubscribe
 * are kept in resubscribeTopics and subscribed again after each successful connect; disconnect
 * forgets them.
 */
package io.s2.passerelle.zaltaro.app.android.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import static io.s2.passerelle.zaltaro.app.android.messaging.MqttServiceCommand.*;
import static io.s2.passerelle.zaltaro.app.android.messaging.MqttServiceReceiver.*;

/**
 * Holds the app's MQTT connection, an Eclipse Paho client. Carries out the intents that
 * MqttServiceCommand sends and broadcasts each result to the MqttServiceReceivers in the app.
 */
public class MqttService extends Service {
    private static final String TAG = "MqttService";
    private static final int QOS = 2;

    private MqttAsyncClient client;
    /**
     * A concurrent set because Paho's success callbacks read it on their own threads while
     * commands change it on the main thread.
     */
    private final Set<String> resubscribeTopics = ConcurrentHashMap.newKeySet();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With a null intent, action stays null, so no branch runs and only START_NOT_STICKY is
        // returned.
        String action = intent != null ? intent.getAction() : null;
        MqttServiceLogger.debug(TAG, "Command " + action);
        String[] topics = intent != null ? intent.getStringArrayExtra(EXTRA_TOPICS) : null;
        if (CONNECT.equals(action)) {
            connect(intent);
        } else if (SUBSCRIBE.equals(action)) {
            // Topics are remembered before subscribing, so they are subscribed after the next
            // successful connect even if this attempt fails for lack of a connection.
            if (intent.getBooleanExtra(EXTRA_RESUBSCRIBE, false)) {
                resubscribeTopics.addAll(Arrays.asList(topics));
            }
            subscribe(topics);
        } else if (UNSUBSCRIBE.equals(action)) {
            // Removed from the resubscribe set first so a later reconnect does not subscribe them
            // again.
            resubscribeTopics.removeAll(Arrays.asList(topics));
            for (String topic : topics) {
                try {
                    // Each topic gets its own listener and is reported separately. Without a
                    // connection, connectedClient throws and the error is broadcast at once.
                    connectedClient().unsubscribe(topic, null, listener(UNSUBSCRIBED, UNSUBSCRIPTION_ERROR, topic));
                } catch (MqttException e) {
                    send(event(UNSUBSCRIPTION_ERROR, topic, e));
                }
            }
        } else if (PUBLISH.equals(action)) {
            try {
                // Only the first topic is used and retained is false; a failure is reported as a
                // general EXCEPTION event with the topic.
                connectedClient().publish(topics[0], intent.getByteArrayExtra(EXTRA_PAYLOAD), intent.getIntExtra(EXTRA_QOS, 0),
                        false, null, listener(PUBLISHED, EXCEPTION, topics[0]));
            } catch (MqttException e) {
                send(event(EXCEPTION, topics[0], e));
            }
        } else if (DISCONNECT.equals(action)) {
            resubscribeTopics.clear();
            close();
        } else if (CHECK_CONNECTION.equals(action)) {
            // Answers at once with a connected flag, which is false when there is no client.
            send(event(CONNECTION_STATUS, null, null).putExtra(EXTRA_CONNECTED, client != null && client.isConnected()));
        }
        // With START_NOT_STICKY, the system does not restart a killed service on its own, so a
        // connection comes back only through a new connect command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        close();
        super.onDestroy();
    }

    private void connect(Intent intent) {
        // An already connected client is kept; a missing or disconnected one is closed and
        // replaced below.
        if (client != null && client.isConnected()) {
            send(event(ALREADY_CONNECTED, null, null));
            return;
        }
        close();
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(intent.getBooleanExtra(EXTRA_CLEAN_SESSION, true));
        options.setUserName(intent.getStringExtra(EXTRA_USERNAME));
        String password = intent.getStringExtra(EXTRA_PASSWORD);
        if (password != null) {
            options.setPassword(password.toCharArray());
        }
        // The last will carries the fixed payload "dead" at QOS 2 and is retained only if the
        // command asks.
        options.setWill(intent.getStringExtra(EXTRA_WILL_TOPIC), "dead".getBytes(), QOS,
                intent.getBooleanExtra(EXTRA_WILL_RETAINED, false));
        try {
            // MemoryPersistence keeps in-flight QoS 1 and 2 state in memory only, so that state is
            // lost if the process dies.
            client = new MqttAsyncClient(intent.getStringExtra(EXTRA_SERVER_URL), intent.getStringExtra(EXTRA_CLIENT_ID),
                    new MemoryPersistence());
            client.setCallback(new MqttCallback() {
                @Override
                public void connectionLost(Throwable cause) {
                    MqttServiceLogger.error(TAG, "Connection lost", cause);
                    // A lost connection is announced as a status event with connected false.
                    // Nothing here reconnects; resubscription waits for the next successful
                    // connect.
                    send(event(CONNECTION_STATUS, null, null).putExtra(EXTRA_CONNECTED, false));
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {
                    send(event(MESSAGE_ARRIVED, topic, null).putExtra(EXTRA_PAYLOAD, message.getPayload()));
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                    // reported by the publish listener
                }
            });
            // Connect is asynchronous: the listener broadcasts CONNECTED or EXCEPTION, and on
            // CONNECTED it subscribes the remembered topics.
            client.connect(options, null, listener(CONNECTED, EXCEPTION, null));
        } catch (MqttException | IllegalArgumentException e) {
            // Besides Paho errors, this catches the IllegalArgumentException that a malformed
            // server URL raises; it is broadcast as EXCEPTION with no topic.
            send(event(EXCEPTION, null, e));
        }
    }

    private void subscribe(String[] topics) {
        for (String topic : topics) {
            try {
                connectedClient().subscribe(topic, QOS, null, listener(SUBSCRIBED, SUBSCRIPTION_ERROR, topic));
            } catch (MqttException e) {
                send(event(SUBSCRIPTION_ERROR, topic, e));
            }
        }
    }

    private MqttAsyncClient connectedClient() throws MqttException {
        if (client == null || !client.isConnected()) {
            throw new MqttException(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED);
        }
        return client;
    }

    /**
     * Disconnects without waiting and releases the client. The broker sends no last will for a
     * disconnect.
     */
    private void close() {
        if (client != null) {
            try {
                if (client.isConnected()) {
                    // Quiesce time 0 and a 1000 ms disconnect timeout mean in-flight work is not
                    // waited for.
                    client.disconnectForcibly(0, 1000);
                }
                client.close(true);
            } catch (MqttException e) {
                MqttServiceLogger.error(TAG, "Close failed", e);
            }
            // Set to null even when closing failed, so the next connect always builds a new
            // client.
            client = null;
        }
    }

    private IMqttActionListener listener(String success, String failure, String topic) {
        return new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken token) {
                send(event(success, topic, null));
                if (CONNECTED.equals(success)) {
                    // Runs on Paho's thread after every successful connect and subscribes a
                    // snapshot of the remembered topics.
                    subscribe(resubscribeTopics.toArray(new String[0]));
                }
            }

            @Override
            public void onFailure(IMqttToken token, Throwable error) {
                // Paho may report a Throwable that is not an Exception; wrapping it keeps the
                // intent extra an Exception.
                send(event(failure, topic, error instanceof Exception ? (Exception) error : new Exception(error)));
            }
        };
    }

    private Intent event(String event, String topic, Exception exception) {
        if (exception != null) {
            MqttServiceLogger.error(TAG, event + " " + topic, exception);
        }
        MqttAsyncClient current = client;
        return new Intent(ACTION)
                .putExtra(EXTRA_EVENT, event)
                .putExtra(EXTRA_CLIENT, current != null ? current.getClientId() : null)
                .putExtra(EXTRA_TOPIC, topic)
                .putExtra(EXTRA_EXCEPTION, exception);
    }

    private void send(Intent intent) {
        sendBroadcast(intent.setPackage(getPackageName()));
    }
}
