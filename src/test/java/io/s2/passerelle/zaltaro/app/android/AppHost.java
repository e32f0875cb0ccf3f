/*
 * Sets up a whole app start under Robolectric for end-to-end tests. A test creates an AppHost and
 * may call withoutGlasses. It calls start before the application is created, uses signIn, logIn,
 * request and send to reach the backend over HTTP as a user or another device, and calls stop at
 * the end. start first clears the process-wide static state that earlier tests left behind and
 * then registers the bindings. Only after that does it start the broker, backend and messaging and
 * point the app's server setting at the backend. waitFor runs the main looper in place of a timed
 * wait.
 */
package io.s2.passerelle.zaltaro.app.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.droidnet.DroidNet;
import com.google.gson.JsonParser;
import com.opentok.android.Session;
import com.tellatec.smartglass.service.TellatecService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import app.util.CookieHelper;
import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication;
import io.s2.passerelle.zaltaro.app.android.messaging.LocalBroker;
import io.s2.passerelle.zaltaro.app.android.service.CallService;
import io.s2.passerelle.zaltaro.app.android.service.GPSService;
import io.s2.passerelle.zaltaro.app.android.service.ScreenSharingService;
import io.s2.passerelle.zaltaro.app.android.service.SecurityService;
import io.s2.passerelle.zaltaro.app.android.service.UserService;
import io.s2.passerelle.zaltaro.backend.BackendMessaging;
import io.s2.passerelle.zaltaro.backend.BackendServer;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The host's part of a start under Robolectric: the glasses' service app (there before the
 * application binds to it), the app's own bound services (created as Android creates them), sound
 * playback, the MQTT broker and the backend (its HTTP and MQTT sides) on loopback, and the app's server setting
 * pointing at that backend. Test classes that use it run with
 * {@code @LazyApplication(LazyApplication.LazyLoad.ON)}, so that the application is created after
 * {@link #start()} has registered the glasses.
 */
public final class AppHost {
    /**
     * Each of these gets a binder in start that creates the real service on its first bind.
     */
    private static final List<Class<? extends Service>> APP_SERVICES = Arrays.asList(SecurityService.class,
            UserService.class, CallService.class, GPSService.class, ScreenSharingService.class);

    /**
     * Public so tests can drive the glasses host directly.
     */
    public final TellatecService glasses = new TellatecService();
    public final LocalBroker broker = new LocalBroker();
    public BackendServer backend;
    public BackendMessaging messaging;
    public Application application;
    /**
     * True unless withoutGlasses is called, which must happen before start.
     */
    private boolean glassesWorn = true;

    /** A phone without the glasses: their service app is not there, and the phone's cameras film. */
    public AppHost withoutGlasses() {
        glassesWorn = false;
        return this;
    }

    public AppHost start() throws Exception {
        // A new process: the app builds its HTTP clients and its connectivity watch once per
        // process, for its one application, and keeps the user's consent flags in statics.
        for (String name : new String[]{"plainClient", "authClient", "cookieJar"}) {
            // These names must match CookieHelper's declared static fields, or getDeclaredField
            // throws NoSuchFieldException and start fails.
            Field field = CookieHelper.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // The consent flags go back to false, as for a user who has not yet agreed.
        UserService.gdprAccepted = false;
        UserService.saveDataNotAllowed = false;
        Field connectivity = DroidNet.class.getDeclaredField("instance");
        connectivity.setAccessible(true);
        connectivity.set(null, null);
        // The video SDK's stand-in joins the sessions of one id within a process: earlier tests'
        // call screens must not stay in this test's call.
        Field sessions = Session.class.getDeclaredField("CONNECTED");
        sessions.setAccessible(true);
        ((Map<?, ?>) sessions.get(null)).clear();
        ShadowInstrumentation instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        // The private ShadowInstrumentation method, reached by reflection, registers a binder for
        // a given intent and component.
        Method register = ShadowInstrumentation.class.getDeclaredMethod(
                "setComponentNameAndServiceForBindServiceForIntent", Intent.class, ComponentName.class, IBinder.class);
        register.setAccessible(true);
        Intent glassesIntent = new Intent().setClassName(TellatecService.PACKAGE, TellatecService.CLASS);
        if (glassesWorn) {
            // With glasses worn, binding to the glasses component returns the glasses host.
            register.invoke(instrumentation, glassesIntent, glassesIntent.getComponent(), glasses);
        } else {
            // Without glasses, the component is declared unbindable, so the application's bind to
            // it fails.
            Method unbindable = ShadowInstrumentation.class.getDeclaredMethod("declareComponentUnbindable", ComponentName.class);
            unbindable.setAccessible(true);
            unbindable.invoke(instrumentation, glassesIntent.getComponent());
        }
        for (Class<? extends Service> service : APP_SERVICES) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), service);
            // As on Android, a bound service is created when it is first bound, so that it finds
            // the permissions and settings the user has given by then.
            register.invoke(instrumentation, intent, intent.getComponent(), new Binder() {
                private IBinder binder;

                // The first query builds, creates and binds the real service and caches its
                // IBinder; synchronized so that concurrent first queries still build only one
                // service.
                @Override
                public synchronized IInterface queryLocalInterface(String descriptor) {
                    if (binder == null) {
                        binder = Robolectric.buildService(service, intent).create().get().onBind(intent);
                    }
                    return binder.queryLocalInterface(descriptor);
                }
            });
        }
        // The device plays the app's sounds.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        // The broker starts first because the backend and the messaging both connect to its host,
        // port and URL.
        broker.start();
        backend = new BackendServer(broker.host(), broker.port()).start();
        messaging = new BackendMessaging(broker.url(), backend).start();
        application = RuntimeEnvironment.getApplication();
        describePhoneCameras();
        // commit writes synchronously, so the server URL is stored before the idle below lets the
        // application read it.
        PreferenceManager.getDefaultSharedPreferences(application).edit()
                .putString("server", backend.getUrl()).commit();
        // The application's start completes: its bindings (the glasses among them) connect.
        shadowOf(Looper.getMainLooper()).idle();
        return this;
    }

    /** The phone's cameras, as a phone's: both zoom, and the back one, first, has a torch. */
    private void describePhoneCameras() {
        // The back camera is set up first, then the front.
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
            Camera camera = Camera.open(facing);
            Camera.Parameters parameters = camera.getParameters();
            if (facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                ((ShadowCamera.ShadowParameters) Shadow.extract(parameters)).setSupportedFlashModes(
                        Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
            }
            parameters.set("zoom-supported", "true");
            // max-zoom 3 indexes the four zoom ratios 100 to 300 (indices 0 to 3), and zoom 0
            // starts at 100.
            parameters.set("max-zoom", "3");
            parameters.set("zoom-ratios", "100,150,200,300");
            parameters.set("zoom", "0");
            camera.setParameters(parameters);
            camera.release();
        }
        // Tells the package manager that the device has a camera flash, matching the torch mode
        // given to the back camera.
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
    }

    /** Signs the user in at the backend and gives the app the token, as after a login. */
    public String signIn(String username, String password) throws IOException {
        String token = logIn(username, password);
        ((ZaltaRoApplication) application).setCallId(token);
        return token;
    }

    /** Signs the user in at the backend from another device; returns its access token. */
    public String logIn(String username, String password) throws IOException {
        // An OAuth password-grant body, posted with no token to the token endpoint; the reply's
        // access_token is returned.
        String body = "{\"grant_type\":\"password\",\"username\":\"" + username + "\",\"password\":\""
                + password + "\",\"clientID\":\"test\"}";
        return JsonParser.parseString(request(null, "/security/oauth/token", body)).getAsJsonObject().get("access_token").getAsString();
    }

    /** Another device's request to the backend, with its access token: a GET, or with a body a JSON POST. */
    public String request(String token, String path, String json) throws IOException {
        // A null json means a GET with no body; otherwise the JSON is sent as the body of a POST.
        return send(token, path, json == null ? null : RequestBody.create(MediaType.get("application/json"), json));
    }

    /** Another device's request to the backend, with its access token: a GET, or a POST of the body. */
    public String send(String token, String path, RequestBody body) throws IOException {
        Request.Builder request = new Request.Builder().url(backend.getUrl() + path);
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        if (body != null) {
            request.post(body);
        }
        // OkHttp does not throw on an error status, so the body is returned whatever the status;
        // try-with-resources closes the response.
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            return response.body().string();
        }
    }

    /** Runs the main looper until the condition holds (replies come from background requests). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Counted, not timed: the sandbox's clock stands still while the looper is paused.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    public void stop() throws Exception {
        // Shuts down in the reverse of the start order: the messaging and backend are stopped
        // before the broker they use.
        messaging.stop();
        backend.stop();
        broker.stop();
    }
}
