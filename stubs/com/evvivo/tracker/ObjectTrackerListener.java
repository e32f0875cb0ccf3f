/*
 * ObjectTracker's constructor calls onErrorLoadingTargets at once with the refusal it is given.
 */
package com.evvivo.tracker;

import com.evvivo.common.EvvivoError;

/**
 * Stand-in for the AR SDK's object-tracker callbacks.
 */
public interface ObjectTrackerListener {

    void onTargetsLoaded(ObjectTracker tracker);

    void onErrorLoadingTargets(ObjectTracker tracker, EvvivoError error);

    void onObjectRecognized(ObjectTracker tracker, ObjectTarget target);

    void onObjectTracked(ObjectTracker tracker, ObjectTarget target);

    void onObjectLost(ObjectTracker tracker, ObjectTarget target);

    void onExtendedTrackingQualityChanged(ObjectTracker tracker, ObjectTarget target, int oldQuality, int newQuality);
}
