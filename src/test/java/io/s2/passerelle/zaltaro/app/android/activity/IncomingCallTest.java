/*
 * Robolectric tests of the incoming-call screen, seen from both ends. Setup signs a user in and
 * connects it to the broker, has a second app place a call to that user, and joins the caller's
 * OpenTok session with the session id and token from the call answer. It then waits for the app to
 * start StreamActivity by itself and builds that activity until the call-request layout shows.
 * Each test acts on the ringing screen or on the caller's session and polls with signedIn.await,
 * which drives the app's MQTT service and main looper until the condition holds.
 */
package io.s2.passerelle.zaltaro.app.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.google.gson.JsonObject;
import com.opentok.android.Publisher;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.stfalcon.chatkit.messages.MessagesList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import app.util.ChatMessageAdapter;
import io.s2.passerelle.zaltaro.app.android.AppHost;
import io.s2.passerelle.zaltaro.app.android.OtherApp;
import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication;
import io.supportsquare.passerelle.zaltaro.R;

/**
 * A second user calls this user: the app rings, and accepting joins the call, which goes on after a crash; declining or
 * the caller's hang-up ends it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class IncomingCallTest {
    private SignedInUser signedIn;
    private OtherApp bob;
    private JsonObject call;
    /**
     * The caller's side of the call; tests read its signals and received streams to see what the
     * answering app did.
     */
    private Session caller;
    /**
     * Built from the intent the app itself started, so the screen runs with whatever the app put
     * into that intent.
     */
    private StreamActivity activity;

    @Before
    public void ring() throws Exception {
        signedIn = new SignedInUser(new AppHost().withoutGlasses());
        // Must come before any await: await drives the services that connect creates. The app must
        // also be online before the call is placed, or the ring would not reach it.
        signedIn.connect();
        bob = new OtherApp(signedIn.host, "bob", "Bob");
        call = bob.call(signedIn.user.getId());
        caller = new Session.Builder(signedIn.app, "1", call.get("sessionId").getAsString()).build();
        caller.connect(call.get("token").getAsString());
        // A one-element array, because the lambda may only capture effectively final locals; it
        // keeps the intent found while polling.
        Intent[] started = {null};
        // getNextStartedActivity consumes the intent it returns, so it is stored the moment it is
        // seen rather than fetched again afterwards.
        signedIn.await(() -> (started[0] = shadowOf(signedIn.app).getNextStartedActivity()) != null);
        assertEquals(StreamActivity.class.getName(), started[0].getComponent().getClassName());
        activity = Robolectric.buildActivity(StreamActivity.class, started[0]).setup().get();
        View ringing = activity.findViewById(R.id.callRequestLayout);
        // The view is looked up once; the ringing layout only becomes visible after the app has
        // processed the call.
        signedIn.await(() -> ringing.getVisibility() == View.VISIBLE);
    }

    @After
    public void tearDown() throws Exception {
        signedIn.stop();
    }

    @Test
    public void acceptingJoinsTheCallersCall() throws Exception {
        // The listener is registered before the click, so a stream published right after accepting
        // is not missed.
        List<Stream> streams = SignedInUser.receivedStreams(caller);
        activity.findViewById(R.id.acceptCallBtn).performClick();
        signedIn.await(() -> !streams.isEmpty());
        // Accepting publishes a stream that carries the signed-in user's id as its name.
        assertEquals(signedIn.user.getId(), streams.get(0).getName());
    }

    @Test
    public void aCrashDuringTheAcceptedCallRebuildsTheCallScreenOnTheSameSession() throws Exception {
        List<String> signals = new ArrayList<>();
        caller.setSignalListener((session, type, data, connection) -> signals.add(type));
        // The caller publishes its own stream before the answer, so the app has something to
        // subscribe to; the subscriber view is checked after the crash.
        caller.publish(new Publisher.Builder(activity).name(bob.userId).build());
        activity.findViewById(R.id.acceptCallBtn).performClick();
        // The app signals "connected" to the caller; the caller answers with the same signal type,
        // and only then does the app count the call as active.
        signedIn.await(() -> signals.contains("connected"));
        caller.sendSignal("connected", bob.userId);
        signedIn.await(signedIn.app::isCallActive);

        // The main thread's handler hands a failure that left the main loop to handleCrash; under
        // Robolectric nothing leaves the main loop, so it is called as the handler calls it.
        Method handleCrash = ZaltaRoApplication.class.getDeclaredMethod("handleCrash", Throwable.class);
        handleCrash.setAccessible(true);
        handleCrash.invoke(signedIn.app, new IllegalStateException("boom"));
        // Runs whatever handleCrash posted to the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        // After the crash, the caller got an "error" signal. The session is still connected, and
        // the publisher and subscriber views are rebuilt. The call screen shows the end button,
        // not the ringing layout, and the crash message is kept under CRASH_LOG.
        assertTrue(signals.contains("error"));
        assertNotNull(signedIn.app.getSession().getConnection());
        assertNotNull(signedIn.app.getPublisher().getView());
        assertTrue(signedIn.app.getSubscriber().getView().isShown());
        assertEquals(View.GONE, activity.findViewById(R.id.callRequestLayout).getVisibility());
        assertTrue(activity.findViewById(R.id.endCallBtn).isShown());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(signedIn.app).getString("CRASH_LOG", "").contains("boom"));
    }

    @Test
    public void theCallersChatTextShowsTheCallerAsItsSender() throws Exception {
        List<Stream> streams = SignedInUser.receivedStreams(caller);
        activity.findViewById(R.id.acceptCallBtn).performClick();
        signedIn.await(() -> !streams.isEmpty());
        // A "text" signal carries only the message body.
        caller.sendSignal("text", "on my way");
        MessagesList chat = activity.findViewById(R.id.chatMessagesList);
        // The adapter's message list stays null until the first message arrives.
        signedIn.await(() -> ((ChatMessageAdapter) chat.getAdapter()).getChatMessages() != null);
        // The sender's nickname comes from the caller's account as the app knows it, since the
        // signal itself carries only the text.
        assertEquals("Bob Jones", ((ChatMessageAdapter) chat.getAdapter()).getChatMessages().get(0).getUser().getNickname());
    }

    @Test
    public void decliningTellsTheCallerAndEndsTheCall() throws Exception {
        List<String> signals = new ArrayList<>();
        caller.setSignalListener((session, type, data, connection) -> signals.add(type));
        activity.findViewById(R.id.declineCallBtn).performClick();
        // The caller must receive otConnectionDeclined and the screen must finish; both are
        // checked in one condition.
        signedIn.await(() -> signals.contains("otConnectionDeclined") && activity.isFinishing());
    }

    @Test
    public void theCallersHangUpBeforeTheAnswerEndsTheRinging() throws Exception {
        // The caller reports the call OFFLINE before any answer; the ringing screen must close
        // with no click.
        bob.notify(call, "OFFLINE");
        signedIn.await(activity::isFinishing);
    }
}
