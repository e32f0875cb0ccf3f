/*
 * Feeds NV21 preview frames from the legacy Camera API into BaseVideoCapturer. The constructor
 * picks the front camera if present, else the back one, and init opens it unless the activity is
 * in an external camera or video mode (passthrough), where most camera work is skipped.
 * startCapture configures parameters, hands the camera three callback buffers and starts preview
 * into an offscreen SurfaceTexture. onPreviewFrame throttles frames, forwards them with a rotation
 * derived from display and sensor orientation, and returns each buffer to the camera. A shared
 * lock keeps onPreviewFrame from running against a half-started or half-stopped preview.
 */
package app.capture;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.opentok.android.BaseVideoCapturer;

import io.s2.passerelle.zaltaro.app.android.activity.StreamActivity;

import remote.support.android.client.app.core.capture.CameraVideoCapturer;

import app.util.CameraHelper;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class TabletCameraCapturer
        extends BaseVideoCapturer
        implements PreviewCallback,
        CaptureCallbacks,
        ZoomControl,
        CameraSource,
        CameraSelector,
        CaptureFormat,
        CameraSwitcher,
        CameraVideoCapturer {

    private static final String TAG = "tablet-video-capturer";
    private static final int PREVIEW_FORMAT = ImageFormat.NV21;
    private Context context;
    /**
     * Stays 0 when the helper finds neither a front nor a back camera.
     */
    private int cameraIndex = 0;
    private int frontCameraIndex;
    private int backCameraIndex;
    private boolean capturing = false;
    /**
     * Guards previewing and frameBufferSize between startCapture, stopCapture and the preview
     * callback.
     */
    private ReentrantLock lock = new ReentrantLock();
    private Camera camera;
    private int targetFps;
    private boolean torchOn;
    /**
     * Set through setMirrored; while true, frames are still recycled but not sent.
     */
    private boolean suspended;
    /**
     * Set by the camera error callback and reported by isRestartPending; nothing here clears it.
     */
    private boolean errorOccurred;
    private SurfaceTexture previewTexture;
    private int requestedWidth;
    private int requestedHeight;
    private boolean previewing = false;
    private final int BUFFER_COUNT = 3;
    /**
     * Size of the buffers handed to the camera; onPreviewFrame ignores any buffer of a different
     * length.
     */
    private int frameBufferSize = 0;
    private int previewWidth = -1;
    private int previewHeight = -1;
    private int previewFps = -1;
    private CameraInfo cameraInfo = null;
    private boolean zoomSupported = false;
    private int zoomLevel;
    private List<Integer> zoomRatios;
    private int maxZoom;
    /**
     * Frames skipped since the last one sent; reset when a frame goes out or fps changes.
     */
    private int frameCounter = 0;
    private Display display;

    public TabletCameraCapturer(Context context, int width, int height, int targetFps) {
        this.context = context;
        this.targetFps = targetFps;
        frontCameraIndex = CameraHelper.getFrontCameraIndex();
        backCameraIndex = CameraHelper.getBackCameraIndex();

        // Prefers the front camera, falling back to the back camera.
        if (frontCameraIndex >= 0)
            cameraIndex = frontCameraIndex;
        else if (backCameraIndex >= 0)
            cameraIndex = backCameraIndex;

        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (manager != null) this.display = manager.getDefaultDisplay();
        setRequestedSize(width, height);
    }

    private int getNaturalCameraOrientation() {
        if (cameraInfo != null) return cameraInfo.orientation;
        else return 0;
    }

    private boolean isFrontCamera() {
        return cameraInfo != null && cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT;
    }

    // Picks the largest preview size within the bounds and the highest frame rate up to the target.
    private void chooseBestPreviewSize(int maxWidth, int maxHeight) {
        // previewFps ends as the last listed rate not above targetFps, e.g. [15, 24, 30] with
        // target 25 gives 24. If none qualifies it keeps its previous value.
        if (camera == null) return;
        Size bestSize = null;
        Parameters parameters = camera.getParameters();

        List<Size> previewSizes = parameters.getSupportedPreviewSizes();
        List<Integer> fps = parameters.getSupportedPreviewFrameRates();

        if (fps != null) {
            for (Integer i : fps) {
                if (i <= targetFps) previewFps = i;
            }
        }

        int firstIndex = 0;
        int bestWidth = 0;
        int bestHeight = 0;

        // A size replaces the current best only if both sides are at least as large and within the
        // bounds, e.g. max 1280x720 over 640x480, 1280x720, 1920x1080 picks 1280x720.
        for (int i = 0; i < previewSizes.size(); i++) {
            Size previewSize = previewSizes.get(i);
            if (previewSize.width >= bestWidth && previewSize.height >= bestHeight
                    && previewSize.width <= maxWidth && previewSize.height <= maxHeight) {
                bestSize = previewSize;
                bestWidth = previewSize.width;
                bestHeight = previewSize.height;
            }
        }

        // When nothing fits the bounds, the first supported size is used as is.
        if (bestSize == null || bestWidth == 0 || bestHeight == 0) {
            bestSize = previewSizes.get(firstIndex);
            bestWidth = bestSize.width;
            bestHeight = bestSize.height;
        }

        previewWidth = bestWidth;
        previewHeight = bestHeight;
    }

    private void onCameraError(int error, Camera camera) {
        errorOccurred = true;
    }

    @Override
    public void setMirrored(boolean suspended) {
        this.suspended = suspended;
    }

    @Override
    public void setZoomLevel(int level) {
        // Levels outside 0..getMaxZoomLevel are ignored. If the parameters read back a different
        // zoom, it sets twice the level minus the read value, e.g. level 5 read back as 3 sets 7.
        // A failed setParameters is swallowed.
        if (camera != null && isZoomSupported()) {
            if (level >= 0 && level <= getMaxZoomLevel()) {
                zoomLevel = level;
                Parameters parameters = camera.getParameters();
                parameters.setZoom(level);
                int curLevel = parameters.getZoom();
                if (curLevel != level) {
                    parameters.setZoom(level - curLevel + level);
                }
                try {
                    camera.setParameters(parameters);
                    return;
                } catch (Exception e) {
                    new StringBuilder()
                            .append("Setting zoom level ")
                            .append(level)
                            .append(" failed")
                            .toString();
                }
            } else {
                new StringBuilder()
                        .append("Invalid zoom level ")
                        .append(level)
                        .toString();
            }
        }
    }

    @Override
    public List<Integer> getZoomLevels() {
        return zoomRatios;
    }

    @Override
    public boolean isZoomSupported() {
        return zoomSupported;
    }

    @Override
    public void destroy() {
        // In passthrough mode there is no camera to release, so only the capture state is cleared.
        if (isPassthroughMode()) {
            stopCapture();
        } else if (camera == null) {
            return;
        } else {
            stopCapture();
            camera.release();
            camera = null;
        }
    }

    @Override
    public boolean isTorchSupported() {
        return CameraHelper.hasFlash(camera);
    }

    @Override
    public void toggleTorch() {
        if (camera != null && isTorchSupported()) {
            // The flag flips before the parameters are applied, and stopCapture resets it to
            // false.
            torchOn = !torchOn;
            Parameters params = camera.getParameters();
            params.setFlashMode(torchOn ? Parameters.FLASH_MODE_TORCH : Parameters.FLASH_MODE_OFF);
            camera.setParameters(params);
        }
    }

    @Override
    public int getZoomLevel() {
        return zoomLevel;
    }

    @Override
    public int getCameraIndex() {
        return cameraIndex;
    }

    @Override
    public CaptureSettings getCaptureSettings() {
        CaptureSettings settings = new CaptureSettings();
        // Passthrough reports a fixed 1280x720 at 30 fps; otherwise sizes come from the camera's
        // supported list. Format 1 matches what onPreviewFrame sends.
        if (!isPassthroughMode()) {
            chooseBestPreviewSize(requestedWidth, requestedHeight);
        } else {
            previewWidth = 1280;
            previewHeight = 720;
            previewFps = 30;
        }
        settings.format = 1;
        settings.fps = previewFps;
        settings.width = previewWidth;
        settings.height = previewHeight;
        settings.expectedDelay = 500;
        return settings;
    }

    @Override
    public int getMaxZoomLevel() {
        return maxZoom;
    }

    @Override
    public void switchCamera() {
        if (hasCameras()) {
            // Only toggles when both a front and a back camera exist.
            switchToCamera(cameraIndex == frontCameraIndex ? backCameraIndex : frontCameraIndex);
        }
    }

    @Override
    public boolean isTorchOn() {
        return torchOn;
    }

    @Override
    public void init() {
        if (!isPassthroughMode()) {
            // cameraInfo is filled here because getRotation and isFrontCamera read its orientation
            // and facing.
            this.camera = Camera.open(cameraIndex);
            cameraInfo = new CameraInfo();
            Camera.getCameraInfo(cameraIndex, cameraInfo);
        }
    }

    @Override
    public boolean isCaptureStarted() {
        return capturing;
    }

    @Override
    public boolean hasCameras() {
        return frontCameraIndex >= 0 && backCameraIndex >= 0;
    }

    @Override
    public int getFrontCameraIndex() {
        return frontCameraIndex;
    }

    @Override
    public boolean isLandscapeMode() {
        return (context instanceof StreamActivity) && ((StreamActivity) context).isLandscapeMode();
    }

    @Override
    public int getBackCameraIndex() {
        return backCameraIndex;
    }

    @Override
    public void switchToCamera(int index) {
        if (!isPassthroughMode()) {
            // Remembers whether capture was running, releases the old camera, opens the new one
            // and restarts capture only if it had been running. cameraIndex is updated even in
            // passthrough mode.
            boolean oldCaptureState = capturing;
            if (camera != null) {
                stopCapture();
                camera.release();
                camera = null;
            }
            camera = Camera.open(index);
            Camera.getCameraInfo(index, cameraInfo = new CameraInfo());
            if (oldCaptureState) startCapture();
        }
        this.cameraIndex = index;
    }

    @Override
    public boolean isPassthroughMode() {
        return (context instanceof StreamActivity) && (
                ((StreamActivity) context).isExternalCameraMode()
                        || ((StreamActivity) context).isExternalVideoMode()
        );
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        lock.lock();
        // At 30 fps or more every frame is sent; below that, every (30 / fps)-th is. Target 10
        // gives every 3rd, and target 20 gives 30 / 20 = 1, so every frame.
        int fps = targetFps;
        // Below 30 fps only every (30 / fps)-th frame is sent.
        boolean send = !suspended && (fps >= 30 || ++frameCounter >= 30 / fps);
        // Buffers of another size are not handed back to the camera. Returning matching buffers is
        // what keeps frames flowing when preview runs with callback buffers.
        if (previewing && data.length == frameBufferSize) {
            int camRotation = getRotation();
            if (send) {
                frameCounter = 0;
                provideByteArrayFrame(data, 1, previewWidth, previewHeight, camRotation, false);
            }
            camera.addCallbackBuffer(data);
        }
        lock.unlock();
    }

    @Override
    public void onResume() {
    }

    @Override
    public int getRotation() {
        int degrees = 0;
        // Maps display rotation to degrees; external camera mode uses its own table that depends
        // on landscape mode.
        int deviceRotation = display.getRotation();

        if (context instanceof StreamActivity && ((StreamActivity) context).isExternalCameraMode()) {
            switch (deviceRotation) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = isLandscapeMode() ? 270 : 0;
                    break;
                case Surface.ROTATION_180:
                    degrees = 0;
                    break;
                case Surface.ROTATION_270:
                    degrees = isLandscapeMode() ? 180 : 0;
                    break;
            }
        } else {
            switch (deviceRotation) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 270;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 90;
                    break;
            }
        }

        int rotation;
        int naturalCameraOrientation = getNaturalCameraOrientation();

        // Front cameras subtract the device rotation and back cameras add it. E.g. front with
        // sensor 270 and degrees 270 gives (270 + 90) % 360 = 0, and back with sensor 90 and
        // degrees 270 gives 0.
        if (isFrontCamera()) {
            rotation = (naturalCameraOrientation + ((360 - degrees) % 360)) % 360;
        } else {
            rotation = (naturalCameraOrientation + degrees) % 360;
        }
        return rotation;
    }

    @Override
    public void setFps(int fps) {
        targetFps = fps;
        // Resets the counter so the new skip interval starts fresh.
        frameCounter = 0;
    }

    @Override
    public boolean isRestartPending() {
        return errorOccurred;
    }

    @Override
    @SuppressLint("WrongConstant")
    public int startCapture() {
        // Returns -1 when already capturing, or when setParameters fails, and 0 on success.
        if (capturing) {
            return -1;
        }

        if (!isPassthroughMode()) {
            // The preview size must be chosen before setPreviewSize, so it tracks the current
            // requested size.
            chooseBestPreviewSize(requestedWidth, requestedHeight);
            Parameters params = camera.getParameters();
            params.setPreviewSize(previewWidth, previewHeight);
            params.setPreviewFormat(PREVIEW_FORMAT);
            List<String> modes = params.getSupportedFocusModes();

            // Prefers continuous picture focus, then continuous video focus, and leaves the
            // default if neither is supported.
            if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (params.getSupportedFocusModes().contains(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                params.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }

            if (params.getSupportedWhiteBalance() != null) {
                if (params.getSupportedWhiteBalance().contains(Camera.Parameters.WHITE_BALANCE_AUTO)) {
                    params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
                }
            }

            if (params.isVideoStabilizationSupported()) {
                params.setVideoStabilization(true);
            }

            // Zoom getters only reflect the camera after this point.
            zoomSupported = params.isZoomSupported();
            zoomLevel = params.getZoom();
            maxZoom = params.getMaxZoom();
            zoomRatios = params.getZoomRatios();

            try {
                camera.setParameters(params);
            } catch (RuntimeException e) {
                Log.e(TAG, "setParameters failed", e);
                return -1;
            }

            PixelFormat pixelFormat = new PixelFormat();
            PixelFormat.getPixelFormatInfo(PREVIEW_FORMAT, pixelFormat);
            // NV21 is 12 bits per pixel, so 1280x720 needs 1280 * 720 * 12 / 8 = 1382400 bytes.
            int bufferSize = (previewWidth * previewHeight * pixelFormat.bitsPerPixel) / 8;

            for (int i = 0; i < BUFFER_COUNT; i++) {
                byte[] buffer = new byte[bufferSize];
                camera.addCallbackBuffer(buffer);
            }

            camera.setErrorCallback(this::onCameraError);

            try {
                // Preview needs a target surface even though frames are only read through the
                // callback; a failure here is logged and startup continues.
                previewTexture = new SurfaceTexture(42);
                camera.setPreviewTexture(previewTexture);
            } catch (Exception e) {
                Log.e(TAG, "Error setting preview texture", e);
            }

            camera.setPreviewCallbackWithBuffer(this);
            camera.startPreview();

            // The size and previewing flag are published under the lock so the callback sees both
            // together.
            lock.lock();
            frameBufferSize = bufferSize;
            previewing = true;
            lock.unlock();
        }

        capturing = true;
        return 0;
    }

    @Override
    public int stopCapture() {
        // Holding the lock means no frame is mid-send while preview stops. On failure it returns
        // -1 with capturing still true.
        if (!isPassthroughMode()) {
            lock.lock();
            try {
                if (previewing) {
                    previewing = false;
                    camera.stopPreview();
                    camera.setPreviewCallbackWithBuffer(null);
                    torchOn = false;
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "Failed to stop camera", e);
                lock.unlock();
                return -1;
            }
            lock.unlock();
        } else {
            // Passthrough has no camera, so only the flag is cleared.
            previewing = false;
        }
        capturing = false;
        return 0;
    }

    /**
     * Keeps the requested aspect ratio: 1280x720 asked for 480 rows becomes 853x480.
     */
    @Override
    public void setResolution(int resolution) {
        // The new width is computed from the old requested size before the height is replaced,
        // using integer division.
        setRequestedSize(requestedWidth * resolution / requestedHeight, resolution);
    }

    /**
     * Only stores the size; it takes effect at the next startCapture or getCaptureSettings.
     */
    public void setRequestedSize(int width, int height) {
        requestedWidth = width;
        requestedHeight = height;
    }
}
