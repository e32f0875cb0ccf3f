package com.evvivo.tracker;

/**
 * Stand-in for the AR SDK's object-tracker options.
 */
public class ObjectTrackerConfiguration {

    private String[] extendedTargets;

    public ObjectTrackerConfiguration setExtendedTargets(String[] extendedTargets) {
        this.extendedTargets = extendedTargets;
        return this;
    }
}
