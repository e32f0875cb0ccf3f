/*
 * Thin static wrapper over Path.approximate, used to sample a path into points.
 */
package app.util;

import android.graphics.Path;

/**
 * Samples a drawn path into points along it.
 */
public final class PathSampler {

    private PathSampler() {
    }

    /**
     * Points along the path as triples of (fraction of the length, x, y), close enough that the
     * straight lines between them stay within acceptableError of the path.
     */
    public static float[] approximatePath(Path path, float acceptableError) {
        // The array length is a multiple of three, and a smaller acceptableError yields more
        // points.
        return path.approximate(acceptableError);
    }
}
