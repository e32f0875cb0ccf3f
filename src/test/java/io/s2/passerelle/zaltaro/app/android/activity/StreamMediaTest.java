/*
 * Checks media sharing in a call. A remote session on the same call sends upload signals whose
 * payload comes from user.share. The activity must then show the media in its web view, player
 * view or PDF view. Pressing the save button must store the media in the gallery, public Movies or
 * Documents, and the test checks this by a toast or by the saved bytes. A "resolution" signal must
 * set the publisher's capture frame rate. Every test starts from the call joined in joinCall.
 */
package io.s2.passerelle.zaltaro.app.android.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static io.s2.passerelle.zaltaro.app.android.AppHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.opentok.android.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication;
import io.s2.passerelle.zaltaro.app.android.bean.CallWrapper;
import io.supportsquare.passerelle.zaltaro.R;

/** Media in a call: the remote side shares an image, a video and a PDF, and sets the quality. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StreamMediaTest {
    private SignedInUser user;
    private StreamActivity activity;
    private Session remote;

    @Before
    public void joinCall() throws Exception {
        user = new SignedInUser();
        activity = Robolectric.buildActivity(StreamActivity.class, new Intent()).setup().get();
        CallWrapper call = new CallWrapper();
        call.setSessionId("media");
        // The remote session joins the same "media" session id that the shares below are made
        // under.
        remote = SignedInUser.joinCall(activity, call);
    }

    @After
    public void tearDown() throws Exception {
        user.stop();
    }

    @Test
    public void aSharedImageIsShownAndSavedToTheGallery() throws Exception {
        // A blank 40×30 RGB image is encoded as PNG in memory, so the app receives a decodable
        // image without any file.
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        remote.sendSignal("uploadpicture", user.share("media", "plan.png", "image/png", png.toByteArray()));
        // The image is shown asynchronously, so the test waits for the web view to become visible
        // before checking the flags and the save button.
        waitFor(() -> activity.webView.getVisibility() == View.VISIBLE);
        assertTrue(activity.videoActive);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.saveMedia).getVisibility());

        activity.findViewById(R.id.saveMedia).performClick();
        // Saving an image is checked only through the text of the latest toast, not through a
        // file.
        assertEquals(activity.getString(R.string.toast_image_saved_to_gallery), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSharedVideoPlaysAndIsSavedToMovies() throws Exception {
        // The bytes are not a real video; the test needs only that playback starts and that saving
        // copies them byte for byte.
        byte[] clip = "not really a film".getBytes();
        remote.sendSignal("uploadvideo", user.share("media", "clip.mp4", "video/mp4", clip));
        waitFor(() -> activity.videoPlaying);
        // 100 ms of looper time lets the posted visibility change of the player view run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, activity.playerView.getVisibility());

        activity.findViewById(R.id.saveMedia).performClick();
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "clip.mp4");
        // The save runs in the background, so the test waits for the file to reach the full length
        // before reading it, rather than reading a partly written file.
        waitFor(() -> saved.length() == clip.length);
        assertArrayEquals(clip, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void aSharedPdfIsShownAndSavedToDocuments() throws Exception {
        // The content only begins with a PDF header; the test compares the saved file byte for
        // byte.
        byte[] pdf = "%PDF-1.4 manual".getBytes();
        remote.sendSignal("uploaddocument", user.share("media", "manual.pdf", "application/pdf", pdf));
        // The test waits on the audioActive flag before checking that the PDF view is visible.
        waitFor(() -> activity.audioActive);
        assertEquals(View.VISIBLE, activity.pdfView.getVisibility());

        activity.findViewById(R.id.saveMedia).performClick();
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "manual.pdf");
        waitFor(() -> saved.length() == pdf.length);
        assertArrayEquals(pdf, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void theQualitySignalSetsTheCapturersFrameRate() {
        remote.sendSignal("resolution", "medium");
        shadowOf(Looper.getMainLooper()).idle();
        // The "medium" quality is expected to become 15 frames per second on the application's
        // publisher's capturer.
        assertEquals(15, ZaltaRoApplication.getInstance().getPublisher().getCapturer().getCaptureSettings().fps);
    }
}
