/*
 * Camera choice for a capturer: check hasCameras, cycle with switchCamera, then read
 * getCameraIndex.
 */
package app.capture;

/** A capturer with cameras to choose from. */
public interface CameraSource {

    boolean hasCameras();

    /** Moves on to the next camera. */
    void switchCamera();

    int getCameraIndex();
}
