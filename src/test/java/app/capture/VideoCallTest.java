/*
 * Robolectric tests that join OpenTok sessions, publish and subscribe to streams, and drive
 * TabletCameraCapturer with shadow cameras and displays. Each test gets a back camera from setUp
 * and creates its sessions through connect so tearDown can disconnect them. The main looper is
 * idled after each action whose result is delivered as a queued task.
 */
package app.capture;

import android.app.Application;
import android.content.Context;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Surface;
import android.view.WindowManager;

import com.opentok.android.BaseVideoCapturer;
import com.opentok.android.Connection;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.opengl.shapes.VideoRenderer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoCallTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Session> sessions = new ArrayList<>();

    @Before
    public void setUp() {
        // Camera 0 faces back with sensor orientation 90; the capture, rotation and zoom tests
        // open or switch to it.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
    }

    /** Sessions of one id stay joined in the process until they disconnect. */
    @After
    public void tearDown() {
        for (Session session : sessions) session.disconnect();
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        // Registers the info so Camera.getCameraInfo(id) returns it in the shadowed runtime.
        ShadowCamera.addCameraInfo(id, info);
    }

    private Session connect(String sessionId, List<String> received) {
        Session session = new Session.Builder(app, "key", sessionId).build();
        // Each signal is recorded as its type, its data and the sending connection's id joined by
        // spaces.
        session.setSignalListener((s, type, data, connection) -> received.add(type + " " + data + " " + connection.getConnectionId()));
        session.connect("token");
        sessions.add(session);
        return session;
    }

    @Test
    public void aSignalReachesEverySessionOfTheSameIdOnly() {
        List<String> caller = new ArrayList<>(), callee = new ArrayList<>(), other = new ArrayList<>();
        Session sender = connect("call-1", caller);
        connect("call-1", callee);
        connect("call-2", other);

        sender.sendSignal("text", "hello");
        // Signal delivery is queued on the main looper, so the looper must be idled before the
        // lists are checked.
        shadowOf(Looper.getMainLooper()).idle();

        Connection from = sender.getConnection();
        assertEquals(List.of("text hello " + from.getConnectionId()), callee);
        // The sender's own list matches the callee's, so a session also receives the signals it
        // sends, while call-2 receives none.
        assertEquals(callee, caller);
        assertEquals(List.of(), other);
    }

    @Test
    public void cameraFramesReachThePublisherAndTheSubscriberOfItsStream() {
        TabletCameraCapturer capturer = new TabletCameraCapturer(app, 640, 480, 30);
        VideoRenderer local = new VideoRenderer(app), remote = new VideoRenderer(app);
        Publisher publisher = new Publisher.Builder(app).capturer(capturer).renderer(local).build();
        List<Stream> received = new ArrayList<>();
        Session caller = connect("call-3", new ArrayList<>());
        Session callee = connect("call-3", new ArrayList<>());
        callee.setSessionListener(new Session.SessionListener() {
            public void onConnected(Session s) { }
            public void onDisconnected(Session s) { }
            public void onStreamReceived(Session s, Stream stream) { received.add(stream); }
            public void onStreamDropped(Session s, Stream stream) { }
            public void onError(Session s, OpentokError e) { }
        });
        // Idling here completes both connects before the caller publishes.
        shadowOf(Looper.getMainLooper()).idle();

        caller.publish(publisher);
        shadowOf(Looper.getMainLooper()).idle();
        // received.get(0) throws if the second idle did not deliver the caller's stream to the
        // callee's listener.
        callee.subscribe(new Subscriber.Builder(app, received.get(0)).renderer(remote).build());
        // 460800 bytes is one 4:2:0 frame at 640x480: 307200 luma bytes plus half as many chroma
        // bytes.
        capturer.onPreviewFrame(new byte[640 * 480 * 3 / 2], Camera.open(0));

        assertEquals(true, capturer.isCaptureStarted());
        assertEquals(640, local.getFrameWidth());
        assertEquals(480, remote.getFrameHeight());
    }

    @Test
    public void belowThirtyFpsFramesStillGoOutAfterADueFrameOfAnotherSize() {
        TabletCameraCapturer capturer = new TabletCameraCapturer(app, 640, 480, 15);
        VideoRenderer local = new VideoRenderer(app);
        connect("call-4", new ArrayList<>()).publish(new Publisher.Builder(app).capturer(capturer).renderer(local).build());
        shadowOf(Looper.getMainLooper()).idle();
        Camera camera = Camera.open(0);
        // Two 16-byte buffers are far smaller than a 640x480 frame; the full-size buffer after
        // them must still reach the local renderer at 15 fps.
        capturer.onPreviewFrame(new byte[16], camera);
        capturer.onPreviewFrame(new byte[16], camera);
        capturer.onPreviewFrame(new byte[640 * 480 * 3 / 2], camera);

        assertEquals(640, local.getFrameWidth());
    }

    @Test
    public void thePreviewIsTheLargestSupportedSizeWithinTheRequestElseTheFirst() {
        // the stand-in camera lists 320x240 and 640x480
        TabletCameraCapturer capturer = new TabletCameraCapturer(app, 500, 400, 30);
        capturer.init();
        BaseVideoCapturer.CaptureSettings settings = capturer.getCaptureSettings();
        assertEquals(320, settings.width);
        assertEquals(240, settings.height);

        // Raising the height bound to 1000 lets 640x480 fit, and it is the larger of the two
        // sizes.
        capturer.setResolution(1000);
        settings = capturer.getCaptureSettings();
        assertEquals(640, settings.width);

        // No listed size fits 100x100, so the first listed, 320x240, is used.
        capturer.setRequestedSize(100, 100);
        settings = capturer.getCaptureSettings();
        assertEquals(320, settings.width);
    }

    @Test
    public void framesAreTurnedByTheCameraOrientationLessOrPlusTheDisplayRotation() {
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        shadowOf(windowManager.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        TabletCameraCapturer capturer = new TabletCameraCapturer(app, 640, 480, 30);

        capturer.switchToCamera(0);
        // Back camera with the display at 90: 90 - 90 = 0.
        assertEquals(0, capturer.getRotation());
        capturer.switchToCamera(1);
        // The front camera at 270 adds the display rotation: (270 + 90) mod 360 = 0.
        assertEquals(0, capturer.getRotation());

        shadowOf(windowManager.getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        // The display is read on each getRotation call: at rotation 0 the front camera gives 270
        // and the back camera 90.
        assertEquals(270, capturer.getRotation());
        capturer.switchToCamera(0);
        assertEquals(90, capturer.getRotation());
    }

    @Test
    public void zoomLevelsComeFromTheCameraAndLevelsOutOfRangeAreIgnored() {
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        // The parameters are set on camera 0, which is released before the capturer opens it, so
        // the capturer reads these zoom values.
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "2");
        parameters.set("zoom-ratios", "100,150,200");
        parameters.set("zoom", "0");
        camera.setParameters(parameters);
        camera.release();
        TabletCameraCapturer capturer = new TabletCameraCapturer(app, 640, 480, 30);
        capturer.init();
        capturer.startCapture();

        assertEquals(Arrays.asList(100, 150, 200), capturer.getZoomLevels());
        capturer.setZoomLevel(2);
        // Levels index zoom-ratios from 0 up to max-zoom 2, so 3 is out of range and the level
        // stays 2.
        capturer.setZoomLevel(3);
        assertEquals(2, capturer.getZoomLevel());
    }
}
