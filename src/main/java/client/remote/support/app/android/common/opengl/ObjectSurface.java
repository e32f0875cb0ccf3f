/*
 * Translucent green unit square drawn as a triangle strip: the vertices zigzag bottom-left,
 * bottom-right, top-left, top-right, giving triangles 0-1-2 and 1-2-3.
 */
package client.remote.support.app.android.common.opengl;

import android.opengl.GLES20;

/** A recognised object's surface: a translucent unit square, scaled to the target. */
public class ObjectSurface extends ColoredShape {

    public ObjectSurface() {
        red = 0.25f;
        green = 0.93f;
        blue = 0.13f;
        alpha = 0.3f;
        setVertices(new float[]{-0.5f, -0.5f, 0f, 0.5f, -0.5f, 0f, -0.5f, 0.5f, 0f, 0.5f, 0.5f, 0f});
    }

    @Override
    protected int getMode() {
        return GLES20.GL_TRIANGLE_STRIP;
    }
}
