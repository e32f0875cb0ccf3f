package remote.support.android.client.app.core.capture;

/** A camera capturer whose capture size the call can change between a stop and a start. */
public interface CameraVideoCapturer {

    /** Sets the capture height, in rows; the next start picks the preview size from it. */
    void setResolution(int resolution);
}
