package app.remote.support.client.core.lib.opengl;

import app.opengl.shapes.VideoSource;

/** A renderer of this device's own video that the user can zoom and move. */
public interface LocalVideoSource extends VideoSource {

    /** Back to the whole frame, unzoomed and unmoved. */
    void resetBounds();
}
