package com.evvivo.common;

/**
 * Stand-in for the AR SDK's call result: success, or the EvvivoError that tells why a call failed.
 */
public class CallStatus {

    private final EvvivoError error;

    public CallStatus(EvvivoError error) {
        this.error = error;
    }

    public boolean isSuccess() {
        // Success here means only that no error was given.
        return error == null;
    }

    public EvvivoError getError() {
        return error;
    }
}
