/*
 * A device-specific capturer that adds nothing of its own: all behaviour comes from
 * TabletCameraCapturer, which receives the same four arguments.
 */
package app.capture;

import io.s2.passerelle.zaltaro.app.android.activity.StreamActivity;

/** The M300 glasses' camera is an Android camera: captured as on a phone or tablet. */
public class M300VideoCapturer extends TabletCameraCapturer {

    public M300VideoCapturer(StreamActivity activity, int width, int height, int targetFps) {
        super(activity, width, height, targetFps);
    }
}
