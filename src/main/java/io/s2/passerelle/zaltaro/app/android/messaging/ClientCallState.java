/*
 * Five call states a client can report; the order fixes the ordinals.
 */
package io.s2.passerelle.zaltaro.app.android.messaging;

public enum ClientCallState {

    AVAILABLE, BUSY, ACCEPTED, REJECTED, CANCELLED
}
