package app.capture;

/** The type of StreamActivity's captureManager field, which nothing assigns. */
public class CaptureManager {
}
