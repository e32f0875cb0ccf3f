package com.evvivo.tracker;

/**
 * Stand-in for the AR SDK's instant-tracker states: placing the initialization pose, or tracking.
 */
public enum InstantTrackingState {
    Initializing,
    Tracking
}
