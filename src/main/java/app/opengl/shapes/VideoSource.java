/*
 * Contract between a call-video renderer and the annotation view: the view reads frame and surface
 * sizes, rotation and mirroring to lay its drawing over the video, takes one-off snapshots through
 * FrameCallback, and forwards pause and resume.
 */
package app.opengl.shapes;

import android.graphics.Bitmap;

import com.opentok.android.Stream;

import d.b.a.a.a.a.annotation.ArView;

/** A renderer of call video that the annotation view draws over. */
public interface VideoSource {

    /** Receives one snapshot of the video. */
    interface FrameCallback {
        void onBitmap(Bitmap bitmap);
    }

    /** The callback gets the next frame drawn, once. */
    void setListener(FrameCallback callback);

    boolean isMirrored();

    int getFrameWidth();

    int getFrameHeight();

    float getSurfaceWidth();

    float getSurfaceHeight();

    /** True when the frames are shown turned by 90 or 270 degrees. */
    boolean isRotated();

    Stream.StreamVideoType getStreamVideoType();

    boolean isFlipped();

    void setArView(ArView arView);

    void onPause();

    void onResume();
}
