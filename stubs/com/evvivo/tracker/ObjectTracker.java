package com.evvivo.tracker;

import com.evvivo.common.EvvivoError;

/**
 * Stand-in for the AR SDK's object tracker. Its targets are loaded by the SDK's engine, which runs
 * only behind an accepted licence; this stand-in accepts none, so loading is reported as failed
 * through onErrorLoadingTargets.
 */
public class ObjectTracker {

    ObjectTracker(TargetCollectionResource resource, ObjectTrackerListener listener, EvvivoError refusal) {
        listener.onErrorLoadingTargets(this, refusal);
    }

    public void stopExtendedTracking() {
    }
}
