package com.evvivo.common.rendering;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the AR SDK's render extension: the hooks through which the SDK draws its camera
 * image and updates its tracking inside the app's own GL renderer.
 */
public interface RenderExtension {

    void useSeparatedRenderAndLogicUpdates();

    void onUpdate();

    void onDrawFrame(GL10 gl);

    void onSurfaceChanged(GL10 gl, int width, int height);

    void onSurfaceCreated(GL10 gl, EGLConfig config);

    void onPause();

    void onResume();
}
