/*
 * Four call connection states; each constant's ordinal follows this order.
 */
package io.s2.passerelle.zaltaro.app.android.enums;

public enum CallStatus {
    ONLINE, OFFLINE, CONNECTED, CONNECTING
}
