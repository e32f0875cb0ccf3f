/*
 * Holds the app-wide state of a video-call client: the logged-in user, call and session flags, the
 * OpenTok session objects, the MQTT messaging service and the smart-glass headset status. onCreate
 * wires these together in order. It starts the headset library and audio device, then publishes
 * the singleton, creates the messaging service and routes its "call/received" messages, loads
 * native keys, then registers lifecycle and connectivity observers and installs crash handlers.
 * Crashes on any thread end up in handleCrash on the main thread. It stores a report, signals the
 * session, and then recovers the call or schedules a relaunch. Activities and services read and
 * change this state through getInstance() and the accessors.
 */
package io.s2.passerelle.zaltaro.app.android.application;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.core.util.ObjectsCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.droidnet.DroidListener;
import com.droidnet.DroidNet;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;
import com.tellatec.smartglass.core.Headset;
import com.tellatec.smartglass.core.TellatecBinding;
import com.tellatec.smartglass.core.TellatecConnection;
import com.tellatec.smartglass.core.PocketUnit;
import com.tellatec.smartglass.support.app.TellatecApp;
import com.opentok.android.AudioDeviceManager;
import com.opentok.android.BaseAudioDevice;
import com.opentok.android.BaseVideoCapturer;
import com.opentok.android.Publisher;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;

import io.s2.passerelle.zaltaro.app.android.audio.TellatecAudioDevice;
import app.contacts.ContactListManager;
import io.s2.passerelle.zaltaro.app.android.crash.ThreadExceptionRunnable;
import app.util.DeviceInfo;
import app.util.SubscriptionObserver;
import app.util.StreamHudPresentation;

import io.reactivex.subjects.PublishSubject;
import io.s2.passerelle.zaltaro.app.android.activity.Splash;
import io.s2.passerelle.zaltaro.app.android.activity.StreamActivity;
import io.s2.passerelle.zaltaro.app.android.bean.AddParticipant;
import io.s2.passerelle.zaltaro.app.android.bean.CallRequest;
import io.s2.passerelle.zaltaro.app.android.bean.CallWrapper;
import io.s2.passerelle.zaltaro.app.android.bean.Contact;
import io.s2.passerelle.zaltaro.app.android.bean.ExternalError;
import io.s2.passerelle.zaltaro.app.android.bean.Settings;
import io.s2.passerelle.zaltaro.app.android.bean.Theme;
import io.s2.passerelle.zaltaro.app.android.bean.User;
import io.s2.passerelle.zaltaro.app.android.enums.AndroidApkVersionStatus;
import io.s2.passerelle.zaltaro.app.android.messaging.ClientCallState;
import io.s2.passerelle.zaltaro.app.android.messaging.Message;
import io.s2.passerelle.zaltaro.app.android.messaging.MessageBody;
import io.s2.passerelle.zaltaro.app.android.messaging.MessagingService;
import io.supportsquare.passerelle.zaltaro.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.HttpException;
import org.codehaus.jackson.map.ObjectMapper;
import org.jetbrains.annotations.NotNull;

public class ZaltaRoApplication extends Application implements LifecycleObserver, DroidListener {
    ////////// CONSTANTS //////////
    public static final String CALL_STATE_KEY = "CALL_STATE";

    ////////// STATIC VARIABLES //////////
    public static String TAG = ZaltaRoApplication.class.getSimpleName();
    static {
        // The native library must be loaded before getKeys() is called in onCreate. Loading
        // happens once, when the class is initialised, and a missing library fails class
        // initialisation.
        System.loadLibrary("jnikeys");
    }

    ////////// FIELDS //////////
    private ExternalError tellatecError; //information about iristic error
    /**
     * Set by setSessionError, including by handleCrash when an HttpException is found in a
     * background failure, and read back through getSessionError.
     */
    private ExternalError sessionError; //info about on session error
    private ExternalError mqttError;
    private AndroidApkVersionStatus apkVersionStatus;
    private boolean reconnecting;
    /**
     * Starts true, and stays so until setAutoConnect changes it.
     */
    private boolean autoConnect = true;
    private boolean sessionConnected;
    private boolean videoEnabled = false;
    private boolean inCall;
    private boolean feedbackShown;
    private boolean forwarding;
    /**
     * Decides crash and headset handling: while true, handleCrash asks the call screen to recover
     * and restart() restarts the call instead of returning to Splash. resetSession sets it back to
     * false.
     */
    private boolean callActive = false;
    /**
     * Written by the activity tracker when an activity is created. Nothing in the tracker clears
     * it when that activity is destroyed.
     */
    private Activity activity; //most recently created activity
    private Contact contact;
    private Display display; //current display
    private Headset headset; //Tellatec headset
    /**
     * Filled once in onCreate from the native getKeys(). Until then every key getter returns null.
     */
    private HashMap<String, String> keys; //api keys of different lib's
    private MessagingService messagingService; //mqtt service
    private Settings settings;
    private String callId;
    private String serverUrl;
    private StreamHudPresentation callbackHandler;
    private int resultCode;
    private User user; //current logged in user
    private ContactListManager sessionManager;
    //opentok objects
    private Publisher publisher;
    private Publisher secondPublisher;
    private Session session;
    private Subscriber subscriber;
    private String token;
    private Stream stream;
    private BaseVideoCapturer videoCapturer; // this is the camera
    private AddParticipant addParticipant;
    private CountDownTimer timer;
    private Bundle savedState;
    private Theme theme;
    private Locale locale;
    private CallRequest callRequest;
    private boolean headsetConnected;
    /**
     * Static so handleIncomingCall can pass it to the call screen. It is flipped by the
     * process-wide ON_START and ON_STOP events, not per activity.
     */
    public static boolean inBackground;
    public SharedPreferences preferences;
    private boolean screenSharing = false;
    /**
     * Emits true each time a CALL_STATE message with content CANCELLED arrives on "call/received".
     */
    public PublishSubject<Boolean> callCancelled = PublishSubject.create();

    /**
     * Returned as the live map by getSubscribers, so callers change this instance directly.
     * resetSession clears it.
     */
    private final HashMap<Stream, Subscriber> subscribers = new HashMap<>();
    /**
     * A LinkedHashMap, so iterating gives remote subscribers in the order they were added. Like
     * subscribers, it is final and only cleared, never replaced.
     */
    private final HashMap<Stream, Subscriber> remoteSubscribers = new LinkedHashMap<>();

    // Singleton. Retrieve through getInstance().
    private static ZaltaRoApplication instance;

    ////////// CLASSEs //////////

    /*
     * This exception wraps an exception that is caught in a background thread but
     * "transported" to the UI thread. It contains the thread ID and name of the thread
     * in which it had originated in order to easily identify the offending thread.
     */
    public static class ThreadFailureException extends RuntimeException {
        /**
         * Taken with Process.myTid() inside uncaughtException, which runs on the failing thread,
         * so it is that thread's id and not the main thread's.
         */
        public final int tid;
        public final String threadName;

        public ThreadFailureException(Throwable cause, int tid, String threadName) {
            super(cause);
            this.tid = tid;
            this.threadName = threadName;
        }
    }

    /**
     * Installed by runUiLoop as the process default handler, so any thread without its own handler
     * reports here. The failure is not handled on the failing thread. It is posted to the given
     * Handler, which is bound to the main looper.
     */
    public static class ThreadExceptionForwarder implements Thread.UncaughtExceptionHandler {

        private final Handler handler;

        public ThreadExceptionForwarder(Handler handler) {
            this.handler = handler;
        }

        /**
         * Declared void but never returns normally: it always throws, wrapping the error with the
         * thread id and name for the main thread's handler to log.
         */
        public static void throwAsThreadException(final Throwable error, final int tid, final String thread) {
            throw new ThreadFailureException(error, tid, thread);
        }

        @Override
        public void uncaughtException(@NotNull Thread t, @NotNull Throwable e) {
            // rethrow on the UI thread so the main loop can handle it
            handler.post(new ThreadExceptionRunnable(e, android.os.Process.myTid(), t.getName()));
        }
    }

    /*
     * This class is tracking the activity lifecycle and stores the current activity
     * app wide.
     */
    public class ActivityLifecycleTracker implements ActivityLifecycleCallbacks {

        /**
         * Private, so only this class creates the tracker, which onCreate registers once.
         */
        private ActivityLifecycleTracker() {
        }

        @Override
        public void onActivityCreated(@NotNull Activity activity, Bundle savedInstanceState) {
            // Only creation updates the stored activity. A resumed activity that was created
            // earlier does not become current again.
            ZaltaRoApplication.setCurrentActivity(ZaltaRoApplication.this, activity);
        }

        @Override
        public void onActivityStarted(@NotNull Activity activity) {

        }

        @Override
        public void onActivityResumed(@NotNull Activity activity) {

        }

        @Override
        public void onActivityStopped(@NotNull Activity activity) {

        }

        @Override
        public void onActivityPaused(@NotNull Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(@NotNull Activity activity, @NotNull Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(@NotNull Activity activity) {

        }
    }

    ////////// LISTENERS //////////

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground(){
        // Runs when the first activity of the process starts. The flag is process-wide, not per
        // activity.
        inBackground = false;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground(){
        // Runs after the last visible activity stops.
        inBackground = true;
    }

    ////////// GETTERS & SETTERS //////////
    public ExternalError getTellatecError() {
        return tellatecError;
    }

    public HashMap<Stream, Subscriber> getSubscribers() {
        // The caller gets the map itself, not a copy.
        return subscribers;
    }

    public void setSubscriber(Subscriber subscriber) {
        this.subscriber = subscriber;
    }

    public Headset getHeadset(){
        return headset;
    }

    public void setSessionConnected(boolean sessionConnected) {
        this.sessionConnected = sessionConnected;
    }

    public StreamHudPresentation getCallbackHandler() { return callbackHandler; }

    public void setSessionError(ExternalError sessionError) {
        this.sessionError = sessionError;
    }

    public Locale getLocale() { return locale; }

    public void setReconnecting(boolean reconnecting) { this.reconnecting = reconnecting; }

    public ExternalError getMqttError() { return mqttError; }

    public void setInCall(boolean inCall) {
        this.inCall = inCall;
    }

    public void setFeedbackShown(boolean feedbackShown) {
        this.feedbackShown = feedbackShown;
    }

    public void setForwarding(boolean forwarding) {
        this.forwarding = forwarding;
    }

    public MessagingService getMessagingService() {
        return messagingService;
    }

    public void setStream(Stream stream) {
        this.stream = stream;
    }

    public String getMqttHost() {
        // Null when the messaging service does not exist yet, which holds only before onCreate has
        // created it.
        return (messagingService != null) ? messagingService.getMqttHost() : null;
    }

    public void setCurrentDisplay(Display display){
        this.display = display;
    }

    public Integer getMqttPort() {
        return (messagingService != null) ? messagingService.getMqttPort() : null;
    }

    public void setTellatecError(ExternalError tellatecError) { this.tellatecError = tellatecError; }

    public String getMqttPassword() {
        // Null when keys are not loaded or the native map has no such entry.
        return (keys != null) ? keys.get("MQTT_PWD") : null;
    }

    public void setHeadset(Headset headset) {
        this.headset = headset;
    }

    public String getMqttUser() {
        return (keys != null) ? keys.get("MQTT_USER") : null;
    }

    public boolean hasMqttCredentials() {
        // Needs both values: a user without a password, or the reverse, counts as no credentials.
        return getMqttUser() != null && getMqttPassword() != null;
    }

    public void setCallbackHandler(StreamHudPresentation callbackHandler) { this.callbackHandler = callbackHandler; }

    public String getOpentokApiKey() {
        return (keys != null) ? keys.get("OPENTOK_API_KEY") : null;
    }

    public void setLocale(Locale locale) { this.locale = locale; }

    public String getSecurePrefKey() {
        return (keys != null) ? keys.get("SEC_PREF_KEY") : null;
    }

    public void setMqttError(ExternalError mqttError) { this.mqttError = mqttError; }

    public Publisher getPublisher() {
        return publisher;
    }

    public void setAutoConnect(boolean autoConnect){
        this.autoConnect = autoConnect;
    }

    public Publisher getSecondPublisher() {
        return secondPublisher;
    }

    public void setMqttHost(String host) {
        // Without a messaging service the host is silently dropped, so calling this before
        // onCreate has no effect.
        if (messagingService != null) {
            messagingService.setMqttHost(host);
        }
    }

    public Contact getContact() {
        return contact;
    }

    public void setMqttPort(Integer port) {
        if (messagingService != null) {
            messagingService.setMqttPort(port);
        }
    }

    public String getServerUrl(){
        return serverUrl;
    }

    public void setPublisher(Publisher mPublisher) {
        this.publisher = mPublisher;
    }

    public String getOrCreateSessionToken() {
        // Uses the default shared preferences directly rather than the preferences field, so it
        // works even before onCreate assigns that field.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String token = prefs.getString("client_session_token", null);

        // The first call creates a random UUID and saves it. Later calls return that same value
        // until the preference is removed.
        if (null == token) {
            token = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("client_session_token", token);
            // apply() writes asynchronously. The in-memory preferences already hold the token, so
            // an immediate second call still returns it.
            editor.apply();
        }

        return token;
    }

    public void setSecondPublisher(Publisher secondPublisher) {
        this.secondPublisher = secondPublisher;
    }

    public Settings getSettings(){
        return settings;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public Bundle getSavedState() {
        return savedState;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getToken() {
        return token;
    }

    public void setSettings(Settings settings){
        this.settings = settings;
    }

    public Session getSession() {
        return session;
    }

    public void setSavedState(Bundle savedState) {
        this.savedState = savedState;
    }

    /**
     * The logged-in user. Named getCurrentUser, as its callers in the call screen have it, because
     * Context has a getUser() of its own.
     */
    public User getCurrentUser() {
        return user;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public AndroidApkVersionStatus getApkVersionStatus() {
        return apkVersionStatus;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    public BaseVideoCapturer getVideoCapturer() {
        return videoCapturer;
    }

    public void setUser(User user) {
        this.user = user;
        // Initialises the contact list manager only for a non-null user once onCreate has created
        // the manager. resetState passes null and so skips it.
        if (user != null && this.sessionManager != null) {
            this.sessionManager.initialize();
        }
    }

    public String getEvvivoLicenseKey() { return (keys != null) ? keys.get("EVVIVO_LICENSE_KEY") : null; }

    public void setApkVersionStatus(AndroidApkVersionStatus  apkVersionStatus) {
        this.apkVersionStatus = apkVersionStatus;
    }

    public void setVideoCapturer(BaseVideoCapturer videoCapturer) { this.videoCapturer = videoCapturer; }

    /**
     * A no-op until setTimer has stored a timer.
     */
    public void startTimer(){if (timer != null) timer.start();}

    public void reconnectMqtt(){
        // Passes true to initMQTT. The connectivity callback passes false for the same reconnect
        // path.
        connectMqtt(true);
    }

    public void connectMqtt(boolean online) {
        // Skipped when already online, so repeated calls do not start a second MQTT connection.
        // The flag is handed straight to initMQTT.
        if ((messagingService != null) && !messagingService.isOnline()) {
            messagingService.initMQTT(online);
        }
    }

    /**
     * Does nothing without a session. A call that is still ringing, in call but not active, is
     * cancelled. An active call keeps its session, so the crash recovery goes on with it. Anything
     * else is closed.
     */
    public void updateCallUi(StreamActivity streamActivity) {
        if (streamActivity != null && getSession() != null) {
            // cleanUp runs before the call is cancelled, ended or closed, whichever branch
            // applies.
            streamActivity.cleanUp();
            if (isInCall()) {
                if (!ZaltaRoApplication.getInstance().isCallActive()) {
                    streamActivity.cancelCall();
                } else {
                    streamActivity.endCall(false);
                }
            } else {
                streamActivity.closeCall();
            }
        }
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public boolean isCallActive() {
        return callActive;
    }

    public boolean isScreenSharing() {
        return screenSharing;
    }

    public boolean isDebuggable() {
        PackageManager pm = getPackageManager();
        boolean debuggable = false;

        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(getPackageName(),0);
            // Tests the debuggable bit in the manifest flags of this package. Example: flags with
            // FLAG_DEBUGGABLE set give a non-zero AND result and so true.
            debuggable =  (0 != ( appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        } catch (PackageManager.NameNotFoundException e) {
            /*debuggable variable will remain false*/
        }

        return debuggable;
    }

    public void cancelTimer(){if (timer != null) timer.cancel();}

    public boolean isSessionConnected() {
        return sessionConnected;
    }

    /**
     * Clears login and MQTT endpoint state only. Session objects are cleared separately by
     * resetSession.
     */
    public void resetState(){
        setCallId(null);
        // With null, setUser skips the contact list initialisation.
        setUser(null);
        setMqttHost(null);
        setMqttPort(null);
    }

    public boolean isLocalServer(){
        // No server URL means not local.
        if (getServerUrl() == null){
            return false;
        }

         String [] tmp = getServerUrl().split("\\.");
         String subUrl = tmp[0];
         if(subUrl.toUpperCase().startsWith("HTTPS")){
             subUrl = subUrl.substring("https://".length());
         }else if(subUrl.toUpperCase().startsWith("HTTP")){
             subUrl = subUrl.substring("http://".length());
         }

        // Besides the 172 and 192 first octets, one fixed host and port anywhere in the URL also
        // counts as local.
        return (subUrl.equals("172") || subUrl.equals("192")) || (getServerUrl().contains("devices.example:8080"));
    }

    public void disconnectMqtt() {
        // The stored MQTT error is cleared even when no messaging service exists.
        setMqttError(null);
        if (messagingService != null) {
            messagingService.disconnectMQTT();
        }
    }

    public boolean isReconnecting() { return reconnecting; }

    public String getCallId() {
        return callId;
    }

    public boolean isInCall() {
        return inCall;
    }

    public int getResultCode() {
        return resultCode;
    }

    public boolean isHeadsetConnected() { return headsetConnected; }

    public AddParticipant getAddParticipant() { return addParticipant; }

    public boolean isMqttOnline() {
        // False both before the service exists and while it is offline.
        return (messagingService != null) && messagingService.isOnline();
    }

    public boolean isAutoConnect() { return autoConnect; }

    public CallRequest getCallRequest() {
        return callRequest;
    }

    ////////// LIFE CYCLE EVENTS //////////
    @Override
    public void onCreate() {
        super.onCreate();
        // The headset library is initialised first. Its callbacks are posted to the main looper,
        // so they cannot run before onCreate returns.
        initTellatec();
        // Installs the Tellatec audio device before any OpenTok session, so calls use it by
        // default. The headset disconnect handler checks for this type before stopping headset
        // audio.
        AudioDeviceManager.setAudioDevice(new TellatecAudioDevice(this));
        // The singleton is assigned after initTellatec. Tellatec callbacks go through the main
        // looper and run only once runUiLoop starts looping, which is after this line.
        instance = this;
        // Must be assigned before any crash can reach handleCrash, which writes the crash report
        // through this field.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        //installs an up-to-date security provider
        installSecurityProvider();
        messagingService = new MessagingService(this);
        messagingService.onClientMessage.subscribe(new SubscriptionObserver<Message>() {
            @Override
            public void onNext(@NotNull Message msg) {
                // Messages on any other topic are ignored.
                if ("call/received".equals(msg.getTopic())) {
                    final ObjectMapper mapper = new ObjectMapper();

                    // Custom-data payloads are parsed as a whole CallRequest. Other payloads are
                    // parsed as a MessageBody and checked only for a cancellation.
                    if (msg.isCustomData()) {
                        try {
                            final CallRequest request = mapper.readValue(msg.getPayload(), CallRequest.class);
                            forwardCallRequest(ZaltaRoApplication.this, request);
                        } catch (final IOException e) {
                            // A payload that fails to parse is logged and dropped, so no incoming
                            // call is started.
                            Log.e(TAG, "Error parsing call request", e);
                        }
                    } else {
                        try {
                            final MessageBody body = mapper.readValue(msg.getPayload(), MessageBody.class);

                            // Both the type and the content must match. A CALL_STATE message with
                            // any other content emits nothing.
                            if (ZaltaRoApplication.CALL_STATE_KEY.equals(body.getType())
                                    && ClientCallState.CANCELLED.toString().equals(body.getContent())) {
                                ZaltaRoApplication.this.callCancelled.onNext(true);
                            }
                        } catch (final IOException e) {
                            Log.e(TAG, "Error parsing message body", e);
                        }
                    }
                }
            }
        });
        sessionManager = new ContactListManager(this, messagingService);
        //Get keys from the native lib
        keys = getKeys();

        // Registers this object so onMoveToForeground and onMoveToBackground receive ON_START and
        // ON_STOP for the whole process.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        // DroidNet must be initialised before its instance is used to register this object as a
        // connectivity listener.
        DroidNet.init(this);
        DroidNet.getInstance().addInternetConnectivityListener(this);
        // Registered before the first activity is created, so that activity is recorded.
        registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());

        // Installs the crash handlers and returns, so the host goes on to launch the activity.
        runUiLoop();
    }

    /**
     * Replaces the default uncaught-exception handler with one that posts background-thread
     * failures to the main looper, where they leave the main loop as ThreadFailureExceptions. A
     * failure that leaves the main loop reaches the main thread's own handler, which passes it to
     * handleCrash and then reruns Looper.loop() forever on that thread, so the main thread goes
     * back to dispatching messages instead of dying. The default handler saved here is restored
     * only if Looper.loop() returns without throwing.
     */
    @SuppressWarnings("unchecked")
    private void runUiLoop() {
        // Kept so it can be restored if the main loop ever returns normally.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // new Handler() is created on the main thread here, so ThreadExceptionForwarder posts to
        // the main looper.
        Thread.setDefaultUncaughtExceptionHandler(new ThreadExceptionForwarder(new Handler()));

        // This handler, set on the main thread itself, takes precedence over the default one for
        // that thread. Failures posted from background threads therefore also come through here
        // once they escape the main loop.
        Looper.getMainLooper().getThread().setUncaughtExceptionHandler((thread, failure) -> {
            Throwable e = failure;
            // Each pass handles one failure and then runs the main loop again. A new failure from
            // that loop becomes e for the next pass, so the lambda never returns.
            do {
                if (e instanceof ThreadFailureException) {
                    final ThreadFailureException tfe = (ThreadFailureException) e;
                    Log.e(TAG, "Caught the exception in the background thread " + tfe.threadName + ", TID: " + tfe.tid, tfe.getCause());
                } else {
                    Log.e(TAG, "Caught the exception in the UI thread, e:", e);
                }

                // Runs before the loop restarts, so the crash report and call cleanup happen
                // before any further messages are dispatched.
                handleCrash(e);
                try {
                    // The main loop. Terminates only in case of an exception supposedly.
                    Looper.loop();
                    // Reached only if Looper.loop() returns without throwing. The thrown
                    // RuntimeException is then caught below and handled as one more crash.
                    Thread.setDefaultUncaughtExceptionHandler(handler);
                    throw new RuntimeException("Main thread loop unexpectedly exited");
                } catch (final Throwable t) {
                    // Whatever left the main loop, including the RuntimeException from the
                    // normal-exit path, is processed as the next crash.
                    e = t;
                }
            } while (true);
        });
    }

    /**
     * Called on the main thread from the loop handler for each failure, whatever its thread of
     * origin.
     */
    private void handleCrash(Throwable e) {
        Log.e(TAG, "Unexpected error", e);
        // Null when no call screen exists. The call-specific steps below then drop out, and the
        // failure ends in the Splash paths.
        StreamActivity streamActivity = StreamActivity.getInstance();
        CallWrapper lastCall = null;
        if (streamActivity != null) {
            // The call wrapper is read before cleanUp, so the report can still describe the call
            // that was running.
            lastCall = streamActivity.getCallWrapper();
            streamActivity.setCrashed(true);
            streamActivity.cleanUp();
        }

        // Cleared so that a later restart or recovery does not restore state saved before the
        // crash.
        ZaltaRoApplication.getInstance().setSavedState(null);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("CRASH_LOG", DeviceInfo.buildReport(e, lastCall));
        // The stored report is marked as not yet shown, for code that later reads these preference
        // keys.
        editor.putBoolean("CRASH_LOG_SHOWN", false);
        editor.apply();

        Session session = getSession();
        if (session != null) {
            // Signals the other side of the session with type "error" and the exception message,
            // then closes, cancels or ends the call screen through updateCallUi.
            session.sendSignal("error", e.getMessage());
            ZaltaRoApplication.getInstance().updateCallUi(streamActivity);
        }

        if (e instanceof Error) {
            // An Error, such as OutOfMemoryError, exits the process with status 2, so no recovery
            // or relaunch below runs.
            System.exit(2);
        }

        if (e instanceof ThreadFailureException) {
            // Walks the whole cause chain. Example: a ThreadFailureException caused by an
            // IOException caused by an HttpException matches on the third link and goes straight
            // to Splash with a server-not-responding error.
            for (; e != null; e = e.getCause()) {
                if (e instanceof HttpException) {
                    ExternalError clientError = new ExternalError();
                    clientError.setCode(this.getString(R.string.unexpected_error));
                    clientError.setMessage(this.getString(R.string.server_not_responding));
                    getInstance().setSessionError(clientError);
                    Intent intent = new Intent(getApplicationContext(), Splash.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    // Returns here so the recovery and the delayed relaunch below are skipped.
                    return;
                }
            }
        }

        // Only an active call with a call screen is recovered in place. Otherwise Splash is
        // relaunched 15 seconds later.
        if (streamActivity != null && isCallActive()) {
            streamActivity.recoverFromCrash();
        } else {
            final Intent intent = new Intent(getApplicationContext(), Splash.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // FLAG_ONE_SHOT makes the pending intent usable only once. The alarm then launches
            // Splash, clearing the task, 15000 ms after the current elapsed time.
            PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(), 99999, intent, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 15000, mPendingIntent);
        }
    }

    public static void forwardCallRequest(ZaltaRoApplication application, CallRequest request) {
        // Static entry point that reaches the private handleIncomingCall, used by the MQTT
        // subscription in onCreate.
        application.handleIncomingCall(request);
    }

    private void installSecurityProvider() {
        // The provider install runs asynchronously. Success needs no action, and a failure shows
        // the Play services error notification for the returned code.
        ProviderInstaller.installIfNeededAsync(this, new ProviderInstaller.ProviderInstallListener() {
            @Override
            public void onProviderInstalled() { /* do nothing */ }

            @Override
            public void onProviderInstallFailed(int i, Intent intent) {
                GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
                googleApiAvailability.showErrorNotification(ZaltaRoApplication.getInstance(), i);
            }
        });
    }

    private void initTellatec() {
        // init must come before the listener is registered. Its callbacks are delivered through a
        // main-looper handler.
        TellatecApp.init(this);
        TellatecApp.registerConnectionListener(new TellatecConnection() {
            // Created lazily by getBatteryCallback and then reused, so the same instance is
            // registered on connect and unregistered on disconnect.
            private PocketUnit.BatteryCallback batteryCallback;

            @Override
            public void onHeadsetConnected(@NonNull Headset headset) {
                headsetConnected = true;
                // A connected headset clears any earlier "no headset" or service error.
                assignTellatecError(ZaltaRoApplication.this, null);


                // The message is shown only during an active call and only when an activity exists
                // to host the toast.
                if (isCallActive()) {
                    if (getCurrentActivity(ZaltaRoApplication.this) != null) {
                        StreamActivity.getInstance().logCallEvent("Tellatec headset connected");
                        Toast.makeText(getCurrentActivity(ZaltaRoApplication.this),
                                getCurrentActivity(ZaltaRoApplication.this).getString(R.string.tellatec_headset_connected_ending_call),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }

                PocketUnit pocketUnit = TellatecApp.getPocketUnit();
                if (pocketUnit != null) {
                    // Battery updates are delivered on the main looper, so the callback can show
                    // toasts directly.
                    pocketUnit.registerBatteryCallback(getBatteryCallback(), new Handler(Looper.getMainLooper()));

                    if (getCurrentActivity(ZaltaRoApplication.this) != null) {
                        // The level is truncated to an int for display. Example: 87.6 shows as
                        // "87%".
                        float batteryLevel = pocketUnit.getBatteryLevel();
                        Toast.makeText(getCurrentActivity(ZaltaRoApplication.this),
                                getCurrentActivity(ZaltaRoApplication.this).getString(R.string.tellatec_battery_level, (int)batteryLevel + "%"),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }

                // Two seconds after connecting, restart() either restarts the call or returns to
                // Splash. The Handler is bound to the main looper, where this callback runs.
                new Handler().postDelayed(this::restart, 2000);
            }

            @Override
            public void onHeadsetDisconnected(@NonNull Headset headset) {
                // Acts only if a connection was recorded, so a repeated disconnect event does
                // nothing.
                if (checkHeadsetConnected(ZaltaRoApplication.this)) {
                    headsetConnected = false;

                    if (getCurrentActivity(ZaltaRoApplication.this) != null) {
                        if (isCallActive()) {
                            BaseAudioDevice audioDevice = AudioDeviceManager.getAudioDevice();
                            // Headset audio is stopped only when the installed audio device is
                            // still the headset device set in onCreate.
                            if (audioDevice instanceof TellatecAudioDevice) {
                                ((TellatecAudioDevice) audioDevice).stopHeadsetAudio();
                            }
                            StreamActivity.getInstance().logCallEvent("Tellatec headset disconnected");
                            Toast.makeText(getCurrentActivity(ZaltaRoApplication.this),
                                    getCurrentActivity(ZaltaRoApplication.this).getString(R.string.tellatec_headset_disconnected_ending_call),
                                    Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            Toast.makeText(getCurrentActivity(ZaltaRoApplication.this),
                                    getCurrentActivity(ZaltaRoApplication.this).getString(R.string.tellatec_headset_disconnected),
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }

                    // The restart is scheduled before the battery callback is unregistered and the
                    // error is set. It still runs after them, because it is delayed by two
                    // seconds.
                    new Handler().postDelayed(this::restart, 2000);

                    PocketUnit pocketUnit = TellatecApp.getPocketUnit();
                    if (pocketUnit != null) {
                        // Unregisters the same cached instance that onHeadsetConnected registered.
                        pocketUnit.unregisterBatteryCallback(getBatteryCallback());
                    }

                    // A fresh error object is stored first, so the two requireTellatecError calls
                    // below fill in that object.
                    assignTellatecError(ZaltaRoApplication.this, new ExternalError());
                    requireTellatecError(ZaltaRoApplication.this).setCode(getString(R.string.tellatec_error));
                    requireTellatecError(ZaltaRoApplication.this).setMessage(getString(R.string.tellatec_error_no_headset));
                }
            }

            // Runs on the main thread two seconds after a connect or disconnect.
            private void restart() {
                Log.i(TAG, "+++ restart +++");
                if (isCallActive()) {
                    StreamActivity.getInstance().restartCall();
                } else {
                    Intent intent = new Intent(getApplicationContext(), Splash.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // FLAG_ACTIVITY_NEW_TASK is needed because the application context, not an
                    // activity, starts Splash.
                    getApplicationContext().startActivity(intent);

                    if (getCurrentActivity(ZaltaRoApplication.this) != null) {
                        // The current activity is finished after Splash starts, so the user lands
                        // on Splash.
                        getCurrentActivity(ZaltaRoApplication.this).finish();
                    }
                }
            }

            private PocketUnit.BatteryCallback getBatteryCallback() {
                if (batteryCallback == null) {
                    batteryCallback = new PocketUnit.BatteryCallback() {
                        @Override
                        public void onLevelChanged(float level) {
                            if (getCurrentActivity(ZaltaRoApplication.this) != null) {
                                // Only levels below 15 show a warning. Example: 14.9 shows "14%",
                                // while 15.0 shows nothing.
                                if (level < 15) {
                                    Toast.makeText(getCurrentActivity(ZaltaRoApplication.this),
                                            getCurrentActivity(ZaltaRoApplication.this).getString(R.string.tellatec_battery_level_low, (int)level + "%"),
                                            Toast.LENGTH_LONG)
                                            .show();
                                }
                            }
                        }
                    };
                }

                return batteryCallback;
            }

            @Override
            public void onTellatecServiceInitialized(@NonNull TellatecBinding tellatecBinding) {
                // The service is up but no headset is attached, so the no-headset error is set.
                // Otherwise any stored error is cleared.
                if (TellatecApp.getHeadset() == null) {
                    assignTellatecError(ZaltaRoApplication.this, new ExternalError());
                    requireTellatecError(ZaltaRoApplication.this).setCode(getString(R.string.tellatec_error));
                    requireTellatecError(ZaltaRoApplication.this).setMessage(getString(R.string.tellatec_error_no_headset));
                } else {
                    assignTellatecError(ZaltaRoApplication.this, null);
                }
            }

            @Override
            public void onTellatecServiceError(int i) {
                // The error is created with a code before the message is chosen. Codes 6, 3 and 4
                // each select their own message string.
                assignTellatecError(ZaltaRoApplication.this, new ExternalError());
                requireTellatecError(ZaltaRoApplication.this).setCode(getString(R.string.tellatec_error));
                switch (i) {
                    case 6:
                        requireTellatecError(ZaltaRoApplication.this).setMessage(getString(R.string.tellatec_error_not_installed_attached));
                        break;
                    case 3:
                        requireTellatecError(ZaltaRoApplication.this).setMessage(getString(R.string.tellatec_error_future_sdk));
                        break;
                    case 4:
                        requireTellatecError(ZaltaRoApplication.this).setMessage(getString(R.string.tellatec_error_deprecated_sdk));
                        break;
                    default:
                        // clear any previous errors
                        assignTellatecError(ZaltaRoApplication.this, null);
                        break;
                }
            }
        }, new Handler(Looper.getMainLooper()));
    }

    /**
     * Implemented in the jnikeys native library. The key names read by the getters below are
     * MQTT_PWD, MQTT_USER, OPENTOK_API_KEY, SEC_PREF_KEY and EVVIVO_LICENSE_KEY.
     */
    @Keep
    private native HashMap<String, String> getKeys();

    ////////// METHODS //////////
    private void handleIncomingCall(CallRequest callRequest) {
        Log.i(TAG, "Connection from " + callRequest.getNickname());

        // Stored before the checks, because sendCallState reads the correlation id from this
        // field.
        this.callRequest = callRequest;

        User user = getCurrentUser();
        // The request must be addressed to the logged-in user: the numeric operator id is compared
        // as a string with the user id. Other requests stay stored but start nothing.
        if (user != null && ObjectsCompat.equals(user.getId(), String.valueOf(callRequest.getOperatorId()))) {
            if (isCallActive()) {
                sendCallState(ClientCallState.BUSY);
                // While a call is active the caller is told BUSY and the stored request is
                // dropped.
                this.callRequest = null;
            } else {
                // The caller is told AVAILABLE before the call screen opens. The screen learns
                // from the extras that it was started by a request and whether the app was in the
                // background.
                sendCallState(ClientCallState.AVAILABLE);
                Intent intent = new Intent(this, StreamActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("startedWidthCallRequest", true);
                intent.putExtra("wasInBackground", inBackground);
                startActivity(intent);
            }
        }
    }

    @SuppressWarnings("deprecation")
    public static int getColorCompat(Context context, int colorResId) {

        // Context.getColor exists from API 23, so older devices use the deprecated Resources
        // lookup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColor(colorResId);
        } else {
            return context.getResources().getColor(colorResId);
        }
    }

    public static synchronized ZaltaRoApplication getInstance() {
        // Returns null until onCreate assigns the singleton, which happens after initTellatec.
        return instance;
    }

    public ExternalError getSessionError() {
        return sessionError;
    }

    public Stream getStream() {
        return stream;
    }

    public HashMap<Stream, Subscriber> getRemoteSubscribers() {
        return remoteSubscribers;
    }

    public Display getCurrentDisplay(){
        return display;
    }

    public void setTimer(CountDownTimer timer) {
        // Any earlier timer is cancelled before being replaced, so a timer set through here never
        // keeps running after it is swapped out.
        if (this.timer != null){
            this.timer.cancel();
        }

        this.timer = timer;
    }

    public void sendCallState(ClientCallState clientCallState){
        // The type literal equals CALL_STATE_KEY, the key the "call/received" handler checks. The
        // correlation id comes from the stored callRequest, which must be non-null here, or a
        // NullPointerException is thrown.
        MessageBody messageBody = new MessageBody("CALL_STATE",
                                                              clientCallState.toString(),
                                                              this.callRequest.getCorrelationId());
        final Message msg = messagingService.newClientMessage("call/state", messageBody.toString());
        // The message is built for the "call/state" topic and posted through the same messaging
        // service that receives calls.
        messagingService.postMqttMessage(msg);
    }

    public CountDownTimer getTimer() {
        return timer;
    }

    public void resetSession(){
        // Clears the session flags and OpenTok objects and empties both subscriber maps. inCall,
        // callId, callRequest, token and the video capturer are left unchanged.
        this.callActive = false;
        this.sessionConnected = false;
        this.session = null;
        this.publisher = null;
        this.secondPublisher = null;
        this.subscribers.clear();
        this.remoteSubscribers.clear();
        this.subscriber = null;
        this.stream = null;
        this.savedState = null;
    }

    public ContactListManager getSessionManager() {
        return sessionManager;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setResultCode(int result) {
        this.resultCode = result;
    }

    public Theme getAppTheme() { return theme; }

    public String getProductName() { return getString(R.string.product_name); }

    public void setAddParticipant(AddParticipant addParticipant) {
        this.addParticipant = addParticipant;
    }

    public Subscriber getSubscriber() {
        return subscriber;
    }

    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    public void setCallActive(boolean callActive) {
        this.callActive = callActive;
    }

    public void setCallRequest(CallRequest callRequest) {
        this.callRequest = callRequest;
    }

    public void setScreenSharing(boolean screenSharing) {
        this.screenSharing = screenSharing;
    }

    public void setAppTheme(Theme theme) {
        this.theme = theme;
    }

    /**
     * @return the current activity
     */
    public static Activity getCurrentActivity(ZaltaRoApplication application) {
        // Static form of getActivity, used by the headset callbacks to find a host for toasts.
        return application.activity;
    }

    /**
     * sets the current activity
     * @param activity the current activity
     */
    public static Activity setCurrentActivity(ZaltaRoApplication application, Activity activity) {
        // Returns the activity it stored, so a caller can assign and use it in one expression.
        application.activity = activity;
        return activity;
    }

    public static boolean setHeadsetConnected(ZaltaRoApplication application, boolean connected) {
        // Static setter that returns the value it stored, like the other static helpers here.
        application.headsetConnected = connected;
        return connected;
    }

    public static ExternalError assignTellatecError(ZaltaRoApplication application, ExternalError error) {
        // Stores the error, null included, and returns it. The headset callbacks pair it with
        // requireTellatecError to fill in the stored object.
        application.tellatecError = error;
        return error;
    }

    public static ExternalError requireTellatecError(ZaltaRoApplication application) {
        // Returns the stored error unchanged, null included. It performs no check of its own.
        return application.tellatecError;
    }

    public static boolean checkHeadsetConnected(ZaltaRoApplication application) {
        return application.headsetConnected;
    }

    @Override
    public void onInternetConnectivityChanged(boolean isConnected) {
        // Reconnects only when the network comes back, a user is logged in and MQTT is offline,
        // passing false to initMQTT.
        if (isConnected && (getCurrentUser() != null) && !isMqttOnline()) {
            connectMqtt(false);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Removes every connectivity listener, this application included, so after low memory the
        // network no longer triggers MQTT reconnects.
        DroidNet.getInstance().removeAllInternetConnectivityChangeListeners();
    }
}
