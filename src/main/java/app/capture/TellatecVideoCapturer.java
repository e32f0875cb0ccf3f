/*
 * Feeds frames from a headset camera into a BaseVideoCapturer stream and takes photos.
 * startCapture binds to TellatecManager and starts a frame loop on a private HandlerThread. When
 * onHeadsetConnected runs, openCamera picks a preview size and the focus and zoom limits, then
 * opens the device. createSession then builds a session on a preview reader and a JPEG still
 * reader, and its onReady starts the repeating preview request. The preview listener stores the
 * latest bytes in frame, and frameRunnable hands them to provideByteArrayFrame at the fps rate.
 * Camera switches close the device and rely on its onClosed callback to reopen the new index while
 * repeating is true.
 */
package app.capture;

import android.graphics.ImageFormat;
import android.graphics.Point;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;

import app.util.ImageFrameListener;

import com.tellatec.smartglass.core.Headset;
import com.tellatec.smartglass.core.TellatecBinding;
import com.tellatec.smartglass.core.TellatecConnection;
import com.tellatec.smartglass.core.TellatecManager;
import com.tellatec.smartglass.core.Sensor;
import com.tellatec.smartglass.core.SensorEvent;
import com.tellatec.smartglass.core.SensorEventListener;
import com.tellatec.smartglass.core.camera.CameraCharacteristics;
import com.tellatec.smartglass.core.camera.CameraDevice;
import com.tellatec.smartglass.core.camera.CaptureRequest;
import com.tellatec.smartglass.core.camera.CaptureSession;
import com.tellatec.smartglass.support.app.TellatecApp;
import com.opentok.android.BaseVideoCapturer;

import io.s2.passerelle.zaltaro.app.android.activity.StreamActivity;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class TellatecVideoCapturer extends BaseVideoCapturer implements CaptureCallbacks, CameraSource, CaptureFormat,
		CameraSwitcher, CameraSelector, TellatecConnection {

	private static final String TAG = "tellatec-video-capturer";

	private StreamActivity activity;
	private Headset headset;
	/**
	 * Null when no headset was found at construction; hasCameras then returns false until
	 * onHeadsetConnected fills it.
	 */
	private String[] cameraIds;
	private int cameraIndex = 0;
	private CameraDevice cameraDevice;

	private boolean torchOn;

	private int requestedWidth;

	private int requestedHeight;

	private int previewWidth = -1;

	private int previewHeight = -1;

	private int frameWidth = -1;

	private int frameHeight = -1;

	private int fps;

	/**
	 * Written by the preview reader's listener and read by frameRunnable on the handler thread.
	 * frameReady marks a stored frame that has not been delivered yet, so each frame is sent at
	 * most once.
	 */
	private FrameData frame;

	private boolean frameReady = false;

	/**
	 * Gates both the preview listener's hasImage and the frame loop; clearing it stops
	 * frameRunnable from rescheduling itself.
	 */
	private boolean captureStarted = false;

	/**
	 * While true, a closed camera device is reopened at cameraIndex; stopCapture clears it so a
	 * plain close stays closed.
	 */
	private boolean repeating = false;

	private Handler handler;

	private HandlerThread handlerThread;

	private CaptureSession captureSession;

	private ImageReader previewReader, stillReader;

	private boolean mirrored;

	/**
	 * Integer zoom factor starting at 1; applyParameters clamps it against maxZoom before it
	 * reaches a request.
	 */
	private int zoomLevel = 1;

	private int maxZoomLevel;

	private Float maxZoom;

	private boolean zoomSupported = false;

	private boolean autoFocusSupported;

	private boolean continuousFocusSupported;

	private Sensor sensor;

	private SensorEventListener sensorListener;

	/**
	 * Set when the camera listener reports an error; nothing in this class clears it.
	 */
	private boolean restartPending;

	/**
	 * Only stores settings and reads the camera ids; the camera itself is opened later, when
	 * onHeadsetConnected runs.
	 */
	public TellatecVideoCapturer(StreamActivity activity, int requestedWidth, int requestedHeight, int frameRate) {
		this.activity = activity;
		this.fps = frameRate;
		setPreviewSize(requestedWidth, requestedHeight);
		this.headset = TellatecApp.getHeadset();
		if (headset == null) {
			Log.e(TAG, "Tellatec headset not available");
			return;
		}
		cameraIds = headset.getCameraIdList();
	}

	/**
	 * Keeps the last size that fits within maxw by maxh and is no smaller in either dimension than
	 * the current pick. For example, sizes 640x480, 1280x720 and 1920x1080 with a 1280x720 limit
	 * give 1280x720. If nothing fits, the first listed size is used.
	 */
	private void selectPreviewSize(Point[] sizes, int maxw, int maxh) {
		int width = 0, height = 0;
		for (Point point : sizes) {
			if (point.x >= width && point.y >= height && point.x <= maxw && point.y <= maxh) {
				height = point.y;
				width = point.x;
			}
		}
		if (width == 0 || height == 0) {
			width = sizes[0].x;
			height = sizes[0].y;

		}
		previewWidth = width;
		previewHeight = height;
	}

	/**
	 * Targets only the preview surface, so both the repeating preview and takePhoto's focus
	 * capture feed previewReader, not stillReader.
	 */
	private CaptureRequest createRequest(boolean focus) {
		// template 1: preview
		final CaptureRequest.Builder builder = cameraDevice.
				createCaptureRequest(1);
		builder.addTarget(previewReader.getSurface());
		applyParameters(builder, focus);
		return builder.build();
	}

	private void createSession() {
		if (cameraDevice == null) {
			return;
		}

		// At most five images can be acquired at a time from each reader.
		previewReader = ImageReader.newInstance(previewWidth, previewHeight, 1, 5);
		previewReader.setOnImageAvailableListener(new ImageFrameListener(previewReader) {

			@Override
			public boolean hasImage(final Image image) {
				// Frames arriving before startCapture or after stopCapture are dropped here.
				return super.hasImage(image) && captureStarted;
			}

			@Override
			public void onImageBytes(byte[] data, int width, int height, int format, int imageFormat, int rotation) {
				frame = new FrameData(data, width, height, format, imageFormat, rotation);
				frameReady = true;
			}

			@Override
			public void onImageError(Exception ex) {
				Log.e(TAG, "Error processing tellatec camera frame", ex);
			}

		}, null);

		stillReader = ImageReader.newInstance(previewWidth, previewHeight, ImageFormat.JPEG, 5);
		stillReader.setOnImageAvailableListener(this::onStillImageAvailable, null);

		// Cleared first so updateRepeatingRequest and takePhoto do nothing until onConfigured
		// stores the new session.
		captureSession = null;
		final List<Surface> surfaces = new ArrayList<>();
		surfaces.add(previewReader.getSurface());
		surfaces.add(stillReader.getSurface());
		cameraDevice.createCaptureSession(surfaces, new CaptureSession.Listener() {

			@Override
			public void onConfigured(@NonNull CaptureSession captureSession) {
				TellatecVideoCapturer.this.captureSession = captureSession;
			}

			@Override
			public void onActive(@NonNull CaptureSession captureSession) {
			}

			@Override
			public void onReady(@NonNull CaptureSession captureSession) {
				// The repeating preview starts only once the session is ready; setZoomLevel later
				// calls the same method to resend the request with new parameters.
				updateRepeatingRequest();
			}

			@Override
			public void onClosed(@NonNull CaptureSession captureSession) {
				// Clears the field only if it still holds this session, so a late close of an old
				// session cannot wipe a newer one.
				if (TellatecVideoCapturer.this.captureSession == captureSession) {
					TellatecVideoCapturer.this.captureSession = null;
				}

			}

			@Override
			public void onConfigureFailed(@NonNull CaptureSession captureSession, int error) {
				Log.e(TAG, "Failed to create capture session");
			}

			@Override
			public void onCaptureQueueEmpty(@NonNull CaptureSession captureSession) {
			}

		}, new Handler(Looper.getMainLooper()));
	}

	private void openCamera(int index) {
		String id = cameraIds[index];
		CameraCharacteristics characteristics = headset.getCameraCharacteristics(id);
		// Fills previewWidth and previewHeight before the zoom check below reads previewHeight.
		selectPreviewSize(characteristics.get(
				CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getSizes(), requestedWidth, requestedHeight);
		// find optimal autofocus mode
		autoFocusSupported = continuousFocusSupported = false;
		if (characteristics.containsKey(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)) {
			for (int value : characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)) {
				if (value == 1) {
					autoFocusSupported = true;
				}
				if (value == 268435456) {
					continuousFocusSupported = true;
				}
			}
		}
		// set zoom level range
		zoomLevels = null;
		if (characteristics.containsKey(CameraCharacteristics.SCALER_MAX_ZOOM)) {
			// Below 720 rows, the camera's own maximum is used, truncated to an int for the level
			// count, so 4.5 gives 4. At 720 rows or more, both values are fixed at 2.
			if (previewHeight < 720) {
				maxZoom = characteristics.get(CameraCharacteristics.SCALER_MAX_ZOOM);
				maxZoomLevel = maxZoom != null ? maxZoom.intValue() : 1;
			} else {
				maxZoom = 2f;
				maxZoomLevel = 2;
			}
			zoomSupported = true;
		} else {
			maxZoomLevel = 1;
			zoomSupported = false;
		}
		activity.setMaxZoomLevel(maxZoomLevel);
		activity.updateZoomControls();
		// open it!
		try {
			headset.openCamera(id, new CameraDevice.Listener() {

				@Override
				public void onOpened(@NonNull CameraDevice camera) {
					cameraDevice = camera;
					createSession();
					if (continuousFocusSupported) {
						headset.setLaserPointer(true);
						if (sensor != null && sensorListener != null) {
							sensor.unregisterListener(sensorListener);
						}
						sensor = headset.getDefaultSensor(65537);
						if (sensor != null) {
							// A new listener each time; any previous one is unregistered above, so
							// only one sensor listener stays registered.
							sensorListener = event -> onSensorEvent(event);
							sensor.registerListener(sensorListener, 1, null);
						}
					} else {
						headset.setLaserPointer(false);
						if (sensor != null && sensorListener != null) {
							sensor.unregisterListener(sensorListener);
						}
					}
				}

				private void onSensorEvent(SensorEvent event) {
					// An event whose first value equals 1.0f starts a focus capture through
					// takePhoto.
					if (event.values[0] == 1.0f) {
						takePhoto();
					}
				}

				@Override
				public void onDisconnected(@NonNull CameraDevice camera) {
				}

				@Override
				public void onClosed(@NonNull CameraDevice camera) {
					cameraDevice = null;
					// This is how switchToCamera reaches the new camera: the close finishes
					// asynchronously and the reopen happens here.
					if (repeating) {
						openCamera(cameraIndex);
					}
				}

				@Override
				public void onError(@NonNull CameraDevice camera, int error) {
					Log.e(TAG, "Failed to open camera, error " + error);
					restartPending = true;
				}

			}, new Handler(Looper.getMainLooper()));
		} catch (Exception e) {
			Log.e(TAG, "Failed to open Tellatec camera", e);
			// Rethrown unchecked, so a failed open propagates out of onHeadsetConnected or
			// switchToCamera.
			throw new RuntimeException(e);
		}
	}

	private void onStillImageAvailable(final ImageReader reader) {
		// try-with-resources closes the image, returning its slot to the five-image reader.
		try (Image image = reader.acquireLatestImage()) {
			if (image == null) {
				Log.w(TAG, "No image available in callback");
			} else {
				// A JPEG image holds the whole compressed file in plane 0, which is copied into a
				// new array for the activity.
				ByteBuffer buffer = image.getPlanes()[0].getBuffer();
				byte[] data = new byte[buffer.remaining()];
				buffer.get(data);
				activity.onPhotoTaken(data);
			}
		}
	}

	private void updateRepeatingRequest() {
		if (captureSession != null && cameraDevice != null) {
			captureSession.setRepeatingRequest(createRequest(false), null, null);
		}
	}

	private void applyParameters(CaptureRequest.Builder requestBuilder, boolean focus) {
		// Clamps zoomLevel into the range 1 to maxZoom, using 1.0 as the ceiling when maxZoom is
		// null. For example, zoomLevel 3 with maxZoom 2.0 gives 2.0, and zoomLevel 0 gives 1.0.
		float modifiedZoomLevel = Math.max(1.0f, Math.min(zoomLevel, maxZoom != null ? maxZoom : 1.0f));
		requestBuilder.set(CaptureRequest.SCALER_ZOOM, modifiedZoomLevel);
		String info = "SCALER_ZOOM = " + modifiedZoomLevel;

		if (autoFocusSupported || continuousFocusSupported) {
			// Prefers the mode recorded as continuousFocusSupported when both are available.
			requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, continuousFocusSupported ?
					268435456 :
					1);
			// Only takePhoto asks for the trigger; the repeating and still requests leave it
			// unset.
			if (focus) {
				requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
						1);
			}
		}
	}

	public boolean takePhoto() {
		// Returns false and captures nothing when there is no session or the camera reported
		// neither focus mode.
		if (captureSession != null && (autoFocusSupported || continuousFocusSupported)) {
			final CaptureRequest request = createRequest(true);
			captureSession.capture(request, null, null);
			return true;
		}
		return false;
	}

	@Override
	public void setMirrored(boolean mirrored) {
		this.mirrored = mirrored;
	}

	@Override
	public void setZoomLevel(int zoomLevel) {
		// Ignored until a session exists; a level outside 1 to getMaxZoomLevel() leaves zoomLevel
		// unchanged.
		if (captureSession != null && isZoomSupported()) {
			if (zoomLevel < 1 || zoomLevel > getMaxZoomLevel()) {
				String message = "Invalid zoom level " + zoomLevel;
			} else {
				this.zoomLevel = zoomLevel;
				String message = "Tellatec zoom level " + zoomLevel;
				updateRepeatingRequest();
			}
		}
	}

	public boolean isAutoFocusSupported() {
		return autoFocusSupported;
	}

	private List<Integer> zoomLevels;

	@Override
	public List<Integer> getZoomLevels() {
		if (zoomLevels == null) {
			zoomLevels = new ArrayList<>();
			// One entry per whole zoom step, in hundreds. For example, maxZoomLevel 3 gives max =
			// (300 - 100) / 100 + 1 = 3 and the list 100, 200, 300. The list is cached until
			// openCamera nulls it.
			for (int i = 0, max = (maxZoomLevel * 100 - 100) / 100 + 1; i < max; i++) {
				zoomLevels.add(100 + i * 100);
			}
		}
		return zoomLevels;
	}

	@Override
	public boolean isZoomSupported() {
		return zoomSupported;
	}

	@Override
	public void destroy() {
		// Stopping first clears repeating, so the device close below does not trigger a reopen in
		// onClosed.
		stopCapture();
		if (sensor != null && sensorListener != null) {
			sensor.unregisterListener(sensorListener);
		}
		sensorListener = null;
		if (previewReader != null) {
			previewReader.close();
		}
		previewReader = null;
		if (cameraDevice != null) {
			cameraDevice.close();
		}
		captureSession = null;
		cameraDevice = null;

		if (handler != null) {
			handler.removeCallbacks(frameRunnable);
		}
		handler = null;
		if (handlerThread != null) {
			handlerThread.quit();
		}
		handlerThread = null;
		// Unbinds last, after the camera and the frame thread are released.
		TellatecManager.getInstance().unbind(this);
	}

	@Override
	public boolean isTorchSupported() {
		return true;
	}

	@Override
	public void toggleTorch() {
		if (cameraDevice == null || !isTorchSupported()) {
			return;
		}
		// stopCapture resets this flag to false.
		torchOn = !torchOn;
		if (headset != null) {
			headset.setTorchMode(torchOn);
		}
	}

	public void setPreviewSize(int width, int height) {
		this.requestedWidth = width;
		this.requestedHeight = height;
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
	public BaseVideoCapturer.CaptureSettings getCaptureSettings() {
		final BaseVideoCapturer.CaptureSettings doit = new BaseVideoCapturer.CaptureSettings();
		// Format 10 matches the value passed to provideByteArrayFrame in frameRunnable. Width and
		// height stay -1 until selectPreviewSize has run.
		doit.format = 10;
		doit.fps = fps;
		doit.width = previewWidth;
		doit.height = previewHeight;
		doit.expectedDelay = 500;
		return doit;
	}

	@Override
	public int getMaxZoomLevel() {
		return maxZoomLevel;
	}

	@Override
	public void switchCamera() {
		if (hasCameras()) {
			cameraIndex++;
			// Wraps around: with three cameras the index goes 0, 1, 2, 0.
			if (cameraIndex == cameraIds.length) {
				cameraIndex = 0;
			}
			String message = "Switching to camera " + cameraIndex + "(" + cameraIds[cameraIndex] + ")";
			switchToCamera(cameraIndex);
		}
	}

	public void takeStillPhoto() {
		if (captureSession != null && previewReader != null) {
			// template 2: still capture
			final CaptureRequest.Builder requestBuilder = cameraDevice.
					createCaptureRequest(2);
			requestBuilder.addTarget(stillReader.getSurface());
			applyParameters(requestBuilder, false);
			captureSession.capture(requestBuilder.build(), null, null);
		}
	}

	@Override
	public boolean isTorchOn() {
		return torchOn;
	}

	@Override
	public void init() {
	}

	@Override
	public boolean isCaptureStarted() {
		return captureStarted;
	}

	@Override
	public boolean hasCameras() {
		return cameraIds != null && cameraIds.length > 0;
	}

	public int getRotation() {
		return -1;
	}

	public int getDisplayRotation() {
		return -1;
	}

	@Override
	public void switchToCamera(int cameraIndex) {
		// The local copy keeps the started state, since stopCapture clears both flags.
		boolean captureStarted = this.captureStarted;
		this.cameraIndex = cameraIndex;
		if (cameraDevice != null) {
			stopCapture();
			if (captureStarted) {
				repeating = true;
				// Restoring repeating makes the device's onClosed reopen at the new index, and
				// restoring captureStarted lets the preview listener accept frames from it. If
				// capture was not started, the device is closed and not reopened.
				this.captureStarted = true;
			}
			if (previewReader != null) {
				previewReader.close();
				previewReader = null;
			}
			cameraDevice.close();
		} else {
			// With no open device, the camera is opened directly at the new index.
			openCamera(cameraIndex);
		}
	}

	@Override
	public void onHeadsetConnected(@NonNull Headset headset) {
		this.headset = headset;
		cameraIds = headset.getCameraIdList();
		// Opens the camera at the current cameraIndex, which keeps any earlier switch.
		openCamera(cameraIndex);
	}

	@Override
	public void onHeadsetDisconnected(@NonNull Headset headset) {
	}

	@Override
	public void onTellatecServiceError(int error) {
		Log.e(TAG, "Could not bind to Tellatec Service, error " + error);
	}

	@Override
	public void onTellatecServiceInitialized(@NonNull TellatecBinding binding) {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void setFps(int frameRate) {
		this.fps = frameRate;
	}

	@Override
	public boolean isRestartPending() {
		return restartPending;
	}

	private Runnable frameRunnable = new Runnable() {
		@Override
		public void run() {
			if (captureStarted) {
				// Render a new frame
				if (frameReady && frame != null) {
					// Frames are not delivered while mirrored is set, and frameReady stays true.
					if (!mirrored) {
						// Notifies the activity on its UI thread only when the size differs from
						// the last delivered frame; the first frame always does, because both
						// fields start at -1.
						if (frameWidth != frame.getWidth() || frameHeight != frame.getHeight()) {
							activity.runOnUiThread(() -> activity.onFrameSizeChanged(frame.getWidth(), frame.getHeight()));
						}

						frameWidth = frame.getWidth();

						frameHeight = frame.getHeight();

						provideByteArrayFrame(frame.getData(), 10, frameWidth, frameHeight, 0, false);
						frameReady = false;
					}
				}
				if (captureStarted) {
					// Reschedules every 1000 / fps ms, for example 33 ms at 30 fps; fps must be
					// nonzero for this division.
					handler.postDelayed(frameRunnable, 1000 / fps);
				}
			}
		}
	};

	@Override
	public int startCapture() {
		// Returns -1 without rebinding if capture is already running.
		if (captureStarted) {
			return -1;
		}
		TellatecManager.getInstance().bind(this, activity, new Handler(Looper.getMainLooper()));

		repeating = true;
		captureStarted = true;
		// The handler thread survives stopCapture and is reused; only destroy quits it.
		if (handlerThread == null) {
			handlerThread = new HandlerThread("TellatecFrameHandlerThead");
			handlerThread.start();
			handler = new Handler(handlerThread.getLooper());
		}

		handler.postDelayed(frameRunnable, 1000 / fps);

		return 0;
	}

	@Override
	public int stopCapture() {
		try {
			// Only the first call after a start stops the repeating request and clears torchOn. A
			// failure there returns -1 and leaves captureStarted set.
			if (repeating) {
				repeating = false;
				if (captureSession != null) {
					captureSession.stopRepeating();
				}
				torchOn = false;
			}
		} catch (RuntimeException e) {
			Log.e(TAG, "Failed to stop camera", e);
			return -1;
		}
		captureStarted = false;
		return 0;
	}

}
