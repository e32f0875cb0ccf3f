/*
 * Wraps Message.obtain, so callers get a pooled Message with a code and payload but no target
 * Handler.
 */
package app.util;

import android.os.Message;

/**
 * Builds the messages that screens and services exchange: a request or reply code and its data.
 */
public final class MessageFactory {

    private MessageFactory() {
    }

    public static Message obtainMessage(int what, Object obj) {
        return Message.obtain(null, what, obj);
    }
}
