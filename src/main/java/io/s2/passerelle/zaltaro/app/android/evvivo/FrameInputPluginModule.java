/*
 * Owns one android.hardware.Camera opened on cameraIndex. resume opens it with an offscreen
 * SurfaceTexture and pause releases it; reset reopens it, and resetFrame first moves to the next
 * camera. The paused flag survives reopening, so a camera opened while paused has no preview until
 * setPaused(false). The zoom and torch methods fetch fresh Camera.Parameters on each call and
 * return empty, zero or false while no camera is open.
 */
package io.s2.passerelle.zaltaro.app.android.evvivo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import java.util.Collections;
import java.util.List;

import app.capture.CameraSource;

/**
 * The camera behind the AR SDK's input plugin. The SDK loads the plugin ("simple_input_plugin") and
 * the activity hands its native handle here once the plugin is initialized; the plugin reads the
 * frames of this camera, and the app's zoom and torch controls act on it. The camera is the
 * capturer's (CameraSource) camera, or the back camera.
 */
@SuppressWarnings("deprecation")
public class FrameInputPluginModule {

    private static final String TAG = "FrameInputPluginModule";

    private final Context context;
    private final long pluginHandle;
    /**
     * Stays 0 with the two-argument constructor; the three-argument one copies the capturer's
     * index.
     */
    private int cameraIndex;
    private Camera camera;
    private boolean paused;

    public FrameInputPluginModule(Context context, long pluginHandle, CameraSource cameraSource) {
        this(context, pluginHandle);
        this.cameraIndex = cameraSource.getCameraIndex();
    }

    public FrameInputPluginModule(Context context, long pluginHandle) {
        this.context = context;
        this.pluginHandle = pluginHandle;
    }

    public void resume() {
        // Returns early when a camera is already open, so repeated calls never open it twice.
        if (camera != null) return;
        try {
            camera = Camera.open(cameraIndex);
            // A preview target must be set before startPreview; this texture is never drawn.
            camera.setPreviewTexture(new SurfaceTexture(0));
            if (!paused) camera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "Camera " + cameraIndex + " not opened", e);
            // Cleared so camera stays null after a failure and a later resume can retry.
            camera = null;
        }
    }

    public void pause() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /** Called when the SDK released the camera. */
    public void onCameraReleased() {
        pause();
    }

    public void reset() {
        pause();
        resume();
    }

    /** Goes on with the next camera of the device. */
    public void resetFrame() {
        // Wraps around the device's camera count: with 2 cameras, index 1 goes to 0. Math.max
        // avoids dividing by zero when no camera is reported.
        cameraIndex = (cameraIndex + 1) % Math.max(Camera.getNumberOfCameras(), 1);
        reset();
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        if (camera != null) {
            if (paused) camera.stopPreview();
            else camera.startPreview();
        }
    }

    private Camera.Parameters parameters() {
        return camera != null ? camera.getParameters() : null;
    }

    public List<Integer> getZoomLevels() {
        Camera.Parameters parameters = parameters();
        return parameters != null && parameters.isZoomSupported() ? parameters.getZoomRatios() : Collections.emptyList();
    }

    public int getMaxZoomLevel() {
        Camera.Parameters parameters = parameters();
        return parameters != null && parameters.isZoomSupported() ? parameters.getMaxZoom() : 0;
    }

    public int getZoom() {
        Camera.Parameters parameters = parameters();
        return parameters != null ? parameters.getZoom() : 0;
    }

    public void setZoomLevel(int level) {
        Camera.Parameters parameters = parameters();
        if (parameters != null && parameters.isZoomSupported()) {
            // Clamps the level to 0..max zoom before writing the parameters back: with max 30, a
            // request of 45 becomes 30 and -2 becomes 0.
            parameters.setZoom(Math.max(0, Math.min(level, parameters.getMaxZoom())));
            camera.setParameters(parameters);
        }
    }

    public boolean hasFlash() {
        // Asks the package manager whether the device has any camera flash, not whether the open
        // camera has one; isTorchSupported checks the open camera.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    public boolean isTorchSupported() {
        Camera.Parameters parameters = parameters();
        List<String> modes = parameters != null ? parameters.getSupportedFlashModes() : null;
        // getSupportedFlashModes returns null for cameras without flash modes, hence the null
        // check.
        return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    /** Turns the camera's torch on when it is off, and off when it is on. */
    public void toggleTorch() {
        Camera.Parameters parameters = parameters();
        if (parameters != null && isTorchSupported()) {
            // Reads the current mode before writing, so each call flips it; the parameters must be
            // written back for the change to take effect.
            parameters.setFlashMode(isTorchOn() ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(parameters);
        }
    }

    public boolean isTorchOn() {
        Camera.Parameters parameters = parameters();
        return parameters != null && Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode());
    }
}
