/*
 * Joins a call from a contact with location enabled, and plays the remote side with a second
 * Session that records every signal it gets as "type data". The picture tests send a "picture"
 * request, wait for the activity's camera to ask for autofocus, answer the focus callback and then
 * read the answer signal; stopping the backend turns that answer into an error. Other tests work
 * the camera switch, torch and zoom, feed frames from a capturer on the remote side and check the
 * drawn video, and simulate a GPS fix whose coordinates the remote side must receive.
 * AppHost.waitFor is used for every result that needs time to arrive.
 */
package io.s2.passerelle.zaltaro.app.android.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import com.opentok.android.BaseVideoCapturer;
import com.opentok.android.Publisher;
import com.opentok.android.Session;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.capture.CameraSource;
import io.s2.passerelle.zaltaro.app.android.AppHost;
import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication;
import io.supportsquare.passerelle.zaltaro.R;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A call from a phone with a back and a front camera, located by GPS, seen from the remote side:
 * still pictures on request, the camera switch, torch and zoom, the location, and the remote video.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StreamCameraTest {
    private SignedInUser signedIn;
    private StreamActivity activity;
    /**
     * Iterating a copy-on-write list works on a snapshot, so the checks below can stream over it
     * while signals are still being added.
     */
    private final List<String> remoteSignals = new CopyOnWriteArrayList<>();
    private Session remote;

    @Before
    public void joinCall() throws Exception {
        signedIn = new SignedInUser(new AppHost().withoutGlasses());
        // The account flag, the fine-location permission and an enabled GPS provider are all set
        // before the activity starts, so the location test can get a fix.
        signedIn.account.gpsEnabled = true;
        shadowOf(signedIn.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) signedIn.app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The intent mimics a start from a contact: the qrCode extra is JSON naming the signed-in
        // user as requester.
        Intent start = new Intent().putExtra("startedWithContact", true)
                .putExtra("qrCode", "{\"requester\":\"" + signedIn.user.getId() + "\"}");
        activity = Robolectric.buildActivity(StreamActivity.class, start).setup().get();
        // The session id exists only once the backend has answered, so the remote side can't be
        // built before this wait.
        AppHost.waitFor(() -> activity.getCallWrapper() != null && activity.getCallWrapper().getSessionId() != null);
        remote = new Session.Builder(activity, "1", activity.getCallWrapper().getSessionId()).build();
        remote.setSignalListener((s, type, data, connection) -> remoteSignals.add(type + " " + data));
        remote.connect("token");
        // "connected" with data -1 announces the remote side; idling for two seconds of looper
        // time lets delayed work posted after it run.
        remote.sendSignal("connected", "-1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @After
    public void stop() throws Exception {
        signedIn.stop();
    }

    /** The remote side asks for a picture; the phone's camera focuses and shoots; returns the answer's data. */
    private String takePicture(String answer) throws Exception {
        remote.sendSignal("picture", "");
        shadowOf(Looper.getMainLooper()).idle();
        // camera is a private field of the activity that can still be null here, so it is read by
        // reflection inside the wait.
        Field field = StreamActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        // The camera must exist and have requested autofocus before its callback can be invoked.
        AppHost.waitFor(() -> field.get(activity) != null && shadowOf((Camera) field.get(activity)).hasRequestedAutoFocus());
        Camera camera = (Camera) field.get(activity);
        // Reporting focus success is what lets the activity shoot the picture.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        AppHost.waitFor(() -> remoteSignals.stream().anyMatch(s -> s.startsWith(answer + " ")));
        // Strips the "type " prefix: for answer "error" and signal "error picture upload failed"
        // the result is "picture upload failed".
        return remoteSignals.stream().filter(s -> s.startsWith(answer + " ")).findFirst().get().substring(answer.length() + 1);
    }

    @Test
    public void thePictureRequestTakesAStillPictureOnceFocusedAndUploadsIt() throws Exception {
        // The upload answer is JSON carrying the stored file's id and name.
        JSONObject uploaded = new JSONObject(takePicture("uploadpicture"));
        // The shot is also saved on the phone in PasserelleZaltaRoImg under the public pictures
        // folder, with the same file name.
        File saved = new File(new File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_PICTURES), "PasserelleZaltaRoImg"), uploaded.getString("filename"));
        // The backend's copy must match the saved file byte for byte.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(signedIn.backend.getUrl()
                + "/picture/download/" + uploaded.getString("id") + "/" + uploaded.getString("filename")).build()).execute()) {
            assertArrayEquals(Files.readAllBytes(saved.toPath()), response.body().bytes());
        }
    }

    @Test
    public void aFailedUploadIsReportedToTheRemoteSide() throws Exception {
        // With the backend down the upload fails, and the activity answers with an "error" signal
        // instead of "uploadpicture".
        signedIn.backend.stop();
        assertEquals("picture upload failed", takePicture("error"));
    }

    @Test
    public void theCameraButtonSwitchesThePublisherBetweenBackAndFrontCamera() {
        CameraSource capturer = (CameraSource) ZaltaRoApplication.getInstance().getPublisher().getCapturer();
        int first = capturer.getCameraIndex();
        activity.findViewById(R.id.cameraBtn).performClick();
        // With two cameras the index alternates, so 1 - first is always the other one: from 1 it
        // goes to 0 and then back to 1; the last opened camera id follows it.
        assertEquals(1 - first, capturer.getCameraIndex());
        assertEquals(1 - first, ShadowCamera.getLastOpenedCameraId());
        activity.findViewById(R.id.cameraBtn).performClick();
        assertEquals(first, capturer.getCameraIndex());
    }

    @Test
    public void theBackCamerasTorchAndZoomAct() {
        // The call starts on the front camera; its button turns to the back one, which has a torch.
        activity.findViewById(R.id.cameraBtn).performClick();
        View flashlight = activity.findViewById(R.id.flashlightBtn);
        // The torch button shows for the back camera; clicking it turns the torch on.
        assertEquals(View.VISIBLE, flashlight.getVisibility());
        flashlight.performClick();
        ((SeekBar) activity.findViewById(R.id.zoomBar)).setProgress(2);
        // Reads camera 0's parameters to check the torch mode and that zoom bar progress 2 became
        // zoom level 2.
        Camera.Parameters back = Camera.open(0).getParameters();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, back.getFlashMode());
        assertEquals(2, back.getZoom());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theRemoteSidesVideoIsDrawnOnTheCallScreen() {
        RemoteCamera camera = new RemoteCamera();
        remote.publish(new Publisher.Builder(activity).name("expert").capturer(camera).build());
        shadowOf(Looper.getMainLooper()).idle();
        // 8 by 6 pixels of 4 bytes each gives 192 bytes; setting the second and fourth byte of
        // every pixel to 255 makes a frame that must show as pure green.
        byte[] green = new byte[8 * 6 * 4];
        for (int i = 0; i < green.length; i += 4) {
            green[i + 1] = (byte) 255;
            green[i + 3] = (byte) 255;
        }
        camera.provideByteArrayFrame(green, 10, 8, 6, 0, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The view was sized when the stream came, from the size the remote camera announces.
        View video = ZaltaRoApplication.getInstance().getSubscriber().getView();
        int width = video.getLayoutParams().width, height = video.getLayoutParams().height;
        // The capturer announces 320 by 240, so a view 640 wide must be 480 high; the check holds
        // for whatever width was chosen.
        assertEquals(width * 240 / 320, height);
        // The view is laid out by hand so it can be drawn into an off-screen bitmap of the same
        // size.
        video.layout(0, 0, width, height);
        Bitmap shown = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        video.draw(new Canvas(shown));
        // Sampling the centre pixel shows that the remote frame reached the screen.
        assertEquals(Color.GREEN, shown.getPixel(width / 2, height / 2));
    }

    /** The remote side's camera: the frames the test hands it go out on its stream. */
    private static class RemoteCamera extends BaseVideoCapturer {
        /**
         * Tracks only whether capture is running; start and stop always report 0.
         */
        private boolean started;

        public void init() { }
        public int startCapture() { started = true; return 0; }
        public int stopCapture() { started = false; return 0; }
        public void destroy() { }
        public boolean isCaptureStarted() { return started; }
        /**
         * These announced dimensions are what the subscriber view's aspect ratio is checked
         * against.
         */
        public CaptureSettings getCaptureSettings() {
            CaptureSettings settings = new CaptureSettings();
            settings.width = 320;
            settings.height = 240;
            return settings;
        }
        public void onPause() { }
        public void onResume() { }
    }

    @Test
    public void theLocationIsSentToTheRemoteSideOnceFixed() throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.5);
        fix.setLongitude(9.25);
        // The fix is simulated on the activity's own LocationManager.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The expected data joins latitude and longitude with semicolons and ends with a display
        // name.
        AppHost.waitFor(() -> remoteSignals.contains("location 48.5;9.25;Anna Smith"));
    }
}
