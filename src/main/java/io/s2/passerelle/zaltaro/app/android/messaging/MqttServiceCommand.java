/*
 * Static helpers that each build an explicit intent for MqttService, with an action and extras,
 * and pass it to startService. Any call may therefore start the service, and results arrive only
 * as broadcasts. MqttService reads the action and extra names defined here, and publish reuses
 * MqttServiceReceiver's payload key.
 */
package io.s2.passerelle.zaltaro.app.android.messaging;

import android.content.Context;
import android.content.Intent;

/**
 * Commands to MqttService, sent as intents. Their results come back to MqttServiceReceiver.
 */
public class MqttServiceCommand {

    /**
     * Action names, which must match what MqttService compares in onStartCommand.
     */
    static final String CONNECT = "connect";
    static final String SUBSCRIBE = "subscribe";
    static final String UNSUBSCRIBE = "unsubscribe";
    static final String PUBLISH = "publish";
    static final String DISCONNECT = "disconnect";
    static final String CHECK_CONNECTION = "checkConnection";

    /**
     * Extra keys shared with MqttService; renaming one on only one side silently drops the value.
     */
    static final String EXTRA_SERVER_URL = "serverUrl";
    static final String EXTRA_CLIENT_ID = "clientId";
    static final String EXTRA_USERNAME = "username";
    /**
     * The password travels as a string extra, and the service skips it when null.
     */
    static final String EXTRA_PASSWORD = "password";
    static final String EXTRA_CLEAN_SESSION = "cleanSession";
    static final String EXTRA_WILL_TOPIC = "willTopic";
    static final String EXTRA_WILL_RETAINED = "willRetained";
    static final String EXTRA_TOPICS = "topics";
    static final String EXTRA_RESUBSCRIBE = "resubscribe";
    static final String EXTRA_QOS = "qos";

    /**
     * Connects to serverUrl (scheme, host and port, e.g. tcp://host:1883) with a last will on
     * willTopic, which the broker publishes when this client goes away without disconnecting.
     */
    public static void connect(Context context, String serverUrl, String clientId, String username, String password,
                               boolean cleanSession, String willTopic, boolean willRetained) {
        send(context, command(context, CONNECT)
                .putExtra(EXTRA_SERVER_URL, serverUrl)
                .putExtra(EXTRA_CLIENT_ID, clientId)
                .putExtra(EXTRA_USERNAME, username)
                .putExtra(EXTRA_PASSWORD, password)
                .putExtra(EXTRA_CLEAN_SESSION, cleanSession)
                .putExtra(EXTRA_WILL_TOPIC, willTopic)
                .putExtra(EXTRA_WILL_RETAINED, willRetained));
    }

    /**
     * With resubscribe, the topics are subscribed again after each later connection.
     */
    public static void subscribe(Context context, boolean resubscribe, String... topics) {
        // Varargs topics go as one string array extra, so an empty list subscribes nothing.
        send(context, command(context, SUBSCRIBE).putExtra(EXTRA_RESUBSCRIBE, resubscribe).putExtra(EXTRA_TOPICS, topics));
    }

    public static void unsubscribe(Context context, String... topics) {
        send(context, command(context, UNSUBSCRIBE).putExtra(EXTRA_TOPICS, topics));
    }

    public static void publish(Context context, String topic, byte[] payload, int qos) {
        send(context, command(context, PUBLISH)
                .putExtra(EXTRA_TOPICS, new String[]{topic})
                .putExtra(MqttServiceReceiver.EXTRA_PAYLOAD, payload)
                .putExtra(EXTRA_QOS, qos));
    }

    public static void disconnect(Context context) {
        send(context, command(context, DISCONNECT));
    }

    public static void checkConnectionStatus(Context context) {
        send(context, command(context, CHECK_CONNECTION));
    }

    public static void stopService(Context context) {
        // Stops the service directly without a disconnect intent; the service's onDestroy then
        // closes the client.
        context.stopService(new Intent(context, MqttService.class));
    }

    private static Intent command(Context context, String action) {
        return new Intent(context, MqttService.class).setAction(action);
    }

    private static void send(Context context, Intent intent) {
        context.startService(intent);
    }
}
