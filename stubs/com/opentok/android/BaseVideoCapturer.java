package com.opentok.android;

/**
 * Stand-in for the video SDK's capturer base: the app's capturers implement the capture life cycle,
 * and provideByteArrayFrame hands each frame to the publisher that uses the capturer.
 */
public abstract class BaseVideoCapturer {

    public static class CaptureSettings {
        public int width;
        public int height;
        public int fps;
        public int format;
        public int expectedDelay;
    }

    private volatile PublisherKit publisher;

    public abstract void init();

    public abstract int startCapture();

    public abstract int stopCapture();

    public abstract void destroy();

    public abstract boolean isCaptureStarted();

    public abstract CaptureSettings getCaptureSettings();

    public abstract void onPause();

    public abstract void onResume();

    /**
     * Copies the frame (capturers reuse their buffers) and hands it to the publisher; without a
     * publisher the frame is dropped.
     */
    public void provideByteArrayFrame(byte[] data, int format, int width, int height, int rotation, boolean mirrorX) {
        PublisherKit current = publisher;
        if (current != null && data != null) {
            current.deliverFrame(data.clone(), format, width, height, rotation, mirrorX);
        }
    }

    void setPublisher(PublisherKit publisher) {
        this.publisher = publisher;
    }
}
