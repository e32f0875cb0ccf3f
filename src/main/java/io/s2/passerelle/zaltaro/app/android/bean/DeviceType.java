/*
 * Kinds of device a Device can be tagged with, ending in a catch-all Other.
 */
package io.s2.passerelle.zaltaro.app.android.bean;

public enum DeviceType {
    Glass,
    Computer,
    Phone,
    Tablet,
    Other
}
