/*
 * Rotation, camera-index and mode queries for a phone or tablet capturer, which let callers map
 * frames to the display and tell camera capture from pass-through.
 */
package app.capture;

/**
 * A phone or tablet camera capturer: it rotates its frames to the display and can pass frames
 * from elsewhere (external camera or video) through with that rotation.
 */
public interface ZoomControl {

    /** Degrees the frames are rotated by for the current display rotation. */
    int getRotation();

    int getFrontCameraIndex();

    int getBackCameraIndex();

    boolean isLandscapeMode();

    /** True when no camera is opened and frames come from elsewhere. */
    boolean isPassthroughMode();
}
