package io.s2.passerelle.zaltaro.backend;

import java.nio.charset.StandardCharsets;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Stand-in for the MQTT side of the app's backend, which can't be had: a Paho client on the MQTT
 * broker, joined to its BackendServer. It answers each app's handshake ("ping" on
 * client/<id>/test/ping gets "pong" on client/<id>/test/pong), and tells the server of apps that
 * come online, of their last wills (client/<id>/test/dead/tenant/<tenant>) and of callees' answers
 * (client/<id>/call/state); the server publishes through it what the backend sends to apps: call
 * requests ({"data": CallRequest} on client/<id>/call/received) and presence ({"status": ...},
 * retained, on client/tenant/<tenant>/user/<id>/status).
 */
public class BackendMessaging {
    private final MqttAsyncClient client;
    private final BackendServer backend;

    public BackendMessaging(String brokerUrl, BackendServer backend) throws MqttException {
        client = new MqttAsyncClient(brokerUrl, "backend", new MemoryPersistence());
        this.backend = backend;
        backend.messaging = this;
    }

    public BackendMessaging start() throws MqttException {
        MqttConnectOptions options = new MqttConnectOptions();
        options.setMaxInflight(1000);
        client.connect(options).waitForCompletion();
        IMqttMessageListener listener = (topic, message) -> {
            String clientId = topic.split("/")[1];
            String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
            try {
                if (topic.endsWith("/test/ping") && "ping".equals(payload)) {
                    publish(topic.replace("/test/ping", "/test/pong"), "pong", false);
                    backend.presence(clientId, true);
                } else if (topic.contains("/test/dead/")) {
                    backend.presence(clientId, false);
                } else if (topic.endsWith("/call/state")) {
                    backend.answer(clientId, payload);
                }
            } catch (RuntimeException e) {
                // not a message the backend reads
            }
        };
        client.subscribe(new String[]{"client/+/test/ping", "client/+/test/dead/tenant/+", "client/+/call/state"},
                new int[]{2, 2, 2}, new IMqttMessageListener[]{listener, listener, listener}).waitForCompletion();
        return this;
    }

    public void publish(String topic, String payload, boolean retained) throws MqttException {
        client.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 2, retained);
    }

    public void stop() throws MqttException {
        if (client.isConnected()) {
            client.disconnect().waitForCompletion();
            client.close();
        }
    }
}
