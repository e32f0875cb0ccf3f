/*
 * Checks that a call leaves the phone's screen for a Presentation on the glasses when the activity
 * pauses, and comes back when it resumes. The setup signs a user in and starts StreamActivity from
 * a contact with a QR payload. It waits for the call's session id, then connects a remote session
 * on that id that sends "connected". Only then does it pause the activity. The main looper is
 * idled after each step, so posted callbacks have run before anything is asserted. The tests then
 * work the glasses' voice and touchpad and read the results from the host's glasses and the
 * presentation's views.
 */
package io.s2.passerelle.zaltaro.app.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;

import com.opentok.android.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;

import io.s2.passerelle.zaltaro.app.android.AppHost;
import io.supportsquare.passerelle.zaltaro.R;

/** A call worn on the host's glasses: the phone's screen is left, and the call goes on on the glasses' HUD. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StreamGlassesTest {
    private SignedInUser signedIn;
    private ActivityController<StreamActivity> controller;
    private StreamActivity activity;

    @Before
    public void joinCallAndLeaveThePhone() throws Exception {
        signedIn = new SignedInUser();
        // The qrCode extra is a JSON object whose requester is the signed-in user's id.
        Intent start = new Intent().putExtra("startedWithContact", true)
                .putExtra("qrCode", "{\"requester\":\"" + signedIn.user.getId() + "\"}");
        controller = Robolectric.buildActivity(StreamActivity.class, start).setup();
        activity = controller.get();
        // The remote session below needs the session id, and the activity fills it in
        // asynchronously, so waitFor polls until both the wrapper and its id exist.
        AppHost.waitFor(() -> activity.getCallWrapper() != null && activity.getCallWrapper().getSessionId() != null);
        Session remote = new Session.Builder(activity, "1", activity.getCallWrapper().getSessionId()).build();
        remote.connect("token");
        remote.sendSignal("connected", "-1");
        // Idling runs the handling of the "connected" signal before the pause, so the call is
        // under way when the phone is left.
        shadowOf(Looper.getMainLooper()).idle();
        // Pausing is what moves the call to the glasses; every test here starts from this paused
        // state.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stop() throws Exception {
        signedIn.stop();
    }

    @Test
    public void theCallShowsOnTheGlassesUntilThePhoneIsBack() {
        assertTrue(activity.getPresentation().isShowing());
        assertTrue(activity.getPresentation().findViewById(R.id.endCallBtn).isShown());

        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        // After resume the presentation is gone (getPresentation returns null), and the end-call
        // button is the phone layout's own.
        assertNull(activity.getPresentation());
        assertTrue(activity.findViewById(R.id.endCallBtn).isShown());
    }

    @Test
    public void theFlashlightSpokenOnTheGlassesTurnsTheirTorchOnAndOff() {
        say("light on");
        assertTrue(signedIn.host.glasses.isTorchOn());
        say("light off");
        assertFalse(signedIn.host.glasses.isTorchOn());
    }

    @Test
    public void inTheHudsZoomModeTheTouchpadZoomsInAndTheVoiceResetsTheZoom() {
        SeekBar zoomBar = activity.getPresentation().findViewById(R.id.zoomBar);
        activity.getPresentation().findViewById(R.id.toggle_zoom_mode).performClick();
        // touch returns whether the glasses took the input; after idling, one touch in zoom mode
        // moves the bar from 1 to 2, and the voice reset takes it back to 1.
        assertTrue(signedIn.host.glasses.touch(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, zoomBar.getProgress());
        say(activity.getString(R.string.reset_zoom));
        assertEquals(1, zoomBar.getProgress());
    }

    /**
     * The phrase is the assertion message, so a failed recognition names the phrase; idling
     * applies the command before the caller checks it.
     */
    private void say(String phrase) {
        assertTrue(phrase, signedIn.host.glasses.say(phrase));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
