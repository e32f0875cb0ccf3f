/*
 * Opaque white outline of the unit square: the four corners are listed around the edge, and
 * GL_LINE_LOOP joins the last corner back to the first to close it.
 */
package client.remote.support.app.android.common.opengl;

import android.opengl.GLES20;

/** A recognised object's outline: the edges of the unit square, scaled to the target. */
public class ObjectMarker extends ColoredShape {

    public ObjectMarker() {
        red = 1f;
        green = 1f;
        blue = 1f;
        alpha = 1f;
        setVertices(new float[]{-0.5f, -0.5f, 0f, 0.5f, -0.5f, 0f, 0.5f, 0.5f, 0f, -0.5f, 0.5f, 0f});
    }

    @Override
    protected int getMode() {
        return GLES20.GL_LINE_LOOP;
    }
}
