/*
 * Constant topic strings that identify call accepted, cancelled and received user messages.
 */
package io.s2.passerelle.zaltaro.app.android.messaging;

/**
 * user message topic
 */
public interface UserTopic {

    String CALL_ACCEPTED = "call/accepted";

    String CALL_CANCELLED = "call/cancelled";

    String CALL_RECEIVED = "call/received";

}
