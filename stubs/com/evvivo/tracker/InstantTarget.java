package com.evvivo.tracker;

/**
 * Stand-in for the AR SDK's instant-tracking target, which its engine reports while tracking.
 */
public interface InstantTarget {

    float[] getViewMatrix();
}
