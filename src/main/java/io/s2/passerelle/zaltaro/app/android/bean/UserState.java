/*
 * Five user states; each constant's ordinal() follows this declaration order.
 */
package io.s2.passerelle.zaltaro.app.android.bean;

public enum UserState {
    Inactive, Active, Invited, External, Locked
}
