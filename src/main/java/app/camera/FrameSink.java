/*
 * Receives camera frames as whole byte arrays or separate YUV planes with strides, plus
 * field-of-view reports and release.
 */
package app.camera;

import java.nio.ByteBuffer;

/** Accepts camera frames. */
public interface FrameSink {
    void onYuvFrame(
            ByteBuffer y, ByteBuffer u, ByteBuffer v, int yRowStride, int uvRowStride, int uvPixelStride);

    void onFrame(byte[] data);

    void release();

    void setHorizontalFov(float fovDegrees);
}
