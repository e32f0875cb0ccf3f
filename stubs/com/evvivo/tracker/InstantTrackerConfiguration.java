/*
 * Both setters store their value in a private field that nothing in this class reads.
 */
package com.evvivo.tracker;

/**
 * Stand-in for the AR SDK's instant-tracker options.
 */
public class InstantTrackerConfiguration {

    private TrackerEfficiencyMode trackerEfficiencyMode;
    private boolean smartEnabled = true;

    public void setTrackerEfficiencyMode(TrackerEfficiencyMode trackerEfficiencyMode) {
        this.trackerEfficiencyMode = trackerEfficiencyMode;
    }

    public void setSMARTEnabled(boolean smartEnabled) {
        this.smartEnabled = smartEnabled;
    }
}
