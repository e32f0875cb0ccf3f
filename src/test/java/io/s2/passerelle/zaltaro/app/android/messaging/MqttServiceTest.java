/*
 * Drives MqttService only through MqttServiceCommand's static calls and watches it through a
 * receiver that records each callback as a string. await waits until an expected string has been
 * recorded and removes it. Between checks it delivers the recorded service intents, idles the main
 * looper and sleeps briefly, and it fails after 10 seconds of wall-clock time. Each test gets a
 * new broker. tearDown stops the service, delivers that stop and stops the broker if it is still
 * running.
 */
package io.s2.passerelle.zaltaro.app.android.messaging;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A plain Application is used, so only the MQTT service code runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MqttServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocalBroker.StartedServices services = new LocalBroker.StartedServices();
    /**
     * The receiver adds to this list and await removes from it; the copy-on-write list lets both
     * happen without locking.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private LocalBroker broker;

    /**
     * The event strings are what await matches, so changing their text breaks the await calls that
     * expect them.
     */
    private final MqttServiceReceiver receiver = new MqttServiceReceiver() {
        public void onSubscriptionSuccessful(Context c, String client, String topic) { events.add("subscribed " + topic); }
        public void onSubscriptionError(Context c, String client, String topic, Exception e) { events.add("subscription error " + topic); }
        public void onUnsubscriptionSuccessful(Context c, String client, String topic) { events.add("unsubscribed " + topic); }
        public void onUnsubscriptionError(Context c, String client, String topic, Exception e) { events.add("unsubscription error " + topic); }
        public void onMessageArrived(Context c, String topic, byte[] payload) { events.add(topic + " " + new String(payload)); }
        public void onPublishSuccessful(Context c, String client, String topic) { events.add("published " + topic); }
        public void onConnectionSuccessful(Context c, String client) { events.add("connected " + client); }
        public void onAlreadyConnected(Context c, String client) { events.add("already connected " + client); }
        public void onConnectionStatus(Context c, boolean connected) { events.add("status " + connected); }
        public void onException(Context c, String client, Exception e) { events.add("exception"); }
    };

    @Before
    public void setUp() throws Exception {
        broker = new LocalBroker().start();
        // The receiver is registered before any command, so no event can come before it is
        // listening.
        receiver.register(app);
    }

    @After
    public void tearDown() throws Exception {
        MqttServiceCommand.stopService(app);
        services.run(app);
        // A test that stops the broker itself sets the field to null, so it is not stopped twice.
        if (broker != null) {
            broker.stop();
        }
    }

    @Test
    public void aSecondConnectFindsTheConnectionUnsubscribeIsReportedAndALostClientLeavesItsWill() throws Exception {
        // The seventh argument is the will topic, the topic the "server" client below subscribes
        // to.
        MqttServiceCommand.connect(app, broker.url(), "c1", "token", "n/a", true, "client/c1/test/dead/tenant/t1", false);
        await("connected c1");
        // A second connect with the same client id is reported as already connected.
        MqttServiceCommand.connect(app, broker.url(), "c1", "token", "n/a", true, "client/c1/test/dead/tenant/t1", false);
        await("already connected c1");
        MqttServiceCommand.checkConnectionStatus(app);
        await("status true");
        MqttServiceCommand.unsubscribe(app, "client/c1/call/received");
        await("unsubscribed client/c1/call/received");

        // A separate Paho client, called "server", subscribes at QoS 2 to c1's will topic before
        // c1 is dropped, so it can receive the will.
        MqttClient server = new MqttClient(broker.url(), "server", new MemoryPersistence());
        server.connect();
        BlockingQueue<String> wills = new LinkedBlockingQueue<>();
        server.subscribe("client/c1/test/dead/tenant/t1", 2, (topic, message) -> wills.add(new String(message.getPayload())));
        // Dropping c1 makes the broker publish c1's will; poll waits up to 10 seconds for the
        // payload "dead".
        broker.dropClient("c1");
        assertEquals("dead", wills.poll(10, TimeUnit.SECONDS));
        server.disconnect();
    }

    @Test
    public void failuresAreReported() throws Exception {
        // No connection exists yet, so the subscribe is reported as an error and the publish as an
        // exception.
        MqttServiceCommand.subscribe(app, false, "client/c1/test/pong");
        await("subscription error client/c1/test/pong");
        MqttServiceCommand.publish(app, "client/c1/test/ping", "ping".getBytes(), 2);
        await("exception");

        // Port 1 on loopback is expected to refuse the connection, which is reported as an
        // exception.
        MqttServiceCommand.connect(app, "tcp://127.0.0.1:1", "c1", "token", "n/a", true, "client/c1/test/dead/tenant/t1", false);
        await("exception");

        MqttServiceCommand.connect(app, broker.url(), "c1", "token", "n/a", true, "client/c1/test/dead/tenant/t1", false);
        await("connected c1");
        broker.stop();
        // Setting the field to null stops tearDown from stopping the broker a second time.
        broker = null;
        await("status false");
        // After the broker is gone, an explicit status check must also report false.
        MqttServiceCommand.checkConnectionStatus(app);
        await("status false");
    }

    /**
     * remove consumes one occurrence of the event, so an event expected twice, such as
     * "exception", must arrive again; the failure message lists the events recorded so far.
     */
    private void await(String event) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!events.remove(event)) {
            assertTrue("no " + event + " in " + events, System.currentTimeMillis() < end);
            services.run(app);
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives the MQTT client's own threads time to deliver callbacks
            // between rounds.
            Thread.sleep(10);
        }
    }
}
