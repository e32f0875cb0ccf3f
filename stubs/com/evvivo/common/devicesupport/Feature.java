package com.evvivo.common.devicesupport;

/**
 * Stand-in for the AR SDK's list of features a device can be asked about.
 */
public enum Feature {
    INSTANT_TRACKING
}
