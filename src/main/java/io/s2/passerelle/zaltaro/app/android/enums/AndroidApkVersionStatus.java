/*
 * Four status values for the app's APK version, UNKNOWN among them.
 */
package io.s2.passerelle.zaltaro.app.android.enums;

public enum AndroidApkVersionStatus {
    OK,
    UPDATE_REQUIRED,
    UPDATE_AVAILABLE,
    UNKNOWN;
}
