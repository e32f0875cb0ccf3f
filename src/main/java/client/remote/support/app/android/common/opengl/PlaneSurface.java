/*
 * Turns a plane's 2-D outline into a flat shape that ColoredShape draws as a triangle fan. The
 * colour is set through the inherited red, green and blue fields.
 */
package client.remote.support.app.android.common.opengl;

import android.content.Context;
import android.opengl.GLES20;

/** A tracked plane: its convex hull, filled in a translucent colour. */
public class PlaneSurface extends ColoredShape {
    private final String name;

    public PlaneSurface(String name, Context context) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The hull's corners as x, y pairs in the plane's own space. */
    public void setConvexHull(float[] hull) {
        // Each x, y pair becomes an x, y, 0 vertex, because the new array starts zeroed and z is
        // never written. For example, 8 floats give 4 vertices in 12 floats, and an odd last value
        // is dropped by the integer division.
        float[] xyz = new float[hull.length / 2 * 3];
        for (int i = 0; i < hull.length / 2; i++) {
            xyz[i * 3] = hull[i * 2];
            xyz[i * 3 + 1] = hull[i * 2 + 1];
        }
        setVertices(xyz);
    }

    public void setColor(float r, float g, float b) {
        red = r;
        green = g;
        blue = b;
    }

    @Override
    protected int getMode() {
        // A fan from the first corner covers a convex outline without overlap.
        return GLES20.GL_TRIANGLE_FAN;
    }
}
