package io.s2.passerelle.zaltaro.backend;

import java.nio.charset.StandardCharsets;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Stand-in for the MQTT side of the app's backend, which can't be had: a Paho client on the MQTT
 * broker that answers each app's handshake ("ping" on client/<id>/test/ping gets "pong" on
 * client/<id>/test/pong) and publishes what the backend sends to apps, such as call requests
 * ({"data": CallRequest} on client/<id>/call/received) and presence ({"status": ...} on
 * client/tenant/<tenant>/user/<id>/status).
 */
public class BackendMessaging {
    private final MqttAsyncClient client;

    public BackendMessaging(String brokerUrl) throws MqttException {
        client = new MqttAsyncClient(brokerUrl, "backend", new MemoryPersistence());
    }

    public BackendMessaging start() throws MqttException {
        client.connect().waitForCompletion();
        client.subscribe("client/+/test/ping", 2, (topic, message) -> {
            if ("ping".equals(new String(message.getPayload(), StandardCharsets.UTF_8))) {
                publish(topic.replace("/test/ping", "/test/pong"), "pong");
            }
        }).waitForCompletion();
        return this;
    }

    public void publish(String topic, String payload) throws MqttException {
        client.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 2, false);
    }

    public void stop() throws MqttException {
        if (client.isConnected()) {
            client.disconnect().waitForCompletion();
            client.close();
        }
    }
}
