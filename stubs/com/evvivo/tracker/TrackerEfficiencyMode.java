package com.evvivo.tracker;

/**
 * Stand-in for the AR SDK's tracker efficiency modes.
 */
public enum TrackerEfficiencyMode {
    HighAccuracy
}
