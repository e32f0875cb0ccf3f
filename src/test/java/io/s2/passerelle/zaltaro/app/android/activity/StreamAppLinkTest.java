/*
 * Opens the call screen through app links while nobody is logged in on the device, against a
 * running AppHost. setUp starts the host, adds an operator account and logs it in, keeping the
 * returned value for backend requests. One test follows a guest invitation from the mails the
 * backend sends, through the splash screen, the terms and consent dialogs, the call with its chat,
 * and the logout. The other opens a link lacking a start code and expects its error dialog once
 * the login form is left. Activity results are passed back by hand with receiveResult, so each
 * screen's outcome must be fed to the screen that started it.
 */
package io.s2.passerelle.zaltaro.app.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static io.s2.passerelle.zaltaro.app.android.AppHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.gson.JsonParser;
import com.opentok.android.Session;
import com.stfalcon.chatkit.messages.MessagesList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

import app.chat.holders.ChatIncomingTextHolder;
import app.chat.holders.ChatOutgoingTextHolder;
import app.util.ChatMessageAdapter;
import io.s2.passerelle.zaltaro.app.android.AppHost;
import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication;
import io.supportsquare.passerelle.zaltaro.R;

/** App links opened with nobody logged in on this device. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StreamAppLinkTest {
    private AppHost host;
    /**
     * Returned by logIn; used both as the credential for backend requests and as the token in the
     * second test's link.
     */
    private String operator;

    @Before
    public void setUp() throws Exception {
        host = new AppHost().start();
        host.backend.addUser("anna", "secret", "Anna", "Smith");
        operator = host.logIn("anna", "secret");
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    private Intent link(String query) {
        // The link is the backend URL with support/api replaced by pwa, followed by the query, and
        // reaches the call screen in an ACTION_VIEW intent.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(host.backend.getUrl().replace("support/api", "pwa") + "?" + query));
    }

    @Test
    public void aGuestsInvitationLinkOnAFreshStartAsksTheDataStorageConsentAndReachesTheCallAsTheGuestAndEndsWithTheLogout() throws Exception {
        // Anna invites a guest by mail, then to a support call with her.
        String guest = JsonParser.parseString(host.request(operator, "/user/invite/external",
                "{\"firstName\":\"Gina\",\"lastName\":\"Berg\",\"email\":\"gina@example.com\"}")).getAsJsonObject().get("id").getAsString();
        // Inviting the guest to a support call sends a second mail after the invitation, which
        // gives the outbox order read below.
        host.request(operator, "/user/invite/supportcall", "{\"requester\":\"" + guest + "\"}");
        // The outbox keeps mails in sending order: index 0 is the invitation with its token, index
        // 1 the support-call mail with the start code.
        String invitation = host.backend.outbox.get(0).get("token").getAsString();
        String code = host.backend.outbox.get(1).get("code").getAsString();

        StreamActivity activity = Robolectric.buildActivity(StreamActivity.class, link("token=" + invitation + "&startCode=" + code)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // the splash screen reads the server from the settings first
        Intent splashIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        Splash splash = Robolectric.buildActivity(Splash.class, splashIntent).setup().get();
        shadowOf(activity).receiveResult(splashIntent, shadowOf(splash).getResultCode(), null);
        // the tenant's terms, then the data-storage consent: the guest's refusal reaches the backend
        SignedInUser.answer(host.backend, "GDPR", DialogInterface.BUTTON_POSITIVE);
        SignedInUser.answer(host.backend, "data_storage_consent", DialogInterface.BUTTON_NEGATIVE);
        // The guest's token authenticates the settings request; the wait ends once the refusal is
        // stored as saveDataNotAllowed true.
        waitFor(() -> host.request(invitation, "/user/settings", null).contains("\"saveDataNotAllowed\":true"));
        // the call, as the backend tells it to the guest
        waitFor(() -> activity.getCallWrapper() != null && activity.getCallWrapper().getCall() != null);
        // After the link, the application's current user is the guest, not the operator logged in
        // during setUp.
        assertEquals(guest, ZaltaRoApplication.getInstance().getCurrentUser().getId());

        Session remote = new Session.Builder(activity, "1", activity.getCallWrapper().getSessionId()).build();
        remote.connect("token");
        // Announces the remote side to the activity before the chat starts.
        remote.sendSignal("connected", "-1");
        activity.findViewById(R.id.chatBtn).performClick();
        remote.sendSignal("text", "hello");
        shadowOf(Looper.getMainLooper()).idle();
        activity.messageInput.getInputEditText().setText("hi");
        activity.findViewById(R.id.messageSendButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MessagesList list = activity.findViewById(R.id.chatMessagesList);
        ChatMessageAdapter chat = (ChatMessageAdapter) list.getAdapter();
        // Position 0 holds the guest's "hi", sent last, and position 1 the remote "hello", so the
        // newest message comes first in the adapter.
        assertEquals(ChatOutgoingTextHolder.class, chat.onCreateViewHolder(list, chat.getItemViewType(0)).getClass());
        assertEquals(ChatIncomingTextHolder.class, chat.onCreateViewHolder(list, chat.getItemViewType(1)).getClass());

        activity.findViewById(R.id.endCallBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the end-of-call dialog starts Splash with triggerLogout set.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Splash.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("triggerLogout", false));
    }

    @Test
    public void aLinkWithoutAStartCodeShowsItsErrorInsteadOfTheScanner() throws Exception {
        // the app is started: its splash screen reads the server and opens the login form
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // With nobody logged in, Splash sends the user to the login form.
        assertEquals(SecurityActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        // The link holds only the operator's token, with no startCode.
        StreamActivity activity = Robolectric.buildActivity(StreamActivity.class, link("token=" + operator)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Splash.class.getName(), next.getComponent().getClassName());
        // Splash is the only screen started; the scanner is never opened for such a link.
        assertNull(shadowOf(activity).getNextStartedActivity());
        Splash relaunched = Robolectric.buildActivity(Splash.class, next).setup().get();
        // left without logging in, the login form returns to it
        SecurityActivity login = Robolectric.buildActivity(SecurityActivity.class, shadowOf(relaunched).getNextStartedActivity()).setup().get();
        login.onBackPressed();
        // Backing out of the login form, with its result handed to the relaunched Splash, leads to
        // the dialog whose message is the invalid-link string.
        shadowOf(relaunched).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), null);
        assertEquals(activity.getString(R.string.invalid_remote_support_link),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
