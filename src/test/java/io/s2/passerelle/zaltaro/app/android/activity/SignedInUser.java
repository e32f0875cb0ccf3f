/*
 * Shared fixture for the screen tests. The constructor starts the host, points the app at its
 * backend, and signs one account in by running SecurityService's token task on the test thread.
 * connect creates the broker services and reconnects MQTT. await needs connect first, because it
 * drives those services and they are null until then. Static helpers play the remote side of a
 * call (joinCall, receivedStreams) or press a tenant dialog (answer). stop undoes connect only if
 * it ran, then stops the host.
 */
package io.s2.passerelle.zaltaro.app.android.activity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Html;

import com.opentok.android.Session;
import com.opentok.android.Stream;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;

import io.s2.passerelle.zaltaro.app.android.AppHost;
import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication;
import io.s2.passerelle.zaltaro.backend.BackendServer;
import io.s2.passerelle.zaltaro.app.android.bean.CallWrapper;
import io.s2.passerelle.zaltaro.app.android.bean.User;
import io.s2.passerelle.zaltaro.app.android.messaging.LocalBroker;
import io.s2.passerelle.zaltaro.app.android.service.SecurityService;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Test set-up for the app's screens: the app's host (backend stand-in on loopback as its server), a
 * user signed in to it by the app's own token login.
 */
final class SignedInUser {
    final AppHost host;
    final BackendServer backend;
    final ZaltaRoApplication app;
    /**
     * Set by signIn from the app's current user once the token task returns.
     */
    User user;
    BackendServer.Account account;
    /**
     * Null until connect; stop and await both depend on it.
     */
    private LocalBroker.StartedServices services;

    /** Test classes run with a lazy application, which the host's start creates. */
    SignedInUser() throws Exception {
        this(new AppHost());
    }

    SignedInUser(AppHost host) throws Exception {
        // The host is started before host.application is read, since start is what creates that
        // application.
        this.host = host.start();
        backend = host.backend;
        app = (ZaltaRoApplication) host.application;
        // The server URL must be set before signIn, or the token check would not reach this
        // backend.
        app.setServerUrl(backend.getUrl());
        signIn(backend.addUser("anna@example.com", "secret", "Anna", "Smith"));
    }

    /** Signs the account in with the app's token login: the app gets the user and the tenant's settings, theme and id. */
    void signIn(BackendServer.Account account) throws Exception {
        SecurityService security = Robolectric.buildService(SecurityService.class).create().get();
        // doInBackground is called directly, so the login runs on the test thread and has finished
        // when the call returns; the service is stopped right afterwards.
        new SecurityService.ValidateTokenTask(security, host.signIn(account.username, account.password)).doInBackground();
        security.stopSelf();
        user = app.getCurrentUser();
        this.account = account;
    }

    /** Waits for the dialog that shows the tenant's dictionary text under this key, and presses the button. */
    static void answer(BackendServer backend, String key, int button) throws Exception {
        // The dictionary entry is HTML; converting it to plain text gives the message as the
        // dialog shows it.
        String text = Html.fromHtml(backend.tenantSettings.getAsJsonObject("dictionary").get(key).getAsString()).toString();
        // The dialog must exist, be showing and carry this exact text, so an older dialog with
        // other text is never pressed.
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && text.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    }

    /** The app connects to the broker as after its login, and is online once its handshake completes. */
    void connect() throws Exception {
        services = new LocalBroker.StartedServices();
        app.reconnectMqtt();
        await(app::isMqttOnline);
    }

    /** Runs the app's MQTT service and main looper, 50 ms of its clock a round, until the condition holds. */
    void await(Callable<Boolean> condition) throws Exception {
        services.await(app, condition);
    }

    /** The call service's answer for this call on the call screen; returns the remote side, connected. */
    static Session joinCall(StreamActivity activity, CallWrapper call) {
        // Api key 1 and token "token" match the remote session built below with api key "1".
        call.setApiKey(1);
        call.setToken("token");
        StreamActivity.updateCallWrapper(activity, call);
        // Runs the updates that updateCallWrapper posted to the main looper before the remote side
        // joins.
        shadowOf(Looper.getMainLooper()).idle();
        Session remote = new Session.Builder(activity, "1", call.getSessionId()).build();
        remote.connect("token");
        return remote;
    }

    /** The streams the remote side receives, in order. */
    static List<Stream> receivedStreams(Session remote) {
        List<Stream> streams = new ArrayList<>();
        // Replaces any listener already on the session. Only received streams are recorded, and
        // the returned list is filled later, so callers poll it.
        remote.setSessionListener(new Session.SessionListener() {
            @Override
            public void onConnected(Session session) {
            }

            @Override
            public void onDisconnected(Session session) {
            }

            @Override
            public void onStreamReceived(Session session, Stream stream) {
                streams.add(stream);
            }

            @Override
            public void onStreamDropped(Session session, Stream stream) {
            }

            @Override
            public void onError(Session session, com.opentok.android.OpentokError error) {
            }
        });
        return streams;
    }

    /** The remote side uploads the file to the backend and signals it, as its own app does. */
    String share(String sessionId, String filename, String mimeType, byte[] data) throws Exception {
        // The file travels Base64-encoded in the picture field, together with its name and session
        // id.
        FormBody form = new FormBody.Builder().add("picture", Base64.getEncoder().encodeToString(data))
                .add("filename", filename).add("sessionid", sessionId).build();
        try (Response response = new OkHttpClient().newCall(new Request.Builder()
                .url(backend.getUrl() + "/createPicture").post(form).build()).execute()) {
            // The reply's second '|'-separated field is the new id. A reply with fewer fields, or
            // a non-numeric id, throws here.
            String id = response.body().string().split("\\|")[1];
            // Returns the JSON payload (id, filename, mimeType) that a share signal carries.
            return new JSONObject().put("id", Long.parseLong(id)).put("filename", filename).put("mimeType", mimeType).toString();
        }
    }

    void stop() throws Exception {
        // services is set only by connect, so a user that never connected skips the MQTT teardown.
        if (services != null) {
            app.disconnectMqtt();
            // Runs the started services once more after the disconnect, before the host is
            // stopped.
            services.run(app);
        }
        host.stop();
    }
}
