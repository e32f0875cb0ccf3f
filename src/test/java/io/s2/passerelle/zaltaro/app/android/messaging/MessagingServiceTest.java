package io.s2.passerelle.zaltaro.app.android.messaging;

import android.content.Intent;

import com.google.gson.JsonObject;

import io.s2.passerelle.zaltaro.app.android.AppHost;
import io.s2.passerelle.zaltaro.app.android.OtherApp;
import io.s2.passerelle.zaltaro.app.android.activity.StreamActivity;
import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication;
import io.s2.passerelle.zaltaro.app.android.bean.Contact;
import io.s2.passerelle.zaltaro.app.android.bean.User;
import io.s2.passerelle.zaltaro.app.android.service.SecurityService;
import io.supportsquare.passerelle.zaltaro.R;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's MQTT session against the broker and the backend stand-ins: a user logs in as the login
 * screen does, and the app connects as it does after login.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MessagingServiceTest {
    private final AppHost host = new AppHost();
    /**
     * One StartedServices per test keeps the same MqttService instance from setUp through
     * tearDown.
     */
    private final LocalBroker.StartedServices services = new LocalBroker.StartedServices();
    private ZaltaRoApplication app;
    private SecurityService security;

    @Before
    public void setUp() throws Exception {
        host.start();
        host.backend.addUser("ann", "secret", "Ann", "Lee");
        app = (ZaltaRoApplication) host.application;
        app.setServerUrl(host.backend.getUrl());
        JSONObject login = new JSONObject().put("username", "ann").put("password", "secret")
                .put("grant_type", "password").put("clientID", app.getOrCreateSessionToken());
        security = Robolectric.buildService(SecurityService.class).create().get();
        // The login task runs asynchronously, so setUp waits for a current user before starting
        // MQTT.
        new SecurityService.UserLoginTask(security, login).execute();
        await(() -> app.getCurrentUser() != null);
        app.reconnectMqtt();
        await(app::isMqttOnline);
    }

    @After
    public void tearDown() throws Exception {
        app.disconnectMqtt();
        // Running the services after disconnecting delivers the stop intent, so the service is
        // destroyed before the host stops.
        services.run(app);
        host.stop();
    }

    @Test
    public void pongMarksTheClientOnline() {
        assertTrue(app.isMqttOnline());
        assertEquals(null, app.getMqttError());
    }

    @Test
    public void callRequestIsAnsweredBusyInACallElseAvailableAndOpensTheCallScreen() throws Exception {
        OtherApp bob = new OtherApp(host, "bob", "Bob");
        // With a call active, the caller must get BUSY and the app must store no call request.
        app.setCallActive(true);
        JsonObject busy = bob.call(app.getCurrentUser().getId());
        await(() -> "BUSY".equals(bob.state(busy)));
        assertEquals(null, app.getCallRequest());

        app.setCallActive(false);
        JsonObject call = bob.call(app.getCurrentUser().getId());
        // A one-element array lets the lambda keep the StreamActivity intent across rounds, since
        // other started activities are skipped.
        Intent[] started = {null};
        await(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(StreamActivity.class.getName())) {
                started[0] = next;
            }
            return started[0] != null && "AVAILABLE".equals(bob.state(call));
        });
        // The extra is read under the key "startedWidthCallRequest".
        assertTrue(started[0].getBooleanExtra("startedWidthCallRequest", false));
        assertEquals("Bob Jones", app.getCallRequest().getNickname());
    }

    @Test
    public void unansweredPingIsReportedAsCommunicationFailure() throws Exception {
        host.messaging.stop();
        app.disconnectMqtt();
        app.reconnectMqtt();
        await(() -> app.getMqttError() != null);
        // The error code is the text of the communication_failure string resource.
        assertEquals(app.getString(R.string.communication_failure), app.getMqttError().getCode());
        assertFalse(app.isMqttOnline());
    }

    @Test
    public void aLostConnectionIsReportedAndRetriedSoCallMessagesArriveAgain() throws Exception {
        host.broker.dropClient(app.getOrCreateSessionToken());
        await(() -> !app.isMqttOnline());
        assertEquals(app.getString(R.string.communication_failure), app.getMqttError().getCode());
        OtherApp bob = new OtherApp(host, "bob", "Bob");
        int[] rounds = {0};
        // calls once a second of the app's clock: the app subscribes again in the background
        await(() -> {
            // Calls made before the app has subscribed again are lost, so bob keeps calling, every
            // 20th round of 50 ms (rounds 0, 20, 40 and so on), until one reaches the app.
            if (rounds[0]++ % 20 == 0) {
                bob.call(app.getCurrentUser().getId());
            }
            return app.getCallRequest() != null;
        });
        // Once a call has arrived, the app must also report itself online with the error cleared.
        await(app::isMqttOnline);
        assertNull(app.getMqttError());
    }

    @Test
    public void aContactsPresenceReachesTheAppOnTheTenantsStatusTopic() throws Exception {
        OtherApp bob = new OtherApp(host, "bob", "Bob");
        User user = new User();
        user.setId(bob.userId);
        Contact contact = new Contact(user);
        // Adding bob as a recent contact is what makes the app follow his status, so the test adds
        // him before he goes online.
        app.getSessionManager().addRecentContact(contact);
        bob.online();
        await(contact::isOnline);
    }

    /** Runs the app's MQTT service and main looper (50 ms of its clock a round) until the condition holds. */
    private void await(Callable<Boolean> condition) throws Exception {
        services.await(app, condition);
    }
}
