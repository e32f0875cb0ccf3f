/*
 * Client-side model of one connected headset: it forwards requests to a service over a Connection
 * and routes service events back to cameras, sensors, display and voice sessions and registered
 * listeners. Every outgoing request goes through execute, which tags the data with the headset id
 * and returns a locally built error once disconnect has cleared the connection. handleEvent is the
 * single entry point for service events and dispatches by event kind or by the id or token key the
 * data carries. Each listener map is guarded by its own monitor and display state by mDisplayLock.
 * Callbacks run on the Handler given at registration, or on a new Handler bound to the registering
 * thread's Looper.
 */
package com.tellatec.smartglass.core.internal;

import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.CheckResult;
import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.tellatec.smartglass.core.DisplayListener;
import com.tellatec.smartglass.core.Headset;
import com.tellatec.smartglass.core.Sensor;
import com.tellatec.smartglass.core.SensorEventListener;
import com.tellatec.smartglass.core.TouchEvent;
import com.tellatec.smartglass.core.VoiceEvent;
import com.tellatec.smartglass.core.camera.CameraCharacteristics;
import com.tellatec.smartglass.core.camera.CameraDevice;
import com.tellatec.smartglass.core.internal.protocol.Bag;
import com.tellatec.smartglass.core.internal.protocol.ClientEvent;
import com.tellatec.smartglass.core.internal.protocol.ServiceAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class HeadsetImpl extends Headset {
	/**
	 * Pairs a touch callback with the Handler that delivers to it and the touchpad flags it asked
	 * for; the flags are kept so the union can be rebuilt when another callback unregisters.
	 */
	public static class TouchCallback {
		@NonNull
		public final TouchEvent.Callback callback;
		@NonNull
		public final Handler handler;
		public final int flags;

		public TouchCallback(@NonNull TouchEvent.Callback tc, @NonNull Handler h,
		                     int f) {
			callback = tc;
			handler = h;
			flags = f;
		}
	}

	/**
	 * Guards both mDisplaySessions and mCurrentDisplaySession, so the token map and the current
	 * session change together.
	 */
	@NonNull
	private final Object mDisplayLock = new Object();
	@NonNull
	private final String mId;

	@NonNull
	private final String mSerial;
	@NonNull
	private final List<String> mCameraIds;
	@NonNull
	private final Map<String, CameraImpl> mCameras;
	@NonNull
	private final SparseArray<SensorImpl> mSensors;

	/**
	 * Starts from the headset info (0 if absent), is overwritten by interaction-mode events, and
	 * is read by getInteractionMode without a lock.
	 */
	private int mInteractionMode;
	@GuardedBy("mInteractionModeCallbacks")
	@NonNull
	private final Map<InteractionModeListener, Handler> mInteractionModeCallbacks;
	@GuardedBy("mTouchCallbacks")
	@NonNull
	private final Map<TouchEvent.Callback, TouchCallback> mTouchCallbacks;
	/**
	 * Union of the flags last sent with TOUCH_REGISTER; read and written only under the
	 * mTouchCallbacks monitor.
	 */
	private int mTouchpadFlags;
	@GuardedBy("mDisplayLock")
	@NonNull
	private final Map<IBinder, DisplaySession> mDisplaySessions;
	@GuardedBy("mVoiceSessions")
	@NonNull
	private final Map<IBinder, VoiceSession> mVoiceSessions;

	/**
	 * Volatile so that a disconnect on one thread is seen by execute and requestDisplay on other
	 * threads; null after disconnect.
	 */
	@Nullable
	private volatile Connection mConnection;

	/**
	 * The only session closeDisplay targets; earlier sessions stay in mDisplaySessions until
	 * handleEvent or disconnect removes them.
	 */
	@GuardedBy("mDisplayLock")
	@Nullable
	private DisplaySession mCurrentDisplaySession;

	/**
	 * Cameras and sensors come from the repeated CAMERA_INFO and SENSOR_INFO entries; mCameraIds
	 * keeps entry order for getCameraIdList while mCameras gives lookup by id, and a repeated id
	 * leaves the later entry in the map.
	 */
	public HeadsetImpl(@NonNull Connection connection, @Nullable String id, @NonNull Bag headsetInfo) {
		// The id is required despite its nullable annotation; null throws NullPointerException
		// before any field is set.
		Objects.requireNonNull(id, "No headset id given");
		mConnection = connection;
		mId = id;

		mSerial = headsetInfo.get(Bag.Key.HEADSET_SERIAL, "N/A");

		List<Bag> camInfos = headsetInfo.getAll(Bag.Key.CAMERA_INFO);
		mCameraIds = new ArrayList<>(camInfos.size());
		mCameras = new HashMap<>(camInfos.size());
		for (Bag info : camInfos) {
			CameraImpl camera = new CameraImpl(this, info);
			mCameraIds.add(camera.getId());
			mCameras.put(camera.getId(), camera);
		}

		List<Bag> sensorInfos = headsetInfo.getAll(Bag.Key.SENSOR_INFO);
		mSensors = new SparseArray<>(sensorInfos.size());
		for (Bag info : sensorInfos) {
			SensorImpl sensor = new SensorImpl(this, info);
			mSensors.put(sensor.getId(), sensor);
		}

		mInteractionMode = headsetInfo.get(Bag.Key.INTERACTION_MODE, 0);
		mInteractionModeCallbacks = new HashMap<>();
		mTouchCallbacks = new HashMap<>();
		mDisplaySessions = new HashMap<>();
		mVoiceSessions = new HashMap<>();
	}

	public void disconnect() {
		// Cleared first, so any execute call from here on gets the local "Disconnected" reply.
		mConnection = null;
		for (CameraImpl camera : mCameras.values())
			camera.disconnect();

		// Each display session is released with code 1, the same code requestDisplay reports when
		// there is no connection, and all display state is dropped.
		synchronized (mDisplayLock) {
			for (DisplaySession display : mDisplaySessions.values())
				display.release(1);
			mDisplaySessions.clear();
			mCurrentDisplaySession = null;
		}
	}

	@NonNull
	public Bag execute(@NonNull ServiceAction action, @NonNull Bag data) {
		Connection connection = mConnection;
		if (connection == null)
			return new Bag(2, "Disconnected");
		data.put(Bag.Key.HEADSET_ID, mId);
		return connection.execute(action, data);
	}

	@CheckResult
	@NonNull
	public String getId() {
		return mId;
	}

	/**
	 * Display, touch and interaction-mode events are handled by kind; any other event goes to the
	 * first of SENSOR_ID, CAMERA_ID or VOICE_TOKEN found in the data, checked in that order, and
	 * is dropped if that id or token is unknown.
	 */
	public void handleEvent(@NonNull ClientEvent event, @NonNull Bag data) {
		switch (event) {
			case DISPLAY_OPENED:
			case DISPLAY_CLOSED: {
				IBinder token = data.get(Bag.Key.DISPLAY_TOKEN);
				synchronized (mDisplayLock) {
					DisplaySession session = mDisplaySessions.get(token);
					// A true result means the session is finished: it is removed and, if current,
					// cleared, so a later closeDisplay sends no close for it.
					if (session != null && session.handleEvent(event, data)) {
						mDisplaySessions.remove(token);
						if (session == mCurrentDisplaySession)
							mCurrentDisplaySession = null;
					}
				}
				break;
			}
			case TOUCH: {
				// One event object is shared by all callbacks, each receiving it on its own
				// Handler; only the posting happens under the lock, the callbacks run later.
				TouchEvent e = new TouchEventImpl(data);
				synchronized (mTouchCallbacks) {
					for (TouchCallback cb : mTouchCallbacks.values()) {
						cb.handler.post(new Runnable() {
							@Override
							public void run() {
								cb.callback.onTouchEvent(e);
							}
						});
					}
				}
				break;
			}
			case INTERACTION_MODE_CHANGED: {
				Integer mode = data.get(Bag.Key.INTERACTION_MODE);
				// A missing mode throws before the stored mode changes or any listener is
				// notified.
				Objects.requireNonNull(mode, "Missing INTERACTION_MODE");
				mInteractionMode = mode;
				synchronized (mInteractionModeCallbacks) {
					for (Map.Entry<InteractionModeListener, Handler> entry : mInteractionModeCallbacks
							.entrySet()) {
						final InteractionModeListener l = entry.getKey();
						entry.getValue().post(new Runnable() {
							@Override
							public void run() {
								l.onHeadsetInteractionModeChanged(HeadsetImpl.this, mode);
							}
						});
					}
				}
				break;
			}
			default: {
				if (data.contains(Bag.Key.SENSOR_ID)) {
					int id = data.get(Bag.Key.SENSOR_ID, -1);
					SensorImpl sensor = mSensors.get(id);
					if (sensor != null) {
						sensor.handleEvent(event, data);
					}
				} else if (data.contains(Bag.Key.CAMERA_ID)) {
					String id = data.get(Bag.Key.CAMERA_ID, "");
					CameraImpl camera = mCameras.get(id);
					if (camera != null) {
						camera.handleEvent(event, data);
					}
				} else if (data.contains(Bag.Key.VOICE_TOKEN)) {
					IBinder token = data.get(Bag.Key.VOICE_TOKEN);
					VoiceSession session;
					// Only the lookup is locked; the session's handleEvent runs outside the lock.
					synchronized (mVoiceSessions) {
						session = mVoiceSessions.get(token);
					}
					if (session != null) {
						session.handleEvent(event, data);
					}
				}
				break;
			}
		}
	}

	@Override
	public void registerInteractionModeListener(@NonNull InteractionModeListener listener,
	                                            @Nullable Handler handler) {
		if (handler == null)
			handler = new Handler();
		synchronized (mInteractionModeCallbacks) {
			mInteractionModeCallbacks.put(listener, handler);
		}
	}

	@Override
	public void unregisterInteractionModeListener(@NonNull InteractionModeListener listener) {
		synchronized (mInteractionModeCallbacks) {
			mInteractionModeCallbacks.remove(listener);
		}
	}

	@Override
	public boolean registerVoiceCommands(@NonNull String[] commands, @NonNull VoiceEvent.Callback cb,
	                                     @Nullable Handler handler) {
		Objects.requireNonNull(commands, "'commands' must not be 'null'");
		Objects.requireNonNull(cb, "'callback' must not be 'null'");
		if (commands.length == 0)
			throw new IllegalArgumentException("'commands' must not be empty");
		if (handler == null)
			handler = new Handler();
		Bag data = new Bag();
		// Reuse the token of an existing session with the same callback
		synchronized (mVoiceSessions) {
			for (Map.Entry<IBinder, VoiceSession> entry : mVoiceSessions.entrySet()) {
				if (entry.getValue().getCallback() == cb) {
					data.put(Bag.Key.VOICE_TOKEN, entry.getKey());
					break;
				}
			}
		}
		for (String command : commands) {
			// Each command is appended under VOICE_TEXT, so the bag carries a list and a repeated
			// command is sent twice.
			data.append(Bag.Key.VOICE_TEXT, command);
		}
		Bag reply = execute(ServiceAction.VOICE_REGISTER, data);
		if (reply.getError() == 7) {
			throw new OutOfMemoryError(reply.getErrorMessage());
		}
		if (reply.isError())
			return false;
		IBinder token = reply.get(Bag.Key.VOICE_TOKEN);
		if (token == null)
			return false;
		synchronized (mVoiceSessions) {
			// If the service returns the token that was sent, this entry replaces the earlier
			// session under that key.
			mVoiceSessions.put(token, new VoiceSession(token, cb, handler));
		}
		return true;
	}

	@Override
	public void unregisterVoiceCommands(@NonNull VoiceEvent.Callback cb) {
		VoiceSession session;
		synchronized (mVoiceSessions) {
			Iterator<Map.Entry<IBinder, VoiceSession>> iter = mVoiceSessions.entrySet().iterator();
			session = null;
			while (iter.hasNext()) {
				Map.Entry<IBinder, VoiceSession> entry = iter.next();
				if (entry.getValue().getCallback() == cb) {
					session = entry.getValue();
					iter.remove();
					break;
				}
			}
		}
		if (session != null) {
			Bag data = new Bag();
			data.put(Bag.Key.VOICE_TOKEN, session.getToken());
			execute(ServiceAction.VOICE_UNREGISTER, data);
		}
	}

	@Override
	public void configureVoiceCommands(int configuration) {
		Bag data = new Bag();
		data.put(Bag.Key.VOICE_FLAGS, configuration);
		execute(ServiceAction.VOICE_CONFIGURE, data);
	}

	@Override
	@NonNull
	public String getSerialNumber() {
		return mSerial;
	}

	@Override
	public void unregisterSensorListener(@NonNull SensorEventListener listener) {
		for (int i = 0; i < mSensors.size(); i++) {
			SensorImpl sensor = mSensors.valueAt(i);
			sensor.unregisterListener(listener);
		}
	}

	@Override
	@NonNull
	public List<Sensor> getSensorList(int typeMask) {
		List<Sensor> list = new ArrayList<>();
		for (int i = 0; i < mSensors.size(); i++) {
			Sensor sensor = mSensors.valueAt(i);
			if (typeMask == -1 || typeMask == sensor.getType()) {
				list.add(sensor);
			}
		}
		return list;
	}

	@Override
	@Nullable
	public String findCamera(int type) {
		for (CameraImpl camera : mCameras.values()) {
			int[] types = camera.getCharacteristics().get(CameraCharacteristics.TYPES);
			if (types != null) {
				for (int camType : types) {
					if (camType == type)
						return camera.getId();
				}
			}
		}
		return null;
	}

	@NonNull
	@Override
	public String[] getCameraIdList() {
		// A new array each call, in headset-info order.
		return mCameraIds.toArray(new String[0]);
	}

	@Override
	@NonNull
	public CameraCharacteristics getCameraCharacteristics(@NonNull String cameraId) {
		CameraImpl camera = mCameras.get(cameraId);
		if (camera == null)
			throw new IllegalArgumentException("Unknown camera: " + cameraId);
		return camera.getCharacteristics();
	}

	@Override
	public void openCamera(@NonNull String cameraId, @NonNull CameraDevice.Listener callback,
	                       @Nullable Handler handler) {
		// Checked at runtime because the non-null annotations are not enforced.
		if (cameraId == null || callback == null)
			throw new NullPointerException();
		CameraImpl camera = mCameras.get(cameraId);
		if (camera == null)
			throw new IllegalArgumentException("Unknown camera: " + cameraId);
		if (handler == null)
			handler = new Handler();
		camera.open(callback, handler);
	}

	/**
	 * Every path except a successful open posts one onDisplayClosed call to the handler, so
	 * failure reaches the listener asynchronously instead of as an exception. Code 4 covers a
	 * too-old API level, a reply without a token and other service errors; code 1 covers no
	 * connection and service error 2, the error execute returns when disconnected.
	 */
	private void requestDisplay(@NonNull final DisplayListener listener, @Nullable Handler handler,
	                            @NonNull final DisplaySession.Mode mode) {
		Objects.requireNonNull(listener, "listener must not be null");
		if (handler == null)
			handler = new Handler();
		Runnable runnable;
		if (mode == DisplaySession.Mode.VIRTUAL_DISPLAY && Build.VERSION.SDK_INT < 19) {
			Log.e("TellatecApi", "Creating virtual displays requires API level 19");
			runnable = new Runnable() {
				@Override
				public void run() {
					listener.onDisplayClosed(4);
				}
			};
		} else {
			Connection connection = mConnection;
			if (connection != null) {
				// Holding the lock across closeDisplay and DISPLAY_OPEN keeps concurrent requests
				// apart: the previous current session gets DISPLAY_CLOSE before the new open, so
				// only one session is current.
				synchronized (mDisplayLock) {
					closeDisplay();
					Bag data = new Bag();
					// The request bag carries only the headset id that execute adds; it is then
					// replaced by the reply.
					data = execute(ServiceAction.DISPLAY_OPEN, data);
					int error = data.getError();
					if (error == 0) {
						IBinder token = data.get(Bag.Key.DISPLAY_TOKEN);
						if (token != null) {
							// Registered under its token so the display events in handleEvent can
							// find it; returning here skips the failure post at the end.
							mCurrentDisplaySession = new DisplaySession(connection.getContext(),
									listener, handler, mode, token);
							mDisplaySessions.put(token, mCurrentDisplaySession);
							return;
						} else {
							Log.e("TellatecApi", "Missing display token in DISPLAY_OPEN result");
							runnable = new Runnable() {
								@Override
								public void run() {
									listener.onDisplayClosed(4);
								}
							};
						}
					} else {
						if (error == 2) {
							runnable = new Runnable() {
								@Override
								public void run() {
									listener.onDisplayClosed(1);
								}
							};
						} else {
							Log.e("TellatecApi", "Failed to open display: " + data.getErrorMessage());
							runnable = new Runnable() {
								@Override
								public void run() {
									listener.onDisplayClosed(4);
								}
							};
						}
					}
				}
			} else {
				runnable = new Runnable() {
					@Override
					public void run() {
						listener.onDisplayClosed(1);
					}
				};
			}
		}
		handler.post(runnable);
	}

	@Override
	public void openDisplaySurface(@NonNull DisplayListener listener, @Nullable Handler handler) {
		requestDisplay(listener, handler, DisplaySession.Mode.SURFACE);
	}

	@RequiresApi(api = 19)
	@Override
	public void openDisplay(@NonNull DisplayListener listener, @Nullable Handler handler) {
		requestDisplay(listener, handler, DisplaySession.Mode.VIRTUAL_DISPLAY);
	}

	@Override
	public void closeDisplay() {
		synchronized (mDisplayLock) {
			if (mCurrentDisplaySession != null) {
				Bag data = new Bag();
				data.put(Bag.Key.DISPLAY_TOKEN, mCurrentDisplaySession.getToken());
				execute(ServiceAction.DISPLAY_CLOSE, data);
				mCurrentDisplaySession = null;
			}
		}
	}

	@Override
	public void setTorchMode(boolean enabled) {
		Bag data = new Bag();
		// The service receives 1 or 0 rather than a boolean.
		data.put(Bag.Key.TORCH_MODE, enabled ? 1 : 0);
		execute(ServiceAction.TORCH_SET, data);
	}

	@Override
	public void setLaserPointer(boolean enabled) {
		Bag data = new Bag();
		data.put(Bag.Key.LASER_MODE, enabled ? 1 : 0);
		execute(ServiceAction.LASER_SET, data);
	}

	@Override
	public void registerTouchEventCallback(@NonNull TouchEvent.Callback cb, @Nullable Handler hdl,
	                                       int flags) {
		if (hdl == null)
			hdl = new Handler();
		synchronized (mTouchCallbacks) {
			int f = mTouchpadFlags;
			f |= flags;
			if (mTouchCallbacks.isEmpty() || f != mTouchpadFlags) {
				Bag data = new Bag();
				data.put(Bag.Key.TOUCHPAD_FLAGS, f);
				execute(ServiceAction.TOUCH_REGISTER, data);
				mTouchpadFlags = f;
			}
			mTouchCallbacks.put(cb, new TouchCallback(cb, hdl, flags));
		}
	}

	@Override
	public void unregisterTouchEventCallback(@NonNull TouchEvent.Callback cb) {
		synchronized (mTouchCallbacks) {
			mTouchCallbacks.remove(cb);
			// mTouchpadFlags is reset to 0 here. The next register still sends because the map
			// is empty.
			if (mTouchCallbacks.isEmpty()) {
				execute(ServiceAction.TOUCH_UNREGISTER, new Bag());
				mTouchpadFlags = 0;
			} else {
				int f = 0;
				for (TouchCallback tc : mTouchCallbacks.values()) {
					f |= tc.flags;
				}
				if (f != mTouchpadFlags) {
					Bag data = new Bag();
					data.put(Bag.Key.TOUCHPAD_FLAGS, f);
					execute(ServiceAction.TOUCH_REGISTER, data);
					mTouchpadFlags = f;
				}
			}
		}
	}

	@Override
	public int getInteractionMode() {
		return mInteractionMode;
	}
}
