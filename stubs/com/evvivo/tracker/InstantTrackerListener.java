/*
 * InstantTracker's setState reports through the first two methods: failure for Tracking, a change
 * otherwise.
 */
package com.evvivo.tracker;

import com.evvivo.common.EvvivoError;

/**
 * Stand-in for the AR SDK's instant-tracker callbacks.
 */
public interface InstantTrackerListener {

    void onStateChanged(InstantTracker tracker, InstantTrackingState state);

    void onStateChangeFailed(InstantTracker tracker, InstantTrackingState state, EvvivoError error);

    void onInitializationPoseChanged(InstantTracker tracker, InitializationPose pose);

    void onTrackingStarted(InstantTracker tracker, InstantTarget target);

    void onTracked(InstantTracker tracker, InstantTarget target);

    void onTrackingStopped(InstantTracker tracker);

    void onPlaneRecognized(InstantTracker tracker, Plane plane);

    void onPlaneTracked(InstantTracker tracker, Plane plane);

    void onPlaneLost(InstantTracker tracker, Plane plane);
}
