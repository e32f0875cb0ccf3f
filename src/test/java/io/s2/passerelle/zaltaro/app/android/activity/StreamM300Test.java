/*
 * Checks voice control on an M300: the device model is set and one camera is declared, and the
 * user is signed in without glasses. A StreamActivity is built with no extras, and a remote
 * session joins its call and publishes an "expert" stream. A D-pad right key press starts
 * listening, and a spoken "mute" must then take the audio off the stream that the remote side
 * receives.
 */
package io.s2.passerelle.zaltaro.app.android.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.KeyEvent;

import com.opentok.android.Publisher;
import com.opentok.android.Session;
import com.opentok.android.Stream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;
import java.util.List;

import app.voice.VoiceCommand;
import io.s2.passerelle.zaltaro.app.android.AppHost;
import io.s2.passerelle.zaltaro.app.android.bean.CallWrapper;

/** A call held on the M300 glasses, whose own speech service hears the wearer. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StreamM300Test {
    private SignedInUser signedIn;

    @After
    public void stop() throws Exception {
        signedIn.stop();
    }

    @Test
    public void dpadRightStartsTheListeningAndASpokenMuteSilencesTheCall() throws Exception {
        // The model and camera info are set before the activity is built, so its setup already
        // sees an M300 with camera 0.
        ShadowBuild.setModel("m300");
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        signedIn = new SignedInUser(new AppHost().withoutGlasses());
        StreamActivity activity = Robolectric.buildActivity(StreamActivity.class, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        CallWrapper call = new CallWrapper();
        // nanoTime gives each run of the test its own session id.
        String sessionId = "m300-" + System.nanoTime();
        call.setSessionId(sessionId);
        Session remote = SignedInUser.joinCall(activity, call);
        // The list is taken before anything is published; index 0 is read later as the stream the
        // remote side receives from the app.
        List<Stream> remoteStreams = SignedInUser.receivedStreams(remote);
        remote.publish(new Publisher.Builder(activity).name("expert").build());
        remote.sendSignal("connected", "-1");
        // Two seconds of the looper's clock let delayed posts from the connection and publishing
        // run before audio is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(remoteStreams.get(0).hasAudio());

        // Only ACTION_DOWN is dispatched; the key press must come before the phrase, or say is
        // expected to find no listener.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertTrue(VoiceCommand.say("mute"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(remoteStreams.get(0).hasAudio());
    }
}
