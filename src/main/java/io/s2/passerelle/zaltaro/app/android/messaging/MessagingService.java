/*
 * Maintains an MQTT connection through a background service driven by static MqttServiceCommand
 * calls, and routes incoming payloads to Rx subjects by the first topic segment (system, user or
 * client). Connecting runs as a chain: _initMQTT registers the receiver, starts a 15-second
 * failure timer, attaches a handshake handler to onInternalMessage and connects. A successful
 * connection updates the notification token and then subscribes to the pong and call topics. The
 * pong subscription emits "connected", which publishes a ping, and the pong reply emits "online",
 * which marks the service online and starts periodic access refresh. Failures go through
 * setCommunicationFailureError and ping-gated retries, while disconnectMQTT resets all connection
 * state and replaces onInternalMessage.
 */
package io.s2.passerelle.zaltaro.app.android.messaging;

import android.content.Context;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.util.CookieHelper;
import app.util.SubscriptionObserver;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.OkHttpClient;

import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;
import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication;
import io.s2.passerelle.zaltaro.app.android.bean.ExternalError;
import io.s2.passerelle.zaltaro.app.android.bean.ModelBase;
import io.s2.passerelle.zaltaro.app.android.bean.User;
import io.s2.passerelle.zaltaro.app.android.service.SecurityService;
import io.supportsquare.passerelle.zaltaro.R;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagingService {
    public static final String LOG_TAG = "MessagingService";

    private static final String TOPIC_TEST_PONG = "/test/pong";

    private Context context;

    private String mqttHost;
    private Integer mqttPort;

    /**
     * Registered broadcast receiver; null means unregistered, so _initMQTT registers at most once
     * until disconnectMQTT clears it.
     */
    private MqttServiceReceiver mqttReceiver;

    /**
     * Set true only by the "online" handshake step; cleared on disconnect or when the connection
     * status reports disconnected.
     */
    private boolean online;
    /**
     * Guards onConnectionStatus so a run of disconnect reports schedules only one delayed retry;
     * cleared on success, on giving up, or on disconnect.
     */
    private boolean reconnecting;
    /**
     * Counts failed pings in DoPingTask: failures 1 to 5 schedule another try, and the sixth gives
     * up and resets it to 0.
     */
    private Integer reconnectAttempts = 0;
    /**
     * Fires the communication failure error if the handshake does not reach "online" within 15
     * seconds.
     */
    private CountDownTimer mqttNotificationTimeout;
    /**
     * True while a handshake handler is listening on onInternalMessage, so a non-initial init does
     * not stack a second handler.
     */
    private boolean handshakeObserverAttached;

    /**
     * Background thread running its own Looper so access refresh runs off the main thread; created
     * once per online session.
     */
    private Thread refreshAccessThread;
    private Handler refreshAccessHandler;

    /**
     * BehaviorSubjects replay the latest message to each new subscriber, so late observers still
     * see the last system, user or client message.
     */
    public BehaviorSubject<Message> onSystemMessage = BehaviorSubject.create();
    public BehaviorSubject<Message> onUserMessage = BehaviorSubject.create();
    public BehaviorSubject<Message> onClientMessage = BehaviorSubject.create();

    public BehaviorSubject<Boolean> onMessagingError = BehaviorSubject.create();
    /**
     * PublishSubject carrying only handshake steps; replaced with a new instance on every
     * disconnect.
     */
    public PublishSubject<Message> onInternalMessage = PublishSubject.create();
    public PublishSubject<Boolean> onConnected = PublishSubject.create();

    /**
     * Topics added through subscribeToTopics, kept so unsubscribeFromAllTopics can drop them;
     * topics subscribed in updateNotificationTokenAndSubscribe are not recorded here.
     */
    private Set<String> subscriptions = new HashSet<>();

    public MessagingService(Context context) {
        this.context = context;
    }

    /**
     * An initial call always restarts the timer and attaches a handler; a retry does so only if
     * the previous handshake finished or was torn down, and connects in every case.
     */
    private void _initMQTT(boolean initial) {
        if (mqttReceiver == null) {
            mqttReceiver = new MqttReceiver();
            mqttReceiver.register(context);
        }
        if (initial || !handshakeObserverAttached) {
            // A still-running timer from an earlier attempt is cancelled so only one failure
            // report can fire.
            if (mqttNotificationTimeout != null) {
                mqttNotificationTimeout.cancel();
            }
            mqttNotificationTimeout = new CountDownTimer(15000, 15000) {

                public void onTick(long millisUntilFinished) {
                    // not used
                }

                public void onFinish() {
                    setCommunicationFailureError();
                }

            };
            mqttNotificationTimeout.start();
            // Attached when initial is true or when no handshake handler remains. disconnectMQTT
            // replaces onInternalMessage, which drops this handler.
            handshakeObserverAttached = true;
            onInternalMessage.subscribe(new SubscriptionObserver<Message>() {
                @Override
                public void onNext(Message message) {
                    if (message.getPayload().equals("connected")) {
                        // Sent at QoS 2 on the client ping topic; the reply arrives as a "pong"
                        // payload on the client topic and is turned into "online" by
                        // onMessageArrived.
                        postMqttMessage(newMessage(getClientTopic() + "/test/ping", "ping", 2));
                    } else if (message.getPayload().equals("online")) {
                        online = true;
                        reconnecting = false;
                        onConnected.onNext(true);
                        ZaltaRoApplication.getInstance().setMqttError(null);
                        onMessagingError.onNext(false);
                        User owner = ZaltaRoApplication.getInstance().getCurrentUser();
                        // Refresh starts only once per online session and never for guests or when
                        // no user is set.
                        if (refreshAccessThread == null && owner != null && !owner.isGuest()) {
                            refreshAccessThread = new Thread() {
                                @Override
                                public void run() {
                                    Looper.prepare();
                                    refreshAccessHandler = new Handler();

                                    // The result code is read as seconds, less a 10-second margin:
                                    // 300 gives 290000 ms, and 10 or less schedules nothing.
                                    long interval = (ZaltaRoApplication.getInstance().getResultCode() - 10) * 1000;
                                    if (interval > 0) {
                                        refreshAccessHandler.postDelayed(triggerRefreshAccessRunnable, interval);
                                    }

                                    // Blocks this thread processing posted runnables until
                                    // disconnectMQTT quits the looper.
                                    Looper.loop();
                                }
                            };
                            refreshAccessThread.start();
                        }
                        // The handshake completed, so the timeout is stopped and the flag cleared,
                        // letting a later retry attach a new handler.
                        mqttNotificationTimeout.cancel();
                        handshakeObserverAttached = false;
                        unsubscribe();
                    }
                }
            });
        }
        connectMQTT();
    }

    private void stopMqttService() {
        MqttServiceCommand.stopService(context);
    }

    private void connectMQTT() {
        // Connect if host and port are set
        if (mqttHost != null && mqttPort != null) {
            MqttServiceLogger.setLogLevel(MqttServiceLogger.LogLevel.DEBUG);
            // The session token serves as the client id and also builds getClientTopic, so the
            // client topic always carries the same token.
            String clientId = ZaltaRoApplication.getInstance().getOrCreateSessionToken();

            // Topic signalling that this client is dead
            String clientDeadTopic = getClientTopic() +
                    "/test/dead/tenant/" +
                    ZaltaRoApplication.getInstance().getToken();
            String serverUrl = mqttHost + ":" + mqttPort;
            String username, pswd;
            // Stored MQTT credentials win; otherwise the call id is the user name with a fixed
            // placeholder password.
            if (ZaltaRoApplication.getInstance().hasMqttCredentials()) {
                username = ZaltaRoApplication.getInstance().getMqttUser();
                pswd = ZaltaRoApplication.getInstance().getMqttPassword();
            } else {
                // Use access token as user name
                username = ZaltaRoApplication.getInstance().getCallId();
                pswd = "n/a";
            }
            MqttServiceCommand.connect(context, serverUrl, clientId, username, pswd, true, clientDeadTopic, false);
        } else {
            setCommunicationFailureError();
        }
    }

    private String getClientTopic() {
        return "client/" + ZaltaRoApplication.getInstance().getOrCreateSessionToken();
    }

    private String getUserTopic() {
        ModelBase owner = ZaltaRoApplication.getInstance().getCurrentUser();
        return owner != null ? "user/" + owner.getId() : null;
    }

    private void setCommunicationFailureError() {
        ExternalError externalError = new ExternalError();
        externalError.setCode(context.getString(R.string.communication_failure));
        externalError.setMessage(context.getString(R.string.unable_to_receive_calls));
        ZaltaRoApplication.getInstance().setMqttError(externalError);
        onMessagingError.onNext(true);
    }

    public void checkMQTTConnection() {
        MqttServiceCommand.checkConnectionStatus(context);
    }

    /**
     * Topics are dropped before disconnecting, and the service stop is posted 500 ms later so it
     * comes after the disconnect command.
     */
    public void disconnectMQTT() {
        unsubscribeFromAllTopics();
        MqttServiceCommand.disconnect(context);
        new Handler().postDelayed(() -> stopMqttService(), 500);
        if (mqttReceiver != null) {
            mqttReceiver.unregister(context);
            mqttReceiver = null;
        }
        // Interrupting alone does not end Looper.loop; quitting the handler's looper is what lets
        // the refresh thread's run method return.
        if (refreshAccessThread != null) {
            refreshAccessThread.interrupt();
            if (refreshAccessHandler != null) {
                refreshAccessHandler.getLooper().quit();
            }
        }
        refreshAccessThread = null;
        refreshAccessHandler = null;
        online = false;
        reconnecting = false;
        reconnectAttempts = 0;
        handshakeObserverAttached = false;
        // Completing ends any handshake handler still attached; the fresh subject lets the next
        // _initMQTT attach to a live stream.
        onInternalMessage.onComplete();
        onInternalMessage = PublishSubject.create();
    }

    public String getMqttHost() {
        return mqttHost;
    }

    public Integer getMqttPort() {
        return mqttPort;
    }

    /**
     * An initial start connects directly; a retry first pings the server over HTTP, and without a
     * call id it gives up and reports failure.
     */
    public void initMQTT(boolean initial) {
        if (!initial) {
            if (ZaltaRoApplication.getInstance().getCallId() != null) {
                // Ping the server before reconnecting
                new DoPingTask(this).execute();
            } else {
                reconnecting = false;
                reconnectAttempts = 0;
                setCommunicationFailureError();
            }
        } else {
            _initMQTT(true);
        }
    }

    public boolean isOnline() {
        return online;
    }

    /**
     * A topic "call" yields "client/<session token>/call"; a null topic yields the bare client
     * topic.
     */
    public Message newClientMessage(String topic, String content) {
        if (topic != null) {
            return new Message(getClientTopic() + "/" + topic, content);
        } else {
            return new Message(getClientTopic(), content);
        }
    }

    public Message newInternalMessage(String content) {
        return new Message("internal", content);
    }

    public Message newMessage(String topic, String content) {
        return newMessage(topic, content, 0);
    }

    public Message newMessage(String topic, String content, int qos) {
        return newMessage(topic, content, qos, false);
    }

    public Message newMessage(String topic, String content, int qos, boolean json) {
        return new Message(topic, content, qos, json);
    }

    public Message newSystemMessage(String content) {
        return new Message("system", content);
    }

    public Message newUserMessage(String topic, String content) {
        return new Message(getUserTopic() + "/" + topic, content);
    }

    /**
     * The payload is encoded with the platform default charset before publishing.
     */
    public void postMqttMessage(Message message) {
        MqttServiceCommand.publish(context, message.getTopic(), message.getPayload().getBytes(), message.getQos());
    }

    public void setMqttHost(String mqttHost) {
        this.mqttHost = mqttHost;
    }

    public void setMqttPort(Integer mqttPort) {
        this.mqttPort = mqttPort;
    }

    /**
     * Topics are recorded before the subscribe command so a later unsubscribeFromAllTopics covers
     * them.
     */
    public void subscribeToTopics(String... topics) {
        subscriptions.addAll(Arrays.asList(topics));
        MqttServiceCommand.subscribe(context, false, topics);
    }

    public void unsubscribeFromAllTopics() {
        MqttServiceCommand.unsubscribe(context, subscriptions.toArray(new String[0]));
        subscriptions.clear();
    }

    public void unsubscribeFromTopics(String... topics) {
        subscriptions.removeAll(Arrays.asList(topics));
        MqttServiceCommand.unsubscribe(context, topics);
    }

    /**
     * Reschedules itself only when the refresh returns a non-null result and the handler still
     * exists, so one failed refresh or a disconnect ends the cycle.
     */
    private Runnable triggerRefreshAccessRunnable = new Runnable() {
        @Override
        public void run() {
            if (SecurityService.refreshAccessToken(context) != null) {
                if (refreshAccessHandler != null) {
                    long interval = (ZaltaRoApplication.getInstance().getResultCode() - 10) * 1000;
                    if (interval > 0) {
                        refreshAccessHandler.postDelayed(this, interval);
                    }
                }
            }
        }
    };

    /**
     * Holds the service through a WeakReference so a pending ping does not keep it alive; a
     * cleared reference makes onPostExecute do nothing.
     */
    public static class DoPingTask extends AsyncTask<String, Void, String> {
        public WeakReference<MessagingService> serviceRef;

        private DoPingTask(MessagingService service) {
            this.serviceRef = new WeakReference<>(service);
        }

        @Override
        public String doInBackground(String... args) {
            Request request;
            try {
                request = new Request.Builder()
                        .url(ZaltaRoApplication.getInstance().getServerUrl() + "/security/ping")
                        .header("Content-Type", "text/plain")
                        .header("Accept", "text/plain")
                        .get()
                        .build();
            } catch (Exception e) {
                Log.i(LOG_TAG, "Request creation failed", e);
                return null;
            }
            OkHttpClient client = CookieHelper.getAuthClient(ZaltaRoApplication.getInstance());
            // The response is closed by try-with-resources; a non-2xx status, a missing body or
            // any exception yields null, which counts as a failed ping.
            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    return response.body().string();
                } else {
                    return null;
                }
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public void onPostExecute(String pingResponse) {
            MessagingService service = serviceRef.get();
            if (service != null) {
                if (pingResponse != null) {
                    // A successful ping proceeds to a non-initial init, which reconnects without
                    // restarting an already attached handshake.
                    service._initMQTT(false);
                } else {
                    service.reconnectAttempts++;
                    if (service.reconnectAttempts <= 5) {
                        Handler handler = new Handler();
                        handler.postDelayed(() -> {
                            // After 5 seconds a retry runs only if a user is still set and the
                            // service has not come online meanwhile.
                            if (ZaltaRoApplication.getInstance().getCurrentUser() != null && !service.isOnline()) {
                                // User is connected, but still offline. Try to reconnect again.
                                service.initMQTT(false);
                            }
                        }, 5000);
                    } else {
                        service.reconnecting = false;
                        service.reconnectAttempts = 0;
                        service.setCommunicationFailureError();
                    }
                }
            }
        }
    }

    public class MqttReceiver extends MqttServiceReceiver {
        private static final String TAG = "MqttReceiver";

        @Override
        public void onSubscriptionSuccessful(Context context, String client, String topic) {
            String message = "Subscribed to " + topic;
            // Only the pong-topic subscription starts the handshake; other subscription results
            // are not acted on.
            if (topic.equals(getClientTopic() + TOPIC_TEST_PONG)) {
                onInternalMessage.onNext(newInternalMessage("connected"));
            }
        }

        @Override
        public void onSubscriptionError(Context context, String client, String topic, Exception exception) {
            String message = "Can't subscribe to " + topic;
        }

        @Override
        public void onUnsubscriptionSuccessful(Context context, String client, String topic) {
            String message = "Unsubscribed from " + topic;
        }

        @Override
        public void onUnsubscriptionError(Context context, String client, String topic, Exception exception) {
            String message = "Can't unsubscribe from " + topic;
        }

        @Override
        public void onMessageArrived(Context context, String client, byte[] payload) {
            // The client argument carries the topic: "client/abc/call/received" gives pathType
            // "client" and subTopic "call/received", since segment 1 is skipped by joining from
            // index 2.
            String message = new String(payload);

            String[] pathElements = client.split("/");
            String pathType = pathElements[0];
            String subTopic = StringUtils.join(pathElements, "/", 2, pathElements.length);
            if ("system".equals(pathType)) {
                onSystemMessage.onNext(newSystemMessage(new String(payload)));
            } else if ("user".equals(pathType)) {
                onUserMessage.onNext(newMessage(subTopic, new String(payload)));
            } else if ("client".equals(pathType)) {
                // "ping" payloads are dropped, and "pong" completes the handshake instead of
                // reaching onClientMessage.
                if (!"ping".equals(message)) {
                    if ("pong".equals(message)) {
                        onInternalMessage.onNext(newInternalMessage("online"));
                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(message);
                            // A JSON object with a "data" key is unwrapped to that object and
                            // flagged as JSON; any other JSON object, or text that fails to parse,
                            // is passed on raw.
                            boolean json = jsonObject.has("data");
                            onClientMessage.onNext(newMessage(subTopic,
                                    json ? jsonObject.getJSONObject("data").toString() : message,
                                    0, json));
                        } catch (JSONException e) {
                            onClientMessage.onNext(newMessage(subTopic, message));
                        }
                    }
                }
            }
        }

        @Override
        public void onPublishSuccessful(Context context, String client, String topic) {
            String message = "Successfully published on topic: " + topic;
        }

        @Override
        public void onConnectionSuccessful(Context context, String client) {
            // A new connection resets retry state before the token update and delayed
            // subscriptions.
            reconnecting = false;
            reconnectAttempts = 0;
            updateNotificationTokenAndSubscribe(context);
        }

        @Override
        public void onAlreadyConnected(Context context, String client) {
            // When the broker reports an existing connection but the handshake never reached
            // "online", everything is torn down and an initial start runs 1 second later.
            if (!online) {
                // Force disconnect and reconnection
                disconnectMQTT();
                new Handler().postDelayed(() -> startMQTT(), 1000);
            }
        }

        @Override
        public void onConnectionStatus(Context context, boolean connected) {
            // A disconnected status reports failure every time, but only the first report in a run
            // schedules the retry 5 seconds later.
            if (!connected) {
                // Report the failure and schedule a single reconnection attempt
                onConnected.onNext(false);
                online = false;
                setCommunicationFailureError();
                if (!reconnecting) {
                    reconnecting = true;
                    new Handler().postDelayed(() -> retryMQTT(), 5000);
                }
            } else if (isOnline()) {
                ZaltaRoApplication.getInstance().setMqttError(null);
            }
        }

        @Override
        public void onException(Context context, String client, Exception exception) {
            // Any exception is treated as fatal: the error is reported, all state is torn down,
            // and observers are told the connection is gone.
            Log.e(TAG, client + " exception", exception);
            setCommunicationFailureError();
            disconnectMQTT();
            onConnected.onNext(false);
        }

        private void startMQTT() {
            initMQTT(true);
        }

        private void retryMQTT() {
            initMQTT(false);
        }

        private void updateNotificationTokenAndSubscribe(Context context) {
            // The client topic is captured before the async call so the subscriptions use the
            // token current at connection time.
            String topic = getClientTopic();
            SecurityService.updateNotificationTokenAsync(message -> {
                // Subscriptions happen only when the token update reports true; otherwise no pong
                // subscription arrives, the handshake stalls, and the 15-second timer reports
                // failure.
                if ((Boolean) message.obj) {
                    // Subscribe after two seconds
                    Handler handler = new Handler();
                    handler.postDelayed(() -> MqttServiceCommand.subscribe(
                            context,
                            false,
                            topic + TOPIC_TEST_PONG,
                            topic + "/call/received"
                    ), 2000);
                }
                return true;
            });

        }
    }
}
