/*
 * Zoom control for a capturer: check isZoomSupported, then set a level no higher than
 * getMaxZoomLevel; getZoomLevels gives each level's magnification.
 */
package app.capture;

import java.util.List;

/** A capturer whose camera zooms, by level from 0 or 1 up to getMaxZoomLevel(). */
public interface CaptureFormat {

    boolean isZoomSupported();

    int getZoomLevel();

    void setZoomLevel(int zoomLevel);

    int getMaxZoomLevel();

    /** The zoom of each level, in percent (100 = no zoom). */
    List<Integer> getZoomLevels();
}
