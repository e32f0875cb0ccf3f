/*
 * Wraps the legacy android.hardware.Camera API: it opens a camera, configures an NV21 preview and
 * pushes each preview frame's bytes to a FrameSink unless paused. start() opens the index from
 * findBackCameraIndex, reads the zoom limits into fields and picks preview size, focus, white
 * balance and stabilization. It then reports the horizontal field of view to the sink and starts
 * preview onto an off-screen SurfaceTexture. Zoom and torch calls act only while a camera is held.
 * restart() switches the CameraSource, releases the camera, re-reads the index and calls start()
 * again, while stop() releases the camera and then the sink.
 */
package app.camera;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import app.util.CameraHelper;
import app.capture.CameraSource;

import java.io.IOException;
import java.util.List;

@SuppressWarnings("deprecation")
public class AndroidCamera implements CameraDevice2, Camera.ErrorCallback {
    private static final String LOG_TAG = "ArCamera";
    private final FrameSink frameSink;
    private int previewWidth;
    private int previewHeight;
    private CameraSource cameraSource;
    /**
     * When non-null this overrides the back-facing search; the constructor sets it from the source
     * or the helper default, and restart refreshes it.
     */
    private Integer cameraIndex;
    private Camera camera;
    /**
     * Assigned only in start(); findPreviewSize reads it, so it is usable only after start has set
     * it.
     */
    private Camera.Parameters parameters;
    // A dummy preview texture for Android camera API.
    private Object previewTexture;
    private boolean torchOn = false;
    private boolean zoomSupported = false;

    // The zoom is represented as an int from 0 to getMaxZoomLevel().
    private int zoomLevel;
    private int maxZoomLevel;
    private List<Integer> zoomRatios;

    // If true, do NOT pass new frames to the frame sink.
    private boolean paused;

    public AndroidCamera(
            FrameSink frameSink, int previewWidth, int previewHeight, CameraSource source) {
        this.frameSink = frameSink;
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        this.cameraSource = source;
        // A null source falls back to the helper's default index, and isSourceAvailable then stays
        // false, so restart does nothing.
        this.cameraIndex = cameraSource != null ? cameraSource.getCameraIndex() : CameraHelper.getDefaultCameraIndex();
    }

    // Finds the first back-facing camera and returns its index. Returns -1 in case of failure.
    private int findBackCameraIndex() {
        // Try camera index from configuration.
        if (cameraIndex != null) {
            // The configured index is returned without checking which way that camera faces.
            return cameraIndex;
        }

        try {
            int numberOfCameras = Camera.getNumberOfCameras();

            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            for (int i = 0; i < numberOfCameras; i++) {
                Camera.getCameraInfo(i, cameraInfo);

                // For example, with camera 0 facing front and camera 1 facing back, the loop
                // returns 1.
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    return i;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // start passes -1 straight to Camera.open, while getSensorOrientation throws on it.
        return -1;
    }

    // Gets a preview size having same width and height. Otherwise returns the first supported size.
    private Camera.Size findPreviewSize(int width, int height) {
        // Only an exact match counts: asking 1280x720 from [1920x1080, 1280x720] returns the
        // second, while asking 800x600 returns 1920x1080, the first listed rather than the
        // nearest.
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (size.width == width && size.height == height) {
                return size;
            }
        }
        // There is no matching size, return a supported size.
        return parameters.getSupportedPreviewSizes().get(0);
    }

    // Preview callback; forwards frames unless paused.
    private void onPreviewFrame(byte[] data, Camera camera) {
        if (!paused) {
            // Paused frames are dropped, not queued.
            frameSink.onFrame(data);
        }
    }

    // Releases the camera via Android API.
    private void releaseCamera() {
        try {
            if (camera != null) {
                // The callback is cleared before stopping so no further frames reach
                // onPreviewFrame during teardown.
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
                camera = null;

                // The torch is off once the camera is released.
                torchOn = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    @Override
    public void setZoomLevel(int zoomLevel) {
        if (camera == null || !isZoomSupported()) {
            return;
        }

        // Out-of-range requests are ignored and zoomLevel stays unchanged; with a maximum of 30, a
        // request for 31 does nothing.
        if (zoomLevel < 0 || zoomLevel > getMaxZoomLevel()) {
            String error = "Invalid zoom level " + zoomLevel;
            return;
        }

        this.zoomLevel = zoomLevel;
        // Fresh parameters are fetched from the camera rather than the snapshot cached by start.
        Camera.Parameters parameters = camera.getParameters();
        parameters.setZoom(zoomLevel);
        camera.setParameters(parameters);
    }

    @Override
    public List<Integer> getZoomRatios() {
        return zoomRatios;
    }

    @Override
    public boolean isZoomSupported() {
        return zoomSupported;
    }

    @Override
    public boolean isOpen() {
        return CameraHelper.isOpen(camera);
    }

    @Override
    public void toggleTorch() {
        // Without an open camera that has a flash, the call does nothing and torchOn keeps its
        // value.
        if (camera != null && isOpen() && CameraHelper.hasFlash(camera)) {
            torchOn = !torchOn;
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(torchOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
        }
    }

    @Override
    public int getZoomLevel() {
        return zoomLevel;
    }

    @Override
    public int getMaxZoomLevel() {
        return maxZoomLevel;
    }

    @Override
    public void restart() {
        if (isSourceAvailable()) {
            // The source switches first, so the index read afterwards names the new camera.
            cameraSource.switchCamera();
            releaseCamera();

            // Update configuration.
            this.cameraIndex = cameraSource.getCameraIndex();

            start();
        }
    }

    @Override
    public boolean isTorchOn() {
        return torchOn;
    }

    @Override
    public boolean isSourceAvailable() {
        return this.cameraSource != null && this.cameraSource.hasCameras();
    }

    @Override
    public int getSensorOrientation() {

        Camera.CameraInfo camCharacteristics = new Camera.CameraInfo();
        // This uses the same lookup as start, so a configured index is reported even when that
        // camera is not back-facing.
        int cameraId = findBackCameraIndex();
        if (cameraId == -1) {
            throw new RuntimeException("The getCamera function failed to return a valid camera ID. The image sensor rotation could therefore not be evaluated.");
        }
        Camera.getCameraInfo(cameraId, camCharacteristics);
        return camCharacteristics.orientation;
    }

    @Override
    public void onError(int error, Camera camera) {
        // Only the camera is dropped here; zoom fields and torchOn keep their last values.
        if (this.camera != null) {
            this.camera.release();
            this.camera = null;
        }
    }

    @Override
    public void start() {
        try {
            camera = Camera.open(findBackCameraIndex());

            camera.setErrorCallback(this);
            camera.setPreviewCallback(this::onPreviewFrame);

            parameters = camera.getParameters();
            // Deliver preview frames as NV21.
            parameters.setPreviewFormat(ImageFormat.NV21);

            zoomSupported = parameters.isZoomSupported();
            // These zoom values stay as snapshots; later reads of getMaxZoomLevel and
            // getZoomRatios return them until start runs again.
            zoomLevel = parameters.getZoom();
            maxZoomLevel = parameters.getMaxZoom();
            zoomRatios = parameters.getZoomRatios();
            Camera.Size previewSize = findPreviewSize(previewWidth, previewHeight);
            parameters.setPreviewSize(previewSize.width, previewSize.height);

            // Use continuous focus mode if available.
            if(parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if(parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }

            if(parameters.getSupportedWhiteBalance() != null && parameters.getSupportedWhiteBalance().contains(Camera.Parameters.WHITE_BALANCE_AUTO)) {
                parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
            }

            // Enable video stabilization.
            if (parameters.isVideoStabilizationSupported()) {
                parameters.setVideoStabilization(true);
            }

            // Report the horizontal field of view to the frame sink.
            double horizontalFOV = parameters.getHorizontalViewAngle();
            // The field of view is sent before setParameters and before any frame arrives.
            this.frameSink.setHorizontalFov((float) horizontalFOV);

            camera.setParameters(parameters);
            // The legacy API needs a preview target before startPreview; an unattached texture
            // lets callbacks run without showing anything.
            previewTexture = new SurfaceTexture(0);
            camera.setPreviewTexture((SurfaceTexture) previewTexture);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            // This also catches a failing Camera.open, leaving camera null so zoom and torch calls
            // become no-ops.
            Log.e(LOG_TAG, "Camera not found: " + e);
        }
    }

    @Override
    public void stop() {
        releaseCamera();
        // The camera is released first so no frame reaches the sink after its release.
        frameSink.release();
    }
}
