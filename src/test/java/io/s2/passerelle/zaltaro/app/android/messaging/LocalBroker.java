package io.s2.passerelle.zaltaro.app.android.messaging;

import android.app.Application;
import android.content.Intent;

import io.moquette.broker.Server;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import static org.robolectric.Shadows.shadowOf;

/**
 * A real MQTT broker (Moquette) on loopback at a free port, for tests and the start command.
 * The backend stand-in is given host() and port() as the mqttHost/mqttPort of its login replies.
 */
public class LocalBroker {
    private final Server server = new Server();

    public LocalBroker start() throws IOException {
        Properties config = new Properties();
        config.setProperty("host", "127.0.0.1");
        config.setProperty("port", "0");
        config.setProperty("websocket_port", "disabled");
        config.setProperty("persistence_enabled", "false");
        config.setProperty("allow_anonymous", "true");
        server.startServer(config);
        return this;
    }

    /** The host with the scheme the app's MQTT client expects; MessagingService appends ":port". */
    public String host() {
        return "tcp://127.0.0.1";
    }

    public int port() {
        return server.getPort();
    }

    public String url() {
        return host() + ":" + port();
    }

    public void stop() {
        server.stopServer();
    }

    /**
     * Plays Android's part for the app's started services under Robolectric, which only records
     * startService/stopService: runs each recorded intent through its service.
     */
    public static class StartedServices {
        private final Map<String, ServiceController<?>> running = new HashMap<>();

        @SuppressWarnings("unchecked")
        public void run(Application application) throws ReflectiveOperationException {
            Intent intent;
            while ((intent = shadowOf(application).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                ServiceController<?> service = running.get(name);
                if (service == null) {
                    service = Robolectric.buildService((Class) Class.forName(name), intent).create();
                    running.put(name, service);
                }
                service.withIntent(intent).startCommand(0, 0);
            }
            while ((intent = shadowOf(application).getNextStoppedService()) != null) {
                ServiceController<?> service = running.remove(intent.getComponent().getClassName());
                if (service != null) {
                    service.destroy();
                }
            }
        }
    }
}
