package com.opentok.android;

/** Stand-in for the video SDK's error report. */
public class OpentokError {
    /**
     * Unlike the SDK's error, which also gives an error code and domain, this stub keeps only the
     * message.
     */
    private final String message;

    OpentokError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
