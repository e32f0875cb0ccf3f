/*
 * An immutable MQTT message holding a topic, payload text, QoS and a custom-data flag; the
 * two-argument constructor gives QoS 0 and flag false.
 */
package io.s2.passerelle.zaltaro.app.android.messaging;

/**
 * A message on an MQTT topic. The custom data flag marks a payload that was unwrapped from a JSON
 * "data" object.
 */
public class Message {

    private final String topic;
    private final String payload;
    /**
     * QoS level as in MQTT: 0 means at most once, 1 at least once and 2 exactly once.
     */
    private final int qos;
    private final boolean customData;

    public Message(String topic, String payload) {
        this(topic, payload, 0, false);
    }

    public Message(String topic, String payload, int qos, boolean customData) {
        this.topic = topic;
        this.payload = payload;
        this.qos = qos;
        this.customData = customData;
    }

    public String getTopic() {
        return topic;
    }

    public String getPayload() {
        return payload;
    }

    public int getQos() {
        return qos;
    }

    public boolean isCustomData() {
        return customData;
    }
}
