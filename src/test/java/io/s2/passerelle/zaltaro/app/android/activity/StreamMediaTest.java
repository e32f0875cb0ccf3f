package io.s2.passerelle.zaltaro.app.android.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.opentok.android.Session;

import org.json.JSONObject;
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
import java.util.Base64;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication;
import io.s2.passerelle.zaltaro.app.android.bean.CallWrapper;
import io.supportsquare.passerelle.zaltaro.R;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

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
        call.setApiKey(1);
        call.setToken("token");
        StreamActivity.updateCallWrapper(activity, call);
        shadowOf(Looper.getMainLooper()).idle();
        remote = new Session.Builder(activity, "1", "media").build();
        remote.connect("token");
    }

    @After
    public void tearDown() throws Exception {
        user.stop();
    }

    @Test
    public void aSharedImageIsShownAndSavedToTheGallery() throws Exception {
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        remote.sendSignal("uploadpicture", share("plan.png", "image/png", png.toByteArray()));
        waitFor(() -> activity.webView.getVisibility() == View.VISIBLE);
        assertTrue(activity.videoActive);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.saveMedia).getVisibility());

        activity.findViewById(R.id.saveMedia).performClick();
        assertEquals(activity.getString(R.string.toast_image_saved_to_gallery), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSharedVideoPlaysAndIsSavedToMovies() throws Exception {
        byte[] clip = "not really a film".getBytes();
        remote.sendSignal("uploadvideo", share("clip.mp4", "video/mp4", clip));
        waitFor(() -> activity.videoPlaying);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, activity.playerView.getVisibility());

        activity.findViewById(R.id.saveMedia).performClick();
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "clip.mp4");
        waitFor(() -> saved.length() == clip.length);
        assertArrayEquals(clip, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void aSharedPdfIsShownAndSavedToDocuments() throws Exception {
        byte[] pdf = "%PDF-1.4 manual".getBytes();
        remote.sendSignal("uploaddocument", share("manual.pdf", "application/pdf", pdf));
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
        assertEquals(15, ZaltaRoApplication.getInstance().getPublisher().getCapturer().getCaptureSettings().fps);
    }

    /** The remote side uploads the file to the backend and signals it, as its own app does. */
    private String share(String filename, String mimeType, byte[] data) throws Exception {
        FormBody form = new FormBody.Builder().add("picture", Base64.getEncoder().encodeToString(data))
                .add("filename", filename).add("sessionid", "media").build();
        try (Response response = new OkHttpClient().newCall(new Request.Builder()
                .url(user.backend.getUrl() + "/createPicture").post(form).build()).execute()) {
            String id = response.body().string().split("\\|")[1];
            return new JSONObject().put("id", Long.parseLong(id)).put("filename", filename).put("mimeType", mimeType).toString();
        }
    }

    /** Runs the main looper until the condition holds (the sandbox's clock stands still, so tries are counted). */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
