/*
 * A device-specific capturer that adds nothing of its own: all behaviour comes from
 * TabletCameraCapturer, which gets the same four arguments.
 */
package app.capture;

import io.s2.passerelle.zaltaro.app.android.activity.StreamActivity;

/** The EMBT3 glasses' camera is an Android camera: captured as on a phone or tablet. */
public class Embt3CameraCapturer extends TabletCameraCapturer {

    public Embt3CameraCapturer(StreamActivity activity, int width, int height, int targetFps) {
        super(activity, width, height, targetFps);
    }
}
