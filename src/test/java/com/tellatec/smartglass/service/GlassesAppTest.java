/*
 * Starts the real application class with the glasses host registered for binding. It then checks
 * two app features end to end: a screen's voice receiver hears a phrase the host says, and the
 * glasses video capturer opens the headset camera, previews from it and reports the maximum zoom
 * to the call screen. The @Before idles the main looper until the application has bound and the
 * headset is connected, which both tests rely on.
 */
package com.tellatec.smartglass.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.annotation.NonNull;

import app.capture.TellatecVideoCapturer;
import app.zaltaro.voice.VoiceCommandReceiver;

import io.s2.passerelle.zaltaro.app.android.activity.StreamActivity;
import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication;
import io.supportsquare.passerelle.zaltaro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The application started with the glasses: the app's voice receivers and the glasses capturer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = GlassesAppTest.App.class, instrumentedPackages = {"io.s2.passerelle.zaltaro.app.android"})
public class GlassesAppTest {

	/** The application, with the stand-in glasses host handed to Robolectric before it binds. */
	public static class App extends ZaltaRoApplication {
		/**
		 * Kept so the tests can drive the host directly, making it say phrases or counting painted
		 * frames.
		 */
		TellatecService host;

		@Override
		public void onCreate() {
			// If this came after super.onCreate, the application's bind would find no registered
			// service and the @Before check of isHeadsetConnected would fail.
			host = TellatecServiceInstaller.install(this);
			super.onCreate();
		}
	}

	/** The call screen, as far as the glasses capturer reports to it. */
	public static class CallScreen extends StreamActivity {
		/**
		 * Each setMaxZoomLevel report is recorded, and updateZoomControls does nothing. The
		 * activity is built but never created, so its view setup never runs.
		 */
		final List<Integer> maxZoomLevels = new ArrayList<>();

		@Override
		public void setMaxZoomLevel(int maxZoomLevel) {
			maxZoomLevels.add(maxZoomLevel);
		}

		@Override
		public void updateZoomControls() {
		}
	}

	private App app;

	@Before
	public void headsetConnects() {
		app = (App) RuntimeEnvironment.getApplication();
		// Runs the queued bind and connection callbacks so that the headset is connected before
		// any test starts.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(app.isHeadsetConnected());
	}

	@Test
	public void aSpokenPhraseReachesTheScreensVoiceReceiver() {
		List<String> heard = new ArrayList<>();
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		VoiceCommandReceiver<Activity> receiver = new VoiceCommandReceiver<Activity>(activity) {
			@Override
			public void registerCommands() {
				// Ties the show_help phrase to SHOW_HELP_COMMAND; the expected entry "showHelp:
				// ..." is that action followed by the spoken text.
				addCommand(R.string.show_help, SHOW_HELP_COMMAND);
			}

			@Override
			public void onVoiceCommand(Activity activity, String action, String text) {
				heard.add(action + ": " + text);
			}

			@NonNull
			@Override
			public String getLogTag() {
				return "GlassesAppTest";
			}
		};
		receiver.registerVoiceCommands();
		// The host is given the same resource text the receiver registered; the callback is queued
		// and only lands in heard after the next idle.
		assertTrue(app.host.say(app.getString(R.string.show_help)));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("showHelp: " + app.getString(R.string.show_help)), heard);
	}

	/**
	 * The capturer opens the headset camera at the asked size and its preview repeats into the
	 * capturer's reader (Robolectric's images carry no pixel planes, so no bytes go further).
	 */
	@Test
	public void capturerPreviewsTheHeadsetCamera() {
		CallScreen screen = Robolectric.buildActivity(CallScreen.class).get();
		TellatecVideoCapturer capturer = new TellatecVideoCapturer(screen, 1280, 720, 30);
		capturer.startCapture();
		// idleFor advances the paused clock by 100 ms, so timed preview work runs; a plain idle
		// would only run tasks that are already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// The capturer reports the headset camera's maximum zoom exactly once, as 2.
		assertEquals(List.of(2), screen.maxZoomLevels);
		assertEquals(1280, capturer.getCaptureSettings().width);
		assertTrue(app.host.framesPainted() > 0);
		capturer.destroy();
	}
}
