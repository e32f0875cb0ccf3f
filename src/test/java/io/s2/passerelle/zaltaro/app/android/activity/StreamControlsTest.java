/*
 * Puts the call screen into a call whose remote side publishes a stream, then checks the in-call
 * controls by what the remote side sees: the audio flag of the stream it receives, and the video
 * type of the newest stream after screen sharing. joinCall builds the activity, joins a freshly
 * named session with SignedInUser.joinCall, collects the remote side's received streams and
 * signals, and idles the looper for two seconds so the call settles before each test.
 */
package io.s2.passerelle.zaltaro.app.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;

import com.opentok.android.Publisher;
import com.opentok.android.Session;
import com.opentok.android.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import io.s2.passerelle.zaltaro.app.android.bean.CallWrapper;
import io.supportsquare.passerelle.zaltaro.R;

/** In-call controls of the call screen, seen from the remote side. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StreamControlsTest {
    private SignedInUser signedIn;
    private StreamActivity activity;
    private List<Stream> remoteStreams;
    private final List<String> remoteSignals = new ArrayList<>();
    private Session remote;

    @Before
    public void joinCall() throws Exception {
        signedIn = new SignedInUser();
        activity = Robolectric.buildActivity(StreamActivity.class, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        CallWrapper call = new CallWrapper();
        // A fresh session id each run, so this call shares no session with another test's.
        String sessionId = "controls-" + System.nanoTime();
        call.setSessionId(sessionId);
        remote = SignedInUser.joinCall(activity, call);
        // Read again after each action, so it reflects streams that arrive later, such as the
        // shared screen; index 0 is the activity's first stream.
        remoteStreams = SignedInUser.receivedStreams(remote);
        remote.setSignalListener((s, type, data, connection) -> remoteSignals.add(type + " " + data));
        remote.publish(new Publisher.Builder(activity).name("expert").build());
        remote.sendSignal("connected", "-1");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    }

    @After
    public void stop() throws Exception {
        signedIn.stop();
    }

    @Test
    public void theMuteButtonSilencesTheRemoteSide() {
        assertTrue(remoteStreams.get(0).hasAudio());
        // Each click toggles the activity's audio, which the remote side sees as hasAudio on that
        // stream.
        activity.findViewById(R.id.muteBtn).performClick();
        assertFalse(remoteStreams.get(0).hasAudio());
        activity.findViewById(R.id.muteBtn).performClick();
        assertTrue(remoteStreams.get(0).hasAudio());
    }

    @Test
    public void theToolbarsScreenShareAsksForTheCaptureAndPublishesTheScreen() {
        activity.findViewById(R.id.toggle_screen_share).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult request;
        // Skips earlier result requests, such as the scanner started at launch, until the one with
        // request code 4; if the queue empties first, request is null and the loop throws.
        do {
            request = shadowOf(activity).getNextStartedActivityForResult();
        } while (request.requestCode != 4);
        Bundle projection = new Bundle();
        // The result carries a binder under the media projection extra key, as a granted capture
        // would.
        projection.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtras(projection));
        shadowOf(Looper.getMainLooper()).idle();
        // The screen is published as a new stream, so it is the last one the remote side received.
        assertEquals(Stream.StreamVideoType.StreamVideoTypeScreen, remoteStreams.get(remoteStreams.size() - 1).getStreamVideoType());
    }
}
