package com.evvivo.common.arcore.internal;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public interface FrameListener {

    /**
     * Callback when a new camera frame is acquired.
     */
    void onFrame(int image_width, int image_height, long image_timestamp, ByteBuffer y_plane, ByteBuffer u_plane, ByteBuffer v_plane, int y_stride, int uv_stride, int uv_pixel_stride);

    /**
     * Callback when a point cloud is received, along with its confidences.
     */
    void onPointCloud(FloatBuffer points_ptr, int size, float[] confidences);

    void onLightEstimate(float averagePixelIntensity);
}
