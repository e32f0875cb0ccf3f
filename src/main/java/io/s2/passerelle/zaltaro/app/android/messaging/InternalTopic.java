/*
 * Three internal topic strings, all implicitly public static final.
 */
package io.s2.passerelle.zaltaro.app.android.messaging;

public interface InternalTopic {

    String ONLINE = "online";
    String CONNECTED = "connected";
    String DISCONNECTED = "disconnected";
}
