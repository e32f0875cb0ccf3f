/*
 * getType lowercases the constant name with the root locale, so VIDEO gives "video" whatever the
 * device's language.
 */
package io.s2.passerelle.zaltaro.app.android.enums;

import java.util.Locale;

/**
 * Kinds of media shared in a call; getType() is the path segment of their download URLs.
 */
public enum MediaType {
    PICTURE, VIDEO, DOCUMENT;

    public String getType() {
        return name().toLowerCase(Locale.ROOT);
    }
}
