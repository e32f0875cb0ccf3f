/*
 * Topic name constants; both call topics share the "call/" prefix.
 */
package io.s2.passerelle.zaltaro.app.android.messaging;

public interface ClientTopic {

    String PING = "ping";
    String PONG = "pong";

    String CALL_STATE = "call/state";
    String CALL_RECEIVED = "call/received";
}
