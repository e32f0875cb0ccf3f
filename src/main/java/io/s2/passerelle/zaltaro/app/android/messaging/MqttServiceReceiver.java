/*
 * Decodes broadcast intents that carry ACTION: onReceive reads the client, topic and exception
 * extras, picks a callback from the event extra, and a subclass implements the callbacks. A caller
 * must register before any event can arrive and unregister with the same Context when done; the
 * receiver keeps no state between broadcasts.
 */
package io.s2.passerelle.zaltaro.app.android.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Receives the results that MqttService broadcasts to the app and hands each one to its callback
 * on the main thread.
 */
public abstract class MqttServiceReceiver extends BroadcastReceiver {

    /**
     * Only intents with this action reach the receiver, because register builds its filter from it
     * alone; a broadcast must carry exactly this string to be delivered here.
     */
    static final String ACTION = "io.s2.passerelle.zaltaro.app.android.messaging.MQTT_EVENT";
    /**
     * Extra keys read by onReceive; an absent extra yields null for the strings and the exception,
     * and false for EXTRA_CONNECTED.
     */
    static final String EXTRA_EVENT = "event";
    static final String EXTRA_CLIENT = "client";
    static final String EXTRA_TOPIC = "topic";
    static final String EXTRA_PAYLOAD = "payload";
    static final String EXTRA_CONNECTED = "connected";
    static final String EXTRA_EXCEPTION = "exception";

    /**
     * Values of EXTRA_EVENT, one per callback; EXCEPTION has no case of its own in onReceive, so
     * it and any unlisted value fall through to onException.
     */
    static final String SUBSCRIBED = "subscribed";
    static final String SUBSCRIPTION_ERROR = "subscriptionError";
    static final String UNSUBSCRIBED = "unsubscribed";
    static final String UNSUBSCRIPTION_ERROR = "unsubscriptionError";
    static final String MESSAGE_ARRIVED = "messageArrived";
    static final String PUBLISHED = "published";
    static final String CONNECTED = "connected";
    static final String ALREADY_CONNECTED = "alreadyConnected";
    static final String CONNECTION_STATUS = "connectionStatus";
    static final String EXCEPTION = "exception";

    public void register(Context context) {
        // From API 33 the RECEIVER_NOT_EXPORTED flag keeps broadcasts from other apps out; older
        // releases take no flag in this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, new IntentFilter(ACTION), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, new IntentFilter(ACTION));
        }
    }

    /**
     * Must pair with an earlier register on this instance; Android throws IllegalArgumentException
     * for a receiver that isn't registered.
     */
    public void unregister(Context context) {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String client = intent.getStringExtra(EXTRA_CLIENT);
        String topic = intent.getStringExtra(EXTRA_TOPIC);
        // Read before the switch for every event; it is null unless the broadcast put an exception
        // in, so the error callbacks and onException can receive null.
        Exception exception = (Exception) intent.getSerializableExtra(EXTRA_EXCEPTION);
        switch (intent.getStringExtra(EXTRA_EVENT)) {
            case SUBSCRIBED:
                onSubscriptionSuccessful(context, client, topic);
                break;
            case SUBSCRIPTION_ERROR:
                onSubscriptionError(context, client, topic, exception);
                break;
            case UNSUBSCRIBED:
                onUnsubscriptionSuccessful(context, client, topic);
                break;
            case UNSUBSCRIPTION_ERROR:
                onUnsubscriptionError(context, client, topic, exception);
                break;
            case MESSAGE_ARRIVED:
                // The client extra isn't passed on here, and the payload is null when the
                // broadcast carries none.
                onMessageArrived(context, topic, intent.getByteArrayExtra(EXTRA_PAYLOAD));
                break;
            case PUBLISHED:
                onPublishSuccessful(context, client, topic);
                break;
            case CONNECTED:
                onConnectionSuccessful(context, client);
                break;
            case ALREADY_CONNECTED:
                onAlreadyConnected(context, client);
                break;
            case CONNECTION_STATUS:
                // A missing EXTRA_CONNECTED reads as disconnected.
                onConnectionStatus(context, intent.getBooleanExtra(EXTRA_CONNECTED, false));
                break;
            default:
                onException(context, client, exception);
                break;
        }
    }

    public abstract void onSubscriptionSuccessful(Context context, String client, String topic);

    public abstract void onSubscriptionError(Context context, String client, String topic, Exception exception);

    public abstract void onUnsubscriptionSuccessful(Context context, String client, String topic);

    public abstract void onUnsubscriptionError(Context context, String client, String topic, Exception exception);

    /**
     * Gets the topic the message arrived on, and its payload.
     */
    public abstract void onMessageArrived(Context context, String topic, byte[] payload);

    public abstract void onPublishSuccessful(Context context, String client, String topic);

    public abstract void onConnectionSuccessful(Context context, String client);

    public abstract void onAlreadyConnected(Context context, String client);

    public abstract void onConnectionStatus(Context context, boolean connected);

    public abstract void onException(Context context, String client, Exception exception);
}
