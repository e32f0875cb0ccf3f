package com.evvivo.tracker;

/**
 * Stand-in for the AR SDK's answer to whether the platform's own AR tracking can be used.
 */
public enum SmartAvailability {
    INDETERMINATE_QUERY_FAILED,
    UNSUPPORTED,
    SUPPORTED_UPDATE_REQUIRED,
    SUPPORTED
}
