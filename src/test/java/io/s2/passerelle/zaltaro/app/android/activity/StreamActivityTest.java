/*
 * Checks the call screen by driving StreamActivity under Robolectric: voice commands, chat,
 * signals from a second session on the same session id, the end-call dialog and the attachment
 * picker. Each test starts from a fresh SignedInUser and an activity built with an empty intent,
 * and stops that user afterwards. Signals, clicks and dialog buttons take effect only once the
 * main looper is idled, so most steps are followed by an idle before the asserts. The remote side
 * is either built by hand as a Session with the same id, or returned by joinCall, which also wires
 * the activity into that call.
 */
package io.s2.passerelle.zaltaro.app.android.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.opentok.android.Publisher;
import com.opentok.android.Session;
import com.skydoves.balloon.Balloon;
import com.stfalcon.chatkit.messages.MessagesList;

import app.util.ChatMessageAdapter;

import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication;
import io.s2.passerelle.zaltaro.app.android.bean.CallWrapper;
import io.s2.passerelle.zaltaro.app.android.bean.ChatMessage;
import io.supportsquare.passerelle.zaltaro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric runs the activity on a simulated main looper, where posted work waits until the test
 * idles it; this is why the asserts come after idle calls.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StreamActivityTest {
    /**
     * Created before the activity in every test and stopped after it; its backend supplies the
     * tenant theme colours asserted below.
     */
    private SignedInUser signedIn;
    private StreamActivity activity;

    @Before
    public void startCallScreen() throws Exception {
        signedIn = new SignedInUser();
        // setup() takes the activity through create, start and resume; with no extras the intent
        // carries no start code, which the first test relies on.
        activity = Robolectric.buildActivity(StreamActivity.class, new Intent()).setup().get();
        // Lets the work posted during startup run, such as the scanner request checked below.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stop() throws Exception {
        signedIn.stop();
    }

    @Test
    public void withoutAStartCodeTheScannerIsAskedForOne() {
        // The launch itself started the scanner for a result; request code 1 is the code the
        // activity used and is compared as is.
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(1, scan.requestCode);
    }

    @Test
    public void voiceCommandsOpenAndCloseTheChat() {
        // The receiver gets the activity directly, so each command acts at once and no idle is
        // needed between them.
        StreamVoiceCmdReceiver voice = new StreamVoiceCmdReceiver(activity);
        voice.onVoiceCommand(activity, "openChat", "");
        assertTrue(activity.chatOpen);
        assertEquals(View.VISIBLE, StreamActivity.getChatLayout(activity).getVisibility());
        voice.onVoiceCommand(activity, "closeChat", "");
        assertFalse(activity.chatOpen);
        assertEquals(View.GONE, StreamActivity.getChatLayout(activity).getVisibility());
    }

    @Test
    public void theRemoteSidesChatTextIsShownInTheChatAndInABalloonInTheTenantsColours() throws Exception {
        // The activity's own side: a session on id call-1 whose signals go to the activity.
        Session session = new Session.Builder(activity, "1", "call-1").build();
        session.setSignalListener(activity);
        session.connect("token");
        // A second session on the same id plays the remote side; its "text" signal with data
        // "hello" reaches the activity's listener.
        Session remote = new Session.Builder(activity, "1", "call-1").build();
        remote.connect("token");
        remote.sendSignal("text", "hello");
        shadowOf(Looper.getMainLooper()).idle();

        MessagesList messages = activity.findViewById(R.id.chatMessagesList);
        List<ChatMessage> shown = ((ChatMessageAdapter) messages.getAdapter()).getChatMessages();
        assertEquals(1, shown.size());
        assertEquals("hello", shown.get(0).getText());
        // helpBalloon is private, so it is read by reflection; the balloon must show the same text
        // as the chat.
        Field balloon = StreamActivity.class.getDeclaredField("helpBalloon");
        balloon.setAccessible(true);
        View content = ((Balloon) balloon.get(activity)).getContentView();
        TextView text = content.findViewById(com.skydoves.balloon.R.id.balloon_text);
        assertEquals("hello", text.getText().toString());
        // The expected colours are parsed from the backend's tenant theme: primaryColour for the
        // text and primaryBackgroundColour for the card behind it.
        assertEquals(Color.parseColor(signedIn.backend.tenantTheme.get("primaryColour").getAsString()), text.getCurrentTextColor());
        assertEquals(Color.parseColor(signedIn.backend.tenantTheme.get("primaryBackgroundColour").getAsString()),
                ((GradientDrawable) content.findViewById(com.skydoves.balloon.R.id.balloon_card).getBackground()).getColor().getDefaultColor());
    }

    @Test
    public void theRemoteSidesRecordingRequestIsAnsweredWithTheConsent() {
        Session session = new Session.Builder(activity, "1", "call-2").build();
        session.setSignalListener(activity);
        session.connect("token");
        // The consent answer is expected back on this session, so it becomes the application's
        // current one before the request arrives.
        ZaltaRoApplication.getInstance().setSession(session);
        List<String> answers = new ArrayList<>();
        Session remote = new Session.Builder(activity, "1", "call-2").build();
        // Records each signal the remote side receives as "type data", so a consent reads
        // "recordingaccepted true".
        remote.setSignalListener((s, type, data, connection) -> answers.add(type + " " + data));
        remote.connect("token");

        remote.sendSignal("acceptrecording", "");
        shadowOf(Looper.getMainLooper()).idle();
        // The request raises a dialog; pressing its positive button gives the consent, and the
        // idle that follows lets the answer go out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(answers.contains("recordingaccepted true"));
    }

    @Test
    public void endingTheCallAsksFirstThenLeavesTheCallScreen() {
        activity.findViewById(R.id.endCallBtn).performClick();
        // The first click only raises a confirmation dialog, so the activity is still running
        // here.
        assertFalse(activity.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theCallJoinsItsSessionPublishesAndSubscribesToTheRemoteStream() {
        // joinCall connects the activity to call-3 and returns the remote side; publishing from it
        // gives the activity a stream to subscribe to.
        Session remote = joinCall("call-3");
        remote.publish(new Publisher.Builder(activity).name("expert").build());
        shadowOf(Looper.getMainLooper()).idle();

        // The application holds both, so a publisher and a subscriber present there show the call
        // joined in both directions.
        assertTrue(ZaltaRoApplication.getInstance().getPublisher() != null);
        assertTrue(ZaltaRoApplication.getInstance().getSubscriber() != null);
    }

    @Test
    public void theRemoteSidesFreezeSignalPausesAndResumesTheVideo() {
        Session remote = joinCall("call-4");
        // The same signal toggles the pause: the first one sets videoPaused, the second clears it.
        remote.sendSignal("otAnnotation_toggleFreezeFrame", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.videoPaused);
        remote.sendSignal("otAnnotation_toggleFreezeFrame", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.videoPaused);
    }

    @Test
    public void decliningTheCallByVoiceTellsTheRemoteSideAndLeaves() {
        Session remote = joinCall("call-5");
        List<String> signals = new ArrayList<>();
        // Only signal types are kept, so the check matches otConnectionDeclined whatever its data.
        remote.setSignalListener((s, type, data, connection) -> signals.add(type));
        new StreamVoiceCmdReceiver(activity).onVoiceCommand(activity, "declineCall", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(signals.contains("otConnectionDeclined"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theChatsAttachmentButtonOffersGalleryCameraAndScanner() {
        // Drops the scanner request that the launch started, so the next result request read is
        // the attachment button's.
        shadowOf(activity).getNextStartedActivityForResult();
        activity.findViewById(R.id.attachmentButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // A chooser intent with request code 3 is what the attachment button starts; the code is
        // compared as is.
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        assertEquals(3, picker.requestCode);
    }

    @Test
    public void chatTextTypedHereReachesTheRemoteSide() {
        Session remote = joinCall("call-6");
        List<String> signals = new ArrayList<>();
        remote.setSignalListener((s, type, data, connection) -> signals.add(type + " " + data));
        // Fills the chat input as a user would; the send button then sends the text as a "text"
        // signal.
        activity.messageInput.getInputEditText().setText("hi there");
        activity.findViewById(R.id.messageSendButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(signals.contains("text hi there"));
    }

    /** The call service's answer for a call in this session; returns the remote side, connected. */
    private Session joinCall(String sessionId) {
        CallWrapper call = new CallWrapper();
        call.setSessionId(sessionId);
        // The call carries only the session id; SignedInUser.joinCall does the joining and hands
        // back the remote session.
        return SignedInUser.joinCall(activity, call);
    }
}
