/*
 * Starts calls from a contact and plays the remote side with a second Session, to check how a call
 * ends and how a shared PDF behaves. The ActivityController is kept so a test can pause the
 * activity or recreate it mid-call. The ending cases cover a guest whose call stops while the
 * screen is in the background, who is told by a notification and then rates the call, and a remote
 * side that leaves while the toolbar shows. The PDF cases rely on ShadowPdfiumCore, registered
 * through Config, which replaces the native PDF engine with one that always reports three pages of
 * a fixed size.
 */
package io.s2.passerelle.zaltaro.app.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static io.s2.passerelle.zaltaro.app.android.AppHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RatingBar;

import com.opentok.android.Publisher;
import com.opentok.android.Session;
import com.shockwave.pdfium.PdfiumCore;
import com.shockwave.pdfium.util.Size;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

import io.s2.passerelle.zaltaro.backend.BackendServer;
import io.supportsquare.passerelle.zaltaro.R;

/** A call started from a contact: the remote side's PDF is paged and shown again, and the call ends with a rating. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = StreamEndTest.ShadowPdfiumCore.class)
public class StreamEndTest {
    private SignedInUser user;
    /**
     * Kept so a test can pause or recreate the screen; activity stays the instance built first.
     */
    private ActivityController<StreamActivity> controller;
    private StreamActivity activity;
    private String sessionId;
    private Session remote;

    @Before
    public void signIn() throws Exception {
        // Only signs in; each test starts its own call, after any change of account.
        user = new SignedInUser();
    }

    /** Starts a call from a contact, as the contacts screen does, and lets the remote side join it. */
    private void callFromAContact() throws Exception {
        Intent intent = new Intent().putExtra("startedWithContact", true)
                .putExtra("qrCode", new JSONObject().put("requester", user.user.getId()).toString());
        controller = Robolectric.buildActivity(StreamActivity.class, intent).setup();
        activity = controller.get();
        // The session id comes from the backend, so the remote side is built only after this wait.
        waitFor(() -> activity.getCallWrapper() != null && activity.getCallWrapper().getSessionId() != null);
        sessionId = activity.getCallWrapper().getSessionId();
        remote = new Session.Builder(activity, "1", sessionId).build();
        remote.connect("token");
        remote.sendSignal("connected", "-1");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() throws Exception {
        user.stop();
    }

    @Test
    public void aGuestLeftInTheBackgroundIsToldAndHisRatingReachesTheBackend() throws Exception {
        BackendServer.Account guest = user.backend.addUser("gina", "pw", "Gina", "Berg");
        // The account is made a guest before it signs in, so the call below runs as a guest's.
        guest.guest = true;
        user.signIn(guest);
        callFromAContact();
        // The activity goes into the background before the remote side leaves.
        controller.pause();
        remote.disconnect();

        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The end is reported by a notification titled with the connectionStopped string.
        waitFor(() -> shadowOf(notifications).getAllNotifications().stream().anyMatch(told ->
                activity.getString(R.string.connectionStopped).equals(shadowOf(told).getContentTitle())));
        AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
        ((RatingBar) rating.findViewById(R.id.feedback_ratingbar)).setRating(4);
        rating.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The KPI may take time to arrive, so the wait checks that the session's list is filled
        // before reading it.
        waitFor(() -> !user.backend.kpis(sessionId).isEmpty());
        assertEquals("{\"key\":\"NPS\",\"value\":\"4\"}", user.backend.kpis(sessionId).get(0).toString());
        // After the rating the activity finishes.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theOtherSideLeavingWhileTheToolbarShowsEndsTheCall() throws Exception {
        callFromAContact();
        Publisher voice = new Publisher.Builder(activity).name("expert").build();
        // An audio-only publisher: the remote side joins with voice and no video.
        voice.setPublishVideo(false);
        remote.publish(voice);
        // The wait makes sure the toolbar shows before the remote side leaves, since that is the
        // case under test.
        waitFor(() -> activity.findViewById(R.id.mainToolbar).getVisibility() == View.VISIBLE);
        remote.disconnect();
        // The status text then shows the connectionStopped string.
        waitFor(() -> activity.getString(R.string.connectionStopped).equals(
                StreamActivity.getStatusText(activity).getText().toString()));
    }

    @Test
    public void aSharedPdfIsShownAgainWhenTheScreenIsRecreated() throws Exception {
        callFromAContact();
        // share uploads the bytes to the backend for this session and returns the data of the
        // "uploaddocument" signal.
        remote.sendSignal("uploaddocument", user.share(sessionId, "manual.pdf", "application/pdf", "%PDF-1.4 manual".getBytes()));
        // Recreation waits until audioActive is set.
        waitFor(() -> activity.audioActive);
        // Recreating yields a new activity instance; the PDF must show on it, not only on the
        // original.
        StreamActivity recreated = controller.recreate().get();
        waitFor(() -> recreated.pdfView.getVisibility() == View.VISIBLE);
    }

    @Test
    public void aSharedPdfIsPagedByVoice() throws Exception {
        callFromAContact();
        remote.sendSignal("uploaddocument", user.share(sessionId, "manual.pdf", "application/pdf", "%PDF-1.4 manual".getBytes()));
        // The three pages come from ShadowPdfiumCore and are numbered 0 to 2.
        waitFor(() -> activity.pdfView.getPageCount() == 3);
        StreamVoiceCmdReceiver voice = new StreamVoiceCmdReceiver(activity);
        // From page 0, pageDown gives 1, lastPage 2, pageUp back to 1 and firstPage 0.
        voice.onVoiceCommand(activity, "pageDown", "");
        assertEquals(1, activity.pdfView.getCurrentPage());
        voice.onVoiceCommand(activity, "lastPage", "");
        assertEquals(2, activity.pdfView.getCurrentPage());
        voice.onVoiceCommand(activity, "pageUp", "");
        assertEquals(1, activity.pdfView.getCurrentPage());
        voice.onVoiceCommand(activity, "firstPage", "");
        assertEquals(0, activity.pdfView.getCurrentPage());
    }

    /** The PDF engine's native side, which the JVM can't load: every document has three A4 pages. */
    @Implements(PdfiumCore.class)
    public static class ShadowPdfiumCore {
        @Implementation
        protected long nativeOpenMemDocument(byte[] data, String password) {
            // A fixed handle of 1 for every document; the page methods below ignore it, so every
            // document behaves the same.
            return 1;
        }

        @Implementation
        protected int nativeGetPageCount(long document) {
            // The page count for any document, which sets the paging limits checked above.
            return 3;
        }

        @Implementation
        protected Size nativeGetPageSizeByIndex(long document, int page, int dpi) {
            return new Size(595, 842);
        }
    }
}
