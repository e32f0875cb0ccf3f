/*
 * Runs a Moquette MQTT broker on loopback for tests. start reserves a free port by briefly opening
 * a socket on port 0, then starts the broker on that port with websockets and persistence off and
 * anonymous clients allowed. host, port and url describe the broker only after start.
 * StartedServices stands in for Android's service lifecycle under Robolectric. It replays the
 * recorded start and stop intents for MqttService through one ServiceController, and await repeats
 * that together with the main looper until a condition holds.
 */
package io.s2.passerelle.zaltaro.app.android.messaging;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import io.moquette.broker.Server;
import io.s2.passerelle.zaltaro.app.android.AppHost;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import static org.robolectric.Shadows.shadowOf;

/**
 * A real MQTT broker (Moquette) on loopback at a free port, for tests and the start command.
 * The backend stand-in is given host() and port() as the mqttHost/mqttPort of its login replies.
 */
public class LocalBroker {
    private final Server server = new Server();
    /**
     * Zero until start runs; url and port give no usable address before that.
     */
    private int port;

    public LocalBroker start() throws IOException {
        try (ServerSocket free = new ServerSocket(0)) {
            // The try-with-resources closes the socket once the port is read, freeing the port for
            // the broker.
            port = free.getLocalPort();
        }
        Properties config = new Properties();
        config.setProperty("host", "127.0.0.1");
        config.setProperty("port", String.valueOf(port));
        config.setProperty("websocket_port", "disabled");
        config.setProperty("persistence_enabled", "false");
        // With anonymous access, the app's clients connect with any username and token.
        config.setProperty("allow_anonymous", "true");
        // Moquette otherwise reports each start to its maker's telemetry service over the internet.
        config.setProperty("telemetry_enabled", "false");
        // startServer binds the port and throws IOException if it cannot start.
        server.startServer(config);
        return this;
    }

    /** The host with the scheme the app's MQTT client expects; MessagingService appends ":port". */
    public String host() {
        return "tcp://127.0.0.1";
    }

    public int port() {
        return port;
    }

    public String url() {
        return host() + ":" + port;
    }

    public void stop() {
        server.stopServer();
    }

    /** Drops a client's connection, as a network loss would. */
    public void dropClient(String clientId) {
        // A client dropped this way is treated as lost, so its will is published; MqttServiceTest
        // relies on this.
        server.disconnectClient(clientId);
    }

    /**
     * Plays Android's part for the app's MqttService under Robolectric, which only records
     * startService/stopService: takes the recorded intents and runs MqttService's through one
     * service instance.
     */
    public static class StartedServices {
        /**
         * Null until the first MqttService start intent; it is kept across calls, so the service
         * keeps its state between rounds.
         */
        private ServiceController<MqttService> service;

        public void run(Application application) {
            Intent intent;
            // All recorded starts are handled before any stops, so a start and a stop recorded in
            // the same round leave the service destroyed.
            while ((intent = shadowOf(application).getNextStartedService()) != null) {
                if (isMqttService(intent)) {
                    if (service == null) {
                        // The instance is created once, from the first intent; later intents only
                        // reach onStartCommand on it.
                        service = Robolectric.buildService(MqttService.class, intent).create();
                    }
                    service.withIntent(intent).startCommand(0, 0);
                }
            }
            while ((intent = shadowOf(application).getNextStoppedService()) != null) {
                // A stop with no running instance is ignored, as is any intent for another
                // service.
                if (isMqttService(intent) && service != null) {
                    service.destroy();
                    service = null;
                }
            }
        }

        /** Runs the recorded services and the main looper, 50 ms of the app's clock a round, until the condition holds. */
        public void await(Application application, Callable<Boolean> condition) throws Exception {
            // Each round first delivers service intents and then advances the looper by 50 ms of
            // its clock, so callbacks posted by the service get to run before the condition is
            // read.
            AppHost.waitFor(() -> {
                run(application);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                return condition.call();
            });
        }

        private static boolean isMqttService(Intent intent) {
            return intent.getComponent() != null && MqttService.class.getName().equals(intent.getComponent().getClassName());
        }
    }
}
