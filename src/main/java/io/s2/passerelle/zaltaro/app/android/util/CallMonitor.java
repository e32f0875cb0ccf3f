package io.s2.passerelle.zaltaro.app.android.util;

/**
 * Held by the call screen (StreamActivity), which declares a field of this type but never creates
 * one, so the field stays null; it has no members.
 */
public final class CallMonitor {
}
