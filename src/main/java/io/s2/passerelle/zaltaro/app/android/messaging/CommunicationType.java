/*
 * Four communication type strings, all implicitly public static final.
 */
package io.s2.passerelle.zaltaro.app.android.messaging;

public interface CommunicationType {

    String INTERNAL = "internal";
    String CLIENT = "client";
    String USER = "user";
    String SYSTEM = "system";
}
