package app.camera;

import java.util.List;

/** Android camera wrapper. */
public interface CameraDevice2 {
    /**
     * Sets the paused state. While on paused state, the camera will continue recording but does not
     * pass new frames on.
     */
    void setPaused(boolean paused);

    /**
     * Sets zoom level. This method wraps {@link Camera.Parameters#setZoom(int)}.
     *
     * @param zoomLevel the new zoom level
     */
    void setZoomLevel(int zoomLevel);

    /**
     * Gets the available zoom ratios.
     *
     * @return the supported zoom ratios
     */
    List<Integer> getZoomRatios();

    /**
     * Checks if the camera supports zooming.
     *
     * @return true if zoom is supported, false otherwise
     */
    boolean isZoomSupported();

    /**
     * Checks whether the camera is open.
     *
     * @return true if the camera is open, false otherwise
     */
    boolean isOpen();

    /** Toggle torch. */
    void toggleTorch();

    /**
     * Returns the current zoom level.
     *
     * @return the current zoom level
     */
    int getZoomLevel();

    /**
     * Maximum zoom supported by this camera.
     *
     * @return the maximum zoom level
     */
    int getMaxZoomLevel();

    /** Restarts the camera. */
    void restart();

    /** Returns the current torch status. */
    boolean isTorchOn();

    /** Checks whether a camera source exists and is available. */
    boolean isSourceAvailable();

    /**
     * Returns the number of degrees the camera image is rotated clockwise relative to the device's
     * natural display orientation.
     *
     * @return the rotation in degrees
     */
    int getSensorOrientation();

    /** Starts the camera. */
    void start();

    /** Stops the camera. */
    void stop();
}
