package com.evvivo.tracker;

import com.evvivo.common.EvvivoError;

/**
 * Stand-in for the AR SDK's tracker manager. The trackers it makes carry the reason the SDK's
 * engine is not running (the licence refusal), which they report to their listeners.
 */
public class TrackerManager {

    private final EvvivoError refusal;

    public TrackerManager(EvvivoError refusal) {
        this.refusal = refusal;
    }

    public InstantTracker createInstantTracker(InstantTrackerListener listener, InstantTrackerConfiguration configuration) {
        return new InstantTracker(listener, refusal);
    }

    public void destroyInstantTracker(InstantTracker tracker) {
    }

    public TargetCollectionResource createTargetCollectionResource(String url) {
        return new TargetCollectionResource(url);
    }

    public ObjectTracker createObjectTracker(TargetCollectionResource resource, ObjectTrackerListener listener, ObjectTrackerConfiguration configuration) {
        return new ObjectTracker(resource, listener, refusal);
    }

    public void destroyObjectTracker(ObjectTracker tracker) {
    }
}
