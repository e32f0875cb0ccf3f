/*
 * onExecute runs under the instance lock and answers each action with a Bag: null where nothing is
 * returned, or a Bag of a code and a message where it refuses. One camera opener and one session
 * at a time are kept, each identified by a fresh Binder token. Repeating and one-shot frames are
 * painted later on the main looper, under the same lock.
 */
package com.tellatec.smartglass.service;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.ImageReader;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellatec.smartglass.core.Sensor;
import com.tellatec.smartglass.core.camera.CameraCharacteristics;
import com.tellatec.smartglass.core.internal.protocol.Bag;
import com.tellatec.smartglass.core.internal.protocol.ClientEvent;
import com.tellatec.smartglass.core.internal.protocol.Endpoint;
import com.tellatec.smartglass.core.internal.protocol.RemoteEndpoint;
import com.tellatec.smartglass.core.internal.protocol.ServiceAction;
import com.tellatec.smartglass.core.internal.protocol.UnknownDescriptorException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the glasses' service app (component com.tellatec.smartglass.service/.TellatecService)
 * and the glasses it drives: the binder the SDK's Connection binds to. It answers the
 * ServiceAction protocol for one headset (one camera, a head-motion sensor, a touchpad, a display,
 * voice phrases, torch and laser) and one pocket unit with a battery, and pushes the ClientEvents
 * back. The camera paints plain coloured frames into the session's surfaces; the display is an
 * ImageReader surface. touch(), say(), sense() and setBatteryLevel() act as the wearer and the
 * hardware. Tests and the start command hand it to Robolectric as the binder of PACKAGE/CLASS.
 */
public class TellatecService extends Endpoint<ServiceAction> {
	public static final String PACKAGE = "com.tellatec.smartglass.service";
	public static final String CLASS = "com.tellatec.smartglass.service.TellatecService";
	public static final String HEADSET_ID = "headset-0";
	public static final String POCKET_ID = "pocket-0";
	public static final String CAMERA_ID = "0";
	public static final int SENSOR_ID = 1;
	public static final int DISPLAY_WIDTH = 640, DISPLAY_HEIGHT = 360, DISPLAY_DENSITY = 160;
	private static final Point[] SIZES = {new Point(640, 480), new Point(1280, 720)};
	private static final long FRAME_NS = 33_333_333L;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<RemoteEndpoint<ClientEvent>> mClients = new ArrayList<>();
	private final Map<IBinder, List<String>> mVoice = new HashMap<>();
	private final Map<IBinder, ImageReader> mDisplays = new HashMap<>();
	private float mBatteryLevel = 80f;
	private int mTouchpadFlags = -1;
	private int mSensorRate;
	private boolean mTorch, mLaser;
	@Nullable
	private IBinder mCameraToken, mSessionToken;
	private List<Surface> mOutputs = new ArrayList<>();
	private List<Bag> mRepeating = new ArrayList<>();
	private int mRepeatingSequence = -1;
	private boolean mRepeatingCallback;
	private int mNextSequence;
	private long mFrameNumber;

	public TellatecService() {
		super(ServiceAction.class);
	}

	@Override
	@Nullable
	public synchronized Bag onExecute(@NonNull ServiceAction action, @NonNull Bag args) {
		switch (action) {
		case REGISTER:
			return register(args);
		case UNREGISTER:
			// Walks backwards, so removing an entry does not skip the next one with the same
			// binder.
			IBinder client = args.get(Bag.Key.CLIENT);
			for (int i = mClients.size() - 1; i >= 0; i--)
				if (mClients.get(i).getBinder() == client)
					mClients.remove(i);
			return null;
		case CAMERA_OPEN:
			if (!CAMERA_ID.equals(args.get(Bag.Key.CAMERA_ID)))
				return new Bag(5, "Unknown camera");
			// A second open is refused until CAMERA_CLOSE clears the token.
			if (mCameraToken != null)
				return new Bag(1, "Camera in use");
			mCameraToken = new Binder();
			push(ClientEvent.CAMERA_OPENED, cameraEvent());
			return new Bag().put(Bag.Key.CAMERA_TOKEN, mCameraToken);
		case CAMERA_CREATE_REQUEST:
			return new Bag().put(Bag.Key.CAMERA_REQUEST_BUNDLE, new Bundle());
		case CAMERA_CREATE_SESSION:
			if (!isCamera(args))
				return new Bag(3, "Camera closed");
			// A new session replaces the old one, which is closed first, with its repeating
			// capture reported as aborted.
			closeSession();
			mOutputs = args.getAll(Bag.Key.CAMERA_OUTPUT);
			mSessionToken = new Binder();
			push(ClientEvent.CAMERA_SESSION_CREATED, sessionEvent());
			push(ClientEvent.CAMERA_SESSION_READY, sessionEvent());
			return new Bag().put(Bag.Key.CAMERA_SESSION_TOKEN, mSessionToken);
		case CAMERA_CAPTURE:
		case CAMERA_SET_REPEATING_CAPTURE:
			if (!isSession(args))
				return new Bag(3, "Capture session closed");
			return capture(args, action == ServiceAction.CAMERA_SET_REPEATING_CAPTURE);
		case CAMERA_ABORT_CAPTURES:
			if (isSession(args))
				stopRepeating(true);
			return null;
		case CAMERA_CLOSE_SESSION:
			if (isSession(args))
				closeSession();
			return null;
		case CAMERA_CLOSE:
			if (isCamera(args)) {
				closeSession();
				push(ClientEvent.CAMERA_CLOSED, cameraEvent());
				mCameraToken = null;
			}
			return null;
		case DISPLAY_OPEN:
			IBinder display = new Binder();
			ImageReader reader = ImageReader.newInstance(DISPLAY_WIDTH, DISPLAY_HEIGHT, PixelFormat.RGBA_8888, 2);
			mDisplays.put(display, reader);
			push(ClientEvent.DISPLAY_OPENED, headsetEvent().put(Bag.Key.DISPLAY_TOKEN, display)
					.put(Bag.Key.DISPLAY_SURFACE, reader.getSurface()).put(Bag.Key.DISPLAY_WIDTH, DISPLAY_WIDTH)
					.put(Bag.Key.DISPLAY_HEIGHT, DISPLAY_HEIGHT).put(Bag.Key.DISPLAY_DENSITY, DISPLAY_DENSITY));
			return new Bag().put(Bag.Key.DISPLAY_TOKEN, display);
		case DISPLAY_CLOSE:
			IBinder token = args.get(Bag.Key.DISPLAY_TOKEN);
			if (mDisplays.remove(token) != null)
				push(ClientEvent.DISPLAY_CLOSED, headsetEvent().put(Bag.Key.DISPLAY_TOKEN, token)
						.put(Bag.Key.DISPLAY_CLOSE_REASON, 0));
			return null;
		case TOUCH_REGISTER:
			// The flags are only stored; any value of 0 or more lets touch() push gestures.
			mTouchpadFlags = args.get(Bag.Key.TOUCHPAD_FLAGS, 0);
			return null;
		case TOUCH_UNREGISTER:
			mTouchpadFlags = -1;
			return null;
		case VOICE_REGISTER:
			IBinder voice = args.get(Bag.Key.VOICE_TOKEN);
			if (voice == null)
				voice = new Binder();
			mVoice.put(voice, args.<String>getAll(Bag.Key.VOICE_TEXT));
			return new Bag().put(Bag.Key.VOICE_TOKEN, voice);
		case VOICE_UNREGISTER:
			mVoice.remove(args.get(Bag.Key.VOICE_TOKEN));
			return null;
		case SENSOR_SETUP:
			if (args.get(Bag.Key.SENSOR_ID, -1) == SENSOR_ID)
				mSensorRate = args.get(Bag.Key.SENSOR_RATE, 0);
			return null;
		case TORCH_SET:
			mTorch = args.get(Bag.Key.TORCH_MODE, 0) != 0;
			return null;
		case LASER_SET:
			mLaser = args.get(Bag.Key.LASER_MODE, 0) != 0;
			return null;
		default: // INTERACTION_*, VOICE_CONFIGURE: the glasses' own UI rules, nothing to answer
			return null;
		}
	}

	private Bag register(Bag args) {
		IBinder client = args.get(Bag.Key.CLIENT);
		if (client == null || args.get(Bag.Key.VERSION) == null)
			return new Bag(5, "Client or version missing");
		RemoteEndpoint<ClientEvent> endpoint;
		try {
			endpoint = new RemoteEndpoint<>(client, ClientEvent.class);
		} catch (UnknownDescriptorException e) {
			return new Bag(4, "Unknown client protocol");
		}
		mClients.add(endpoint);
		// Only the new client hears of the devices, the pocket unit first: the headset hangs from it.
		endpoint.send(ClientEvent.REGISTERED, new Bag().put(Bag.Key.GLOBAL_STATE, 0));
		endpoint.send(ClientEvent.POCKET_CONNECTED, new Bag().put(Bag.Key.POCKET_ID, POCKET_ID)
				.put(Bag.Key.POCKET_SERIAL, "PU-0001").put(Bag.Key.BATTERY_LEVEL, mBatteryLevel));
		Bundle characteristics = new Bundle();
		characteristics.putIntArray(CameraCharacteristics.TYPES.getName(), new int[]{CameraCharacteristics.TYPE_WIDE_ANGLE});
		characteristics.putFloat(CameraCharacteristics.SCALER_MAX_ZOOM.getName(), 4f);
		characteristics.putIntArray(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES.getName(), new int[]{0, 1});
		Bag camera = new Bag().put(Bag.Key.CAMERA_ID, CAMERA_ID).put(Bag.Key.CAMERA_CHARACTERISTICS, characteristics)
				.put(Bag.Key.CAMERA_DEFAULT_FORMAT, PixelFormat.RGBA_8888);
		for (int format : new int[]{PixelFormat.RGBA_8888, ImageFormat.JPEG})
			for (Point size : SIZES)
				camera.append(Bag.Key.CAMERA_STREAM_INFO, new Bag().put(Bag.Key.CAMERA_STREAM_FORMAT, format)
						.put(Bag.Key.CAMERA_STREAM_SIZE, size).put(Bag.Key.CAMERA_STREAM_MAX_RATE, FRAME_NS));
		endpoint.send(ClientEvent.HEADSET_CONNECTED, headsetEvent().put(Bag.Key.HEADSET_SERIAL, "HS-0001")
				.put(Bag.Key.INTERACTION_MODE, 1).append(Bag.Key.CAMERA_INFO, camera)
				.append(Bag.Key.SENSOR_INFO, new Bag().put(Bag.Key.SENSOR_ID, SENSOR_ID)
						.put(Bag.Key.SENSOR_TYPE, Sensor.TYPE_HEAD_MOTION_DETECT)));
		return null;
	}

	private Bag capture(Bag args, boolean repeating) {
		List<Bag> requests = args.getAll(Bag.Key.CAMERA_REQUEST);
		// A new repeating request stops the old one, reported completed rather than aborted; an
		// empty list then just clears it, while an empty one-shot capture is refused.
		if (repeating)
			stopRepeating(false);
		if (requests.isEmpty())
			return repeating ? null : new Bag(6, "No capture request");
		int sequence = mNextSequence++;
		boolean callback = args.get(Bag.Key.CAMERA_NEED_CALLBACK, false);
		if (repeating) {
			mRepeating = requests;
			mRepeatingSequence = sequence;
			mRepeatingCallback = callback;
			push(ClientEvent.CAMERA_SESSION_ACTIVE, sessionEvent());
			// 33_333_333 ns / 1_000_000 gives 33 ms, about 30 frames a second.
			mHandler.postDelayed(mRepeat, FRAME_NS / 1_000_000);
		} else {
			// A one-shot capture is dropped if its session has been replaced or closed before the
			// looper runs it.
			IBinder session = mSessionToken;
			mHandler.post(() -> {
				synchronized (this) {
					if (session != mSessionToken)
						return;
					for (int i = 0; i < requests.size(); i++)
						frame(requests.get(i), i, sequence, callback);
					if (callback)
						push(ClientEvent.CAMERA_CAPTURE_SEQUENCE_COMPLETED, sessionEvent()
								.put(Bag.Key.CAMERA_SEQUENCE_ID, sequence).put(Bag.Key.CAMERA_FRAME_NUMBER, mFrameNumber - 1));
				}
			});
		}
		return new Bag().put(Bag.Key.CAMERA_SEQUENCE_ID, sequence);
	}

	private final Runnable mRepeat = new Runnable() {
		@Override
		public void run() {
			synchronized (TellatecService.this) {
				if (mRepeating.isEmpty())
					return;
				for (int i = 0; i < mRepeating.size(); i++)
					frame(mRepeating.get(i), i, mRepeatingSequence, mRepeatingCallback);
				mHandler.postDelayed(this, FRAME_NS / 1_000_000);
			}
		}
	};

	/** One frame of one request: a colour that changes with the frame number, into each target. */
	private void frame(Bag request, int requestId, int sequence, boolean callback) {
		long frame = mFrameNumber++;
		long timestamp = System.nanoTime();
		if (callback)
			push(ClientEvent.CAMERA_CAPTURE_STARTED, sessionEvent().put(Bag.Key.CAMERA_SEQUENCE_ID, sequence)
					.put(Bag.Key.CAMERA_REQUEST_ID, requestId).put(Bag.Key.CAMERA_FRAME_NUMBER, frame)
					.put(Bag.Key.CAMERA_TIMESTAMP, timestamp));
		for (Integer output : request.<Integer>getAll(Bag.Key.CAMERA_OUTPUT_ID)) {
			Surface surface = mOutputs.get(output);
			Canvas canvas = surface.lockCanvas(null);
			// The hue steps 10 degrees a frame and repeats every 36 frames: frame 37 gives 370 %
			// 360 = 10, like frame 1.
			canvas.drawColor(Color.HSVToColor(new float[]{frame * 10 % 360, 1f, 1f}));
			surface.unlockCanvasAndPost(canvas);
		}
		if (callback)
			push(ClientEvent.CAMERA_CAPTURE_RESULT, sessionEvent().put(Bag.Key.CAMERA_SEQUENCE_ID, sequence)
					.put(Bag.Key.CAMERA_REQUEST_ID, requestId).put(Bag.Key.CAMERA_FRAME_NUMBER, frame)
					.put(Bag.Key.CAMERA_TIMESTAMP, timestamp).put(Bag.Key.CAMERA_RESULT_STATUS, -1)
					.put(Bag.Key.CAMERA_RESULT_BUNDLE, request.get(Bag.Key.CAMERA_REQUEST_BUNDLE)));
	}

	private void stopRepeating(boolean aborted) {
		mHandler.removeCallbacks(mRepeat);
		if (!mRepeating.isEmpty() && mRepeatingCallback)
			push(aborted ? ClientEvent.CAMERA_CAPTURE_SEQUENCE_ABORTED : ClientEvent.CAMERA_CAPTURE_SEQUENCE_COMPLETED,
					sessionEvent().put(Bag.Key.CAMERA_SEQUENCE_ID, mRepeatingSequence)
							.put(Bag.Key.CAMERA_FRAME_NUMBER, mFrameNumber - 1));
		mRepeating = new ArrayList<>();
	}

	private void closeSession() {
		if (mSessionToken == null)
			return;
		stopRepeating(true);
		push(ClientEvent.CAMERA_SESSION_CLOSED, sessionEvent());
		mSessionToken = null;
		mOutputs = new ArrayList<>();
	}

	private boolean isCamera(Bag args) {
		return mCameraToken != null && mCameraToken == args.get(Bag.Key.CAMERA_TOKEN);
	}

	private boolean isSession(Bag args) {
		return isCamera(args) && mSessionToken != null && mSessionToken == args.get(Bag.Key.CAMERA_SESSION_TOKEN);
	}

	private Bag headsetEvent() {
		return new Bag().put(Bag.Key.HEADSET_ID, HEADSET_ID);
	}

	private Bag cameraEvent() {
		return headsetEvent().put(Bag.Key.CAMERA_ID, CAMERA_ID).put(Bag.Key.CAMERA_TOKEN, mCameraToken);
	}

	private Bag sessionEvent() {
		return cameraEvent().put(Bag.Key.CAMERA_SESSION_TOKEN, mSessionToken);
	}

	private void push(ClientEvent event, Bag data) {
		// Sends over a copy, so changes to mClients during a send do not disturb the loop.
		for (RemoteEndpoint<ClientEvent> client : new ArrayList<>(mClients))
			client.send(event, data);
	}

	/** The wearer makes a gesture on the touchpad; false when no app listens to it. */
	public synchronized boolean touch(int gesture) {
		if (mTouchpadFlags < 0)
			return false;
		push(ClientEvent.TOUCH, headsetEvent().put(Bag.Key.TOUCH_GESTURE, gesture));
		return true;
	}

	/** The wearer says a phrase; false when no registered command matches it. */
	public synchronized boolean say(@NonNull String phrase) {
		for (Map.Entry<IBinder, List<String>> entry : mVoice.entrySet()) {
			List<String> phrases = entry.getValue();
			for (int i = 0; i < phrases.size(); i++) {
				// The match ignores case and the phrase's outer spaces; the first match found, in
				// HashMap order, wins.
				if (phrases.get(i).equalsIgnoreCase(phrase.trim())) {
					push(ClientEvent.VOICE, headsetEvent().put(Bag.Key.VOICE_TOKEN, entry.getKey())
							.put(Bag.Key.VOICE_INDEX, i));
					return true;
				}
			}
		}
		return false;
	}

	/** The head-motion sensor reports values; false while no app has set it up. */
	public synchronized boolean sense(float... values) {
		// Only a positive rate from SENSOR_SETUP counts; the rate paces nothing, as each call
		// pushes at once.
		if (mSensorRate <= 0)
			return false;
		Bag data = headsetEvent().put(Bag.Key.SENSOR_ID, SENSOR_ID);
		for (float value : values)
			data.append(Bag.Key.SENSOR_VALUE, value);
		push(ClientEvent.SENSOR_DATA, data);
		return true;
	}

	public synchronized void setBatteryLevel(float level) {
		mBatteryLevel = level;
		push(ClientEvent.BATTERY_CHANGED, new Bag().put(Bag.Key.POCKET_ID, POCKET_ID).put(Bag.Key.BATTERY_LEVEL, level));
	}

	/** Frames the camera has painted so far. */
	public synchronized long framesPainted() {
		return mFrameNumber;
	}

	public synchronized boolean isTorchOn() {
		return mTorch;
	}

	public synchronized boolean isLaserOn() {
		return mLaser;
	}
}
