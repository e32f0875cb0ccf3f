/*
 * Camera control for the call: read getCameraIndex, reopen a camera with switchToCamera, set the
 * frame rate, and poll isRestartPending to learn when a failed camera must be reopened.
 */
package app.capture;

/**
 * A capturer whose camera the call controls: which camera is open, the frame rate, and reopening
 * the camera after an error has released it.
 */
public interface CaptureCallbacks {

    int getCameraIndex();

    /** Closes the open camera, if any, and opens the one at this index. */
    void switchToCamera(int cameraIndex);

    void setFps(int fps);

    /** True once the camera has failed and must be opened again. */
    boolean isRestartPending();
}
