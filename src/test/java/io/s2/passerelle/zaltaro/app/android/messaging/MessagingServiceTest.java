package io.s2.passerelle.zaltaro.app.android.messaging;

import android.content.Intent;
import android.os.Looper;

import io.s2.passerelle.zaltaro.app.android.AppHost;
import io.s2.passerelle.zaltaro.app.android.activity.StreamActivity;
import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication;
import io.s2.passerelle.zaltaro.app.android.bean.Contact;
import io.s2.passerelle.zaltaro.app.android.bean.User;
import io.s2.passerelle.zaltaro.app.android.service.SecurityService;
import io.supportsquare.passerelle.zaltaro.R;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertEquals;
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
    private final LocalBroker.StartedServices services = new LocalBroker.StartedServices();
    private ZaltaRoApplication app;
    private SecurityService security;
    private String clientTopic;

    @Before
    public void setUp() throws Exception {
        host.start();
        host.backend.addUser("ann", "secret", "Ann", "Lee");
        app = (ZaltaRoApplication) host.application;
        app.setServerUrl(host.backend.getUrl());
        clientTopic = "client/" + app.getOrCreateSessionToken();
        JSONObject login = new JSONObject().put("username", "ann").put("password", "secret")
                .put("grant_type", "password").put("clientID", app.getOrCreateSessionToken());
        security = Robolectric.buildService(SecurityService.class).create().get();
        new SecurityService.UserLoginTask(security, login).execute();
        await(() -> app.getCurrentUser() != null);
        app.reconnectMqtt();
        await(app::isMqttOnline);
    }

    @After
    public void tearDown() throws Exception {
        app.disconnectMqtt();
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
        BlockingQueue<String> states = new LinkedBlockingQueue<>();
        MqttClient caller = new MqttClient(host.broker.url(), "caller", new MemoryPersistence());
        caller.connect();
        caller.subscribe(clientTopic + "/call/state", 2, (topic, message) -> states.add(new String(message.getPayload())));
        String request = "{\"data\":{\"operatorId\":" + app.getCurrentUser().getId() + ",\"correlationId\":\"c-7\",\"nickname\":\"Bob\"}}";

        app.setCallActive(true);
        host.messaging.publish(clientTopic + "/call/received", request);
        await(() -> !states.isEmpty());
        assertTrue(states.peek(), states.poll().contains("\"BUSY\""));
        assertEquals(null, app.getCallRequest());

        app.setCallActive(false);
        host.messaging.publish(clientTopic + "/call/received", request);
        Intent[] call = {null};
        await(() -> {
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && started.getComponent().getClassName().equals(StreamActivity.class.getName())) {
                call[0] = started;
            }
            return call[0] != null && !states.isEmpty();
        });
        assertTrue(call[0].getBooleanExtra("startedWidthCallRequest", false));
        String state = states.poll();
        assertTrue(state, state.contains("\"AVAILABLE\"") && state.contains("c-7"));
        caller.disconnect();
    }

    @Test
    public void cancelledBodyCancelsTheCall() throws Exception {
        boolean[] cancelled = {false};
        app.callCancelled.subscribe(value -> cancelled[0] = value);
        host.messaging.publish(clientTopic + "/call/received", new MessageBody("CALL_STATE", "CANCELLED", "c-7").toString());
        await(() -> cancelled[0]);
    }

    @Test
    public void unansweredPingIsReportedAsCommunicationFailure() throws Exception {
        host.messaging.stop();
        app.disconnectMqtt();
        app.reconnectMqtt();
        await(() -> app.getMqttError() != null);
        assertEquals(app.getString(R.string.communication_failure), app.getMqttError().getCode());
        assertFalse(app.isMqttOnline());
    }

    @Test
    public void aLostConnectionIsReportedAndRetriedSoCallMessagesArriveAgain() throws Exception {
        host.broker.dropClient(app.getOrCreateSessionToken());
        await(() -> !app.isMqttOnline());
        assertEquals(app.getString(R.string.communication_failure), app.getMqttError().getCode());
        boolean[] cancelled = {false};
        app.callCancelled.subscribe(value -> cancelled[0] = value);
        awaitPublishing(clientTopic + "/call/received", new MessageBody("CALL_STATE", "CANCELLED", "c-7").toString(),
                () -> cancelled[0]);
    }

    @Test
    public void presenceUpdatesAContactsOnlineFlag() throws Exception {
        User bob = new User();
        bob.setId("77");
        Contact contact = new Contact(bob);
        app.getSessionManager().addRecentContact(contact);
        awaitPublishing("client/tenant/" + app.getToken() + "/user/77/status", "{\"status\":\"Online\"}", contact::isOnline);
    }

    /** Publishes as the backend once a second of the app's clock until the condition holds: the app subscribes in the background. */
    private void awaitPublishing(String topic, String payload, BooleanSupplier condition) throws Exception {
        int[] rounds = {0};
        await(() -> {
            if (rounds[0]++ % 20 == 0) {
                try {
                    host.messaging.publish(topic, payload);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
            return condition.getAsBoolean();
        });
    }

    /** Runs the app's MQTT service and main looper (50 ms of its clock a round) until the condition holds. */
    private void await(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            services.run(app);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }
}
