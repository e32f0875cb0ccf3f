/*
 * VideoRenderer for this device's video, built with the camera type and fill scaling (fit false);
 * it adds LocalVideoSource's reset and reports whether the user has zoomed in.
 */
package app.remote.support.android.core.common.rendering;

import android.content.Context;

import app.opengl.shapes.VideoRenderer;
import app.remote.support.client.core.lib.opengl.LocalVideoSource;

/** The local video without AR: shown whole in the view, zoomed and moved by the user. */
public class BasicVideoSource extends VideoRenderer implements LocalVideoSource {

    public BasicVideoSource(Context context) {
        super(context);
    }

    @Override
    public void resetBounds() {
        // Sets zoom back to 1 and pan back to 0.
        resetZoom();
    }

    /** Moving the video only means something while it is zoomed in. */
    public boolean isMoveDirectionSelected() {
        // Example: at zoom 1 this returns false; after zoom(2f) it returns true.
        return getZoom() > 1f;
    }
}
