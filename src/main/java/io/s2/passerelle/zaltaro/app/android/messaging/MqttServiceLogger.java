/*
 * A static logger whose level is a volatile field checked on each call: at DEBUG both debug and
 * error lines are written, and at ERROR, the default, only error lines are.
 */
package io.s2.passerelle.zaltaro.app.android.messaging;

import android.util.Log;

/**
 * Log output of the MQTT service, filtered by level.
 */
public class MqttServiceLogger {

    public enum LogLevel { DEBUG, ERROR }

    private static volatile LogLevel logLevel = LogLevel.ERROR;

    public static void setLogLevel(LogLevel level) {
        logLevel = level;
    }

    static void debug(String tag, String message) {
        // Compares by enum order, in which DEBUG comes before ERROR.
        if (logLevel.compareTo(LogLevel.DEBUG) <= 0) {
            Log.d(tag, message);
        }
    }

    static void error(String tag, String message, Throwable error) {
        if (logLevel.compareTo(LogLevel.ERROR) <= 0) {
            Log.e(tag, message, error);
        }
    }
}
