/*
 * Checks each glasses feature the app uses against the TellatecService host installed for binding.
 * The features are the support app's connection and pocket-unit battery, the camera2-style camera
 * manager, headset audio routing, the HUD display with a presentation, touch and voice callbacks,
 * and the core camera's sessions and captures. Before each test the host is installed and
 * TellatecManager is bound with a connection that keeps the Headset; after it, the manager is
 * unbound. Every callback appends to the shared seen list, and each test asserts its contents and
 * order only after idling the main looper, where the callbacks are delivered.
 */
package com.tellatec.smartglass.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.PixelFormat;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.ImageReader;
import android.os.Looper;
import android.util.Size;
import android.view.Display;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.tellatec.smartglass.core.DisplayListener;
import com.tellatec.smartglass.core.Headset;
import com.tellatec.smartglass.core.PocketUnit;
import com.tellatec.smartglass.core.TellatecConnection2;
import com.tellatec.smartglass.core.TellatecManager;
import com.tellatec.smartglass.core.TouchEvent;
import com.tellatec.smartglass.core.camera.CameraDevice;
import com.tellatec.smartglass.core.camera.CaptureFailure;
import com.tellatec.smartglass.core.camera.CaptureListener;
import com.tellatec.smartglass.core.camera.CaptureRequest;
import com.tellatec.smartglass.core.camera.CaptureResult;
import com.tellatec.smartglass.core.camera.CaptureSession;
import com.tellatec.smartglass.support.app.HudPresentation;
import com.tellatec.smartglass.support.app.TellatecApp;
import com.tellatec.smartglass.support.camera2.CameraCharacteristics;
import com.tellatec.smartglass.support.camera2.CameraManager;
import com.tellatec.smartglass.support.camera2.internal.impl.CameraManagerImpl;
import com.tellatec.smartglass.support.camera2.params.StreamConfigurationMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

import io.s2.passerelle.zaltaro.app.android.audio.TellatecAudioDevice;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;

/** The app's glasses jobs against the stand-in host: connect, HUD, touch, voice, camera frames. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GlassesTest {
	private Application app;
	private TellatecService host;
	private Headset headset;
	/**
	 * JUnit makes a new instance for every test, so this list starts empty each time.
	 */
	private final List<Object> seen = new ArrayList<>();
	/**
	 * Its only job is to capture the Headset that the other tests use.
	 */
	private final TellatecConnection2 connection = new TellatecConnection2() {
		@Override
		public void onHeadsetConnected(@NonNull Headset h) {
			headset = h;
		}
	};

	@Before
	public void connect() {
		app = RuntimeEnvironment.getApplication();
		host = TellatecServiceInstaller.install(app);
		TellatecManager.getInstance().bind(connection, app, null);
		idle();
		// Every test needs the headset, so the run stops here if binding did not deliver one.
		assertNotNull(headset);
	}

	@After
	public void disconnect() {
		// TellatecManager is a shared instance; unbinding keeps this test's connection from
		// carrying into the next test.
		TellatecManager.getInstance().unbind(connection);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void appConnectsToTheHeadsetAndHearsThePocketBattery() {
		// init must precede registering a connection listener or reading the pocket unit.
		TellatecApp.init(app);
		TellatecApp.registerConnectionListener(new TellatecConnection2() {
			@Override
			public void onHeadsetConnected(@NonNull Headset h) {
				seen.add(h.getSerialNumber());
			}
		}, null);
		idle();
		// The host reports the headset serial "HS-0001" to the newly registered listener.
		assertEquals(Collections.singletonList("HS-0001"), seen);
		PocketUnit pocketUnit = TellatecApp.getPocketUnit();
		// The host starts with the pocket unit's battery at 80.
		assertEquals(80f, pocketUnit.getBatteryLevel(), 0f);
		pocketUnit.registerBatteryCallback(new PocketUnit.BatteryCallback() {
			@Override
			public void onLevelChanged(float level) {
				seen.add(level);
			}
		}, null);
		// Changing the level on the host reaches the callback as seen's second entry, after the
		// serial at index 0; the getter then returns 12 as well.
		host.setBatteryLevel(12f);
		idle();
		assertEquals(12f, seen.get(1));
		assertEquals(12f, TellatecApp.getPocketUnit().getBatteryLevel(), 0f);
	}

	@Test
	public void supportCamera2ListsAndOpensTheHeadsetCamera() throws Exception {
		// The idle lets the manager's queued work run before its camera list is read.
		CameraManager manager = CameraManagerImpl.getInstance(app);
		idle();
		assertTrue(Arrays.asList(manager.getCameraIdList()).contains(TellatecService.CAMERA_ID));
		StreamConfigurationMap map = manager.getCameraCharacteristics(TellatecService.CAMERA_ID)
				.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
		// Index 1 of the RGBA_8888 output sizes is 1280 by 720.
		assertEquals(new Size(1280, 720), map.getOutputSizes(PixelFormat.RGBA_8888)[1]);
		// Written out in full because the core camera package's CameraDevice is imported under the
		// short name.
		manager.openCamera(TellatecService.CAMERA_ID, new com.tellatec.smartglass.support.camera2.CameraDevice.StateCallback() {
			@Override
			public void onOpened(@NonNull com.tellatec.smartglass.support.camera2.CameraDevice camera) {
				seen.add(camera.getId());
			}

			@Override
			public void onDisconnected(@NonNull com.tellatec.smartglass.support.camera2.CameraDevice camera) {
			}

			@Override
			public void onError(@NonNull com.tellatec.smartglass.support.camera2.CameraDevice camera, int error) {
			}
		}, null);
		idle();
		assertEquals(Collections.singletonList(TellatecService.CAMERA_ID), seen);
	}

	@Test
	public void headsetAudioCarriesTheCallUntilStopped() {
		AudioManager audioManager = app.getSystemService(AudioManager.class);
		TellatecAudioDevice audioDevice = new TellatecAudioDevice(app);
		AudioDeviceInfo usb = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_USB_HEADSET).build();
		// A USB headset is made available for communication and connected as an output; after the
		// idle, TellatecAudioDevice has chosen it.
		shadowOf(audioManager).setAvailableCommunicationDevices(List.of(usb));
		shadowOf(audioManager).addOutputDevice(usb, true);
		idle();
		assertEquals(usb, audioManager.getCommunicationDevice());
		// Stopping headset audio clears the communication device, so the getter returns null.
		audioDevice.stopHeadsetAudio();
		assertNull(audioManager.getCommunicationDevice());
	}

	@Test
	public void hudDisplayOpensAndShowsAPresentation() {
		// When the display opens, a HudPresentation is shown on it and saved at seen[0]; the close
		// reason later lands at seen[1].
		headset.openDisplay(new DisplayListener() {
			@Override
			public void onDisplayOpened(@NonNull Display display) {
				HudPresentation presentation = new HudPresentation(app, display);
				presentation.show();
				seen.add(presentation);
			}

			@Override
			public void onDisplaySurfaceOpened(@NonNull Surface surface, int width, int height, int format) {
			}

			@Override
			public void onDisplayClosed(int reason) {
				seen.add(reason);
			}
		}, null);
		idle();
		HudPresentation presentation = (HudPresentation) seen.get(0);
		assertTrue(presentation.isShowing());
		// The presentation's display has the host's HUD width.
		assertEquals(TellatecService.DISPLAY_WIDTH, presentation.getDisplay().getWidth());
		headset.closeDisplay();
		idle();
		assertEquals(DisplayListener.CLOSE_REASON_REQUESTED, seen.get(1));
	}

	@Test
	public void touchGestureAndVoicePhraseReachTheCallbacks() {
		// The gesture code and the voice command's index are recorded in the order the host
		// delivers them.
		headset.registerTouchEventCallback(event -> seen.add(event.getGestureCode()), null);
		assertTrue(headset.registerVoiceCommands(new String[]{"zoom in", "zoom out"},
				event -> seen.add("voice " + event.getCommandIndex()), null));
		assertTrue(host.touch(TouchEvent.GESTURE_TAP));
		// "Zoom out" is registered in lower case yet matches index 1, so phrase matching ignores
		// case.
		assertTrue(host.say("Zoom out"));
		idle();
		assertEquals(List.of(TouchEvent.GESTURE_TAP, "voice 1"), seen);
	}

	/** Opens the headset camera with a session on the reader's surface, then calls started. */
	private void startCamera(ImageReader reader, BiConsumer<CameraDevice, CaptureSession> started) {
		headset.openCamera(TellatecService.CAMERA_ID, new CameraDevice.Listener() {
			@Override
			public void onOpened(@NonNull CameraDevice camera) {
				camera.createCaptureSession(Collections.singletonList(reader.getSurface()), new CaptureSession.Listener() {
					@Override
					public void onConfigured(@NonNull CaptureSession session) {
						started.accept(camera, session);
					}

					@Override
					public void onConfigureFailed(@NonNull CaptureSession session, int error) {
					}

					@Override
					public void onReady(@NonNull CaptureSession session) {
					}

					@Override
					public void onActive(@NonNull CaptureSession session) {
						seen.add("active");
					}

					@Override
					public void onClosed(@NonNull CaptureSession session) {
					}

					@Override
					public void onCaptureQueueEmpty(@NonNull CaptureSession session) {
					}
				}, null);
			}

			@Override
			public void onClosed(@NonNull CameraDevice camera) {
			}

			@Override
			public void onDisconnected(@NonNull CameraDevice camera) {
			}

			@Override
			public void onError(@NonNull CameraDevice camera, int error) {
			}
		}, null);
		idle();
	}

	/**
	 * The request is built from a template and targets the reader's surface, one of the surfaces
	 * the session was created with.
	 */
	private static CaptureRequest request(CameraDevice camera, ImageReader reader, int template) {
		CaptureRequest.Builder builder = camera.createCaptureRequest(template);
		builder.addTarget(reader.getSurface());
		return builder.build();
	}

	@Test
	public void cameraFramesReachTheSessionsSurface() {
		ImageReader reader = ImageReader.newInstance(640, 480, PixelFormat.RGBA_8888, 2);
		// Each image the reader reports adds "frame"; the images are never acquired.
		reader.setOnImageAvailableListener(r -> seen.add("frame"), null);
		startCamera(reader, (camera, session) ->
				session.setRepeatingRequest(request(camera, reader, CameraDevice.TEMPLATE_PREVIEW), null, null));
		// Advances the clock 100 ms so the repeating request delivers frames; "active" is expected
		// first, then exactly three frames.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(List.of("active", "frame", "frame", "frame"), seen);
	}

	/** Capture events travel by their ordinals: started, then the result, then the sequence's end. */
	@Test
	public void stillCaptureReportsItsStartResultAndEnd() {
		ImageReader reader = ImageReader.newInstance(640, 480, PixelFormat.RGBA_8888, 2);
		// A single still capture; any failure, abort or lost buffer would show up in seen as its
		// own entry.
		startCamera(reader, (camera, session) -> session.capture(request(camera, reader, CameraDevice.TEMPLATE_STILL_CAPTURE),
				new CaptureListener() {
					@Override
					public void onCaptureStarted(@NonNull CaptureSession s, @NonNull CaptureRequest r, long timestamp, long frame) {
						seen.add("started");
					}

					@Override
					public void onCaptureCompleted(@NonNull CaptureSession s, @NonNull CaptureRequest r, @NonNull CaptureResult result) {
						seen.add("completed");
					}

					@Override
					public void onCaptureFailed(@NonNull CaptureSession s, @NonNull CaptureRequest r, @NonNull CaptureFailure failure) {
						seen.add("failed");
					}

					@Override
					public void onCaptureSequenceCompleted(@NonNull CaptureSession s, int sequenceId, long lastFrame) {
						seen.add("sequence completed");
					}

					@Override
					public void onCaptureSequenceAborted(@NonNull CaptureSession s, int sequenceId) {
						seen.add("aborted");
					}

					@Override
					public void onCaptureBufferLost(@NonNull CaptureSession s, @NonNull CaptureRequest r, @NonNull Surface surface, long frame) {
						seen.add("lost");
					}
				}, null));
		idle();
		assertEquals(List.of("started", "completed", "sequence completed"), seen);
	}
}
