package io.s2.passerelle.zaltaro.app.android.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.opentok.android.Session;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
import io.s2.passerelle.zaltaro.app.android.bean.CallWrapper;
import io.supportsquare.passerelle.zaltaro.R;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A call from a phone with a back and a front camera, located by GPS, seen from the remote side:
 * still pictures on request, the camera switch and the location.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StreamCameraTest {
    private SignedInUser signedIn;
    private StreamActivity activity;
    private final List<String> remoteSignals = new CopyOnWriteArrayList<>();
    private Session remote;

    @Before
    public void joinCall() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        signedIn = new SignedInUser(new AppHost().withoutGlasses());
        shadowOf(signedIn.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) signedIn.app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        activity = Robolectric.buildActivity(StreamActivity.class, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        CallWrapper call = new CallWrapper();
        String sessionId = "camera-" + System.nanoTime();
        call.setSessionId(sessionId);
        call.setNickname("Anna");
        call.setGpsEnabled(true);
        remote = SignedInUser.joinCall(activity, call);
        remote.setSignalListener((s, type, data, connection) -> remoteSignals.add(type + " " + data));
        remote.sendSignal("connected", "-1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @After
    public void stop() throws Exception {
        signedIn.stop();
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** The remote side asks for a picture; the phone's camera focuses and shoots; returns the answer's data. */
    private String takePicture(String answer) throws Exception {
        remote.sendSignal("picture", "");
        shadowOf(Looper.getMainLooper()).idle();
        Field field = StreamActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        AppHost.waitFor(() -> field.get(activity) != null && shadowOf((Camera) field.get(activity)).hasRequestedAutoFocus());
        Camera camera = (Camera) field.get(activity);
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        AppHost.waitFor(() -> remoteSignals.stream().anyMatch(s -> s.startsWith(answer + " ")));
        return remoteSignals.stream().filter(s -> s.startsWith(answer + " ")).findFirst().get().substring(answer.length() + 1);
    }

    @Test
    public void thePictureRequestTakesAStillPictureOnceFocusedAndUploadsIt() throws Exception {
        JSONObject uploaded = new JSONObject(takePicture("uploadpicture"));
        File saved = new File(new File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_PICTURES), "PasserelleZaltaRoImg"), uploaded.getString("filename"));
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(signedIn.backend.getUrl()
                + "/picture/download/" + uploaded.getString("id") + "/" + uploaded.getString("filename")).build()).execute()) {
            assertArrayEquals(Files.readAllBytes(saved.toPath()), response.body().bytes());
        }
    }

    @Test
    public void aFailedUploadIsReportedToTheRemoteSide() throws Exception {
        signedIn.backend.stop();
        assertEquals("picture upload failed", takePicture("error"));
    }

    @Test
    public void theCameraButtonSwitchesThePublisherBetweenBackAndFrontCamera() {
        CameraSource capturer = (CameraSource) ZaltaRoApplication.getInstance().getPublisher().getCapturer();
        int first = capturer.getCameraIndex();
        activity.findViewById(R.id.cameraBtn).performClick();
        assertEquals(1 - first, capturer.getCameraIndex());
        assertEquals(1 - first, ShadowCamera.getLastOpenedCameraId());
        activity.findViewById(R.id.cameraBtn).performClick();
        assertEquals(first, capturer.getCameraIndex());
    }

    @Test
    public void theLocationIsSentToTheRemoteSideOnceFixed() throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.5);
        fix.setLongitude(9.25);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        AppHost.waitFor(() -> remoteSignals.contains("location 48.5;9.25;Anna"));
        assertTrue(remoteSignals.contains("location 48.5;9.25;Anna"));
    }
}
