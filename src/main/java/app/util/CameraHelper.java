/*
 * Static helpers over the legacy android.hardware.Camera API: index lookups scan the cameras in
 * order, and the checks on an opened camera accept null.
 */
package app.util;

import android.hardware.Camera;

import java.util.List;

/**
 * Finds the device's cameras and what an opened one can do.
 */
public final class CameraHelper {

    private CameraHelper() {
    }

    /** The first front-facing camera, or -1. */
    public static int getFrontCameraIndex() {
        return findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    /** The first back-facing camera, or -1. */
    public static int getBackCameraIndex() {
        return findCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    /** The camera used when none is configured: the back one, or null when there is none. */
    public static Integer getDefaultCameraIndex() {
        // Boxed, so callers can tell "no camera" (null) from index 0.
        int index = getBackCameraIndex();
        return index >= 0 ? index : null;
    }

    public static boolean hasFlash(Camera camera) {
        if (camera == null) {
            return false;
        }
        // getSupportedFlashModes returns null on a camera without flash, hence the null check;
        // only torch mode counts.
        List<String> modes = camera.getParameters().getSupportedFlashModes();
        return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public static boolean isOpen(Camera camera) {
        return camera != null;
    }

    private static int findCamera(int facing) {
        // One CameraInfo is reused, and each getCameraInfo call fills it anew.
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The lowest matching index wins: with camera 0 back, 1 front and 2 back, the back lookup
        // returns 0.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }
}
