/*
 * Tests annotating a call. A MainToolbar attached to an ArView picks the tools, touches become
 * annotations held by the view's annotations manager, and each one is signalled to a second
 * session in the same call id. Outgoing coordinates are divided by the view's size: the view is
 * laid out 1000 by 500, so a touch at (100,100) becomes 0.1, 0.2. Signals from the peer are scaled
 * back up the same way. The last test reaches the tracking toggle, whose AR start is refused.
 */
package d.b.a.a.a.a.annotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.PointF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Toast;

import com.evvivo.tracker.InstantTrackingState;
import com.opentok.android.Connection;
import com.opentok.android.Session;
import com.tokbox.android.otsdkwrapper.signal.SignalInfo;
import com.tokbox.android.otsdkwrapper.wrapper.OTAcceleratorSession;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import io.s2.passerelle.zaltaro.app.android.activity.StreamActivity;
import io.s2.passerelle.zaltaro.app.android.annotations.MainToolbar;
import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication;
import io.s2.passerelle.zaltaro.app.android.bean.CallWrapper;
import io.supportsquare.passerelle.zaltaro.R;

/** Annotating a call through the toolbar's tools: what the manager holds and what the other side gets. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ArViewTest {

    /**
     * Every signal the peer session receives, stored as its type and data.
     */
    private final List<String[]> peerSignals = new ArrayList<>();
    private StreamActivity activity;
    private ArView arView;
    private MainToolbar toolbar;

    /** A call with a web peer: the application and call screen the toolbar reads, two sessions of one call. */
    @Before
    public void setUp() {
        // The application is built by hand and given Robolectric's application as its base
        // context; setting the static instance lets code that reads ZaltaRoApplication's instance
        // find it.
        ZaltaRoApplication application = new ZaltaRoApplication();
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, application, "attachBaseContext",
                ReflectionHelpers.ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()));
        ReflectionHelpers.setStaticField(ZaltaRoApplication.class, "instance", application);
        // Built but not created: the activity's fields and static instance are set directly, and
        // its call is marked as coming from a WEB app.
        activity = Robolectric.buildActivity(StreamActivity.class).get();
        CallWrapper call = new CallWrapper();
        call.setApp("WEB");
        ReflectionHelpers.setField(activity, "callWrapper", call);
        ReflectionHelpers.setStaticField(StreamActivity.class, "instance", activity);

        // A fresh call id, so the sessions of other tests never join this call.
        String callId = UUID.randomUUID().toString();
        Session session = new Session.Builder(activity, "key", callId).build();
        session.connect("token");
        Session peer = new Session.Builder(activity, "key", callId).build();
        peer.setSignalListener((s, type, data, connection) -> peerSignals.add(new String[]{type, data}));
        peer.connect("token");
        // getConnection is overridden so the accelerator reports the own session's connection.
        OTAcceleratorSession accelerator = new OTAcceleratorSession(activity, "key", callId) {
            @Override
            public Connection getConnection() {
                return session.getConnection();
            }
        };
        arView = new ArView(activity, accelerator, session, false);
        // This layout gives the 1000 by 500 size that coordinates are divided by.
        arView.layout(0, 0, 1000, 500);
        toolbar = new MainToolbar(activity);
        arView.attachToolbar(toolbar);
        // Turns on annotating, which every test needs before it picks a tool.
        toolbar.findViewById(R.id.annotate).performClick();
    }

    private void touch(int action, float x, float y) {
        // MotionEvent.obtain takes down time, event time, action, x, y and meta state, here zero.
        arView.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private Annotatable onlyAnnotation() {
        assertEquals(1, arView.getAnnotationsManager().getAll().size());
        return arView.getAnnotationsManager().getAll().values().iterator().next();
    }

    /**
     * Idles first so that queued signals are delivered, then parses the data of the newest one
     * after checking its type.
     */
    private JSONObject lastPeerSignal(String type) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        String[] signal = peerSignals.get(peerSignals.size() - 1);
        assertEquals(type, signal[0]);
        return new JSONObject(signal[1]);
    }

    @Test
    public void penPathIsHeldAndSent() throws Exception {
        toolbar.findViewById(R.id.draw_tool).performClick();
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 200, 150);
        touch(MotionEvent.ACTION_UP, 300, 200);

        Annotatable path = onlyAnnotation();
        assertEquals(Annotatable.AnnotationType.PATH, path.getType());
        // One point each for the down, move and up touches.
        assertEquals(3, path.getPath().getPoints().size());
        JSONObject signal = lastPeerSignal(ArView.Tool.PEN.toString());
        assertEquals(path.getAnnotationId(), signal.getString("id"));
        // Each x is divided by 1000 and each y by 500: (100,100), (200,150) and (300,200) become
        // 0.1,0.2, 0.2,0.3 and 0.3,0.4.
        assertEquals("[0.1,0.2,0.2,0.3,0.3,0.4]", signal.getJSONArray("points").toString());
    }

    @Test
    public void rectangleToolSendsItsCorners() throws Exception {
        toolbar.findViewById(R.id.draw_tool).performClick();
        toolbar.findViewById(R.id.tool_rectangle).performClick();
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 500, 400);
        touch(MotionEvent.ACTION_UP, 500, 400);

        // From down at (100,100) to up at (500,400), the rectangle has four corners plus the first
        // corner again to close it, giving five points. They are sent as a PEN signal.
        assertEquals(5, onlyAnnotation().getPath().getPoints().size());
        assertEquals("[0.1,0.2,0.5,0.2,0.5,0.8,0.1,0.8,0.1,0.2]",
                lastPeerSignal(ArView.Tool.PEN.toString()).getJSONArray("points").toString());
    }

    @Test
    public void textIsHeldAndSent() throws Exception {
        toolbar.findViewById(R.id.text_tool).performClick();
        // A lift with the text tool places an EditText as the view's first child. DONE commits the
        // text as an annotation and removes the field. The position is kept in view pixels (500),
        // not divided.
        touch(MotionEvent.ACTION_UP, 500, 250);
        EditText input = (EditText) arView.getChildAt(0);
        input.setText("valve");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);

        Annotatable text = onlyAnnotation();
        assertEquals(Annotatable.AnnotationType.TEXT, text.getType());
        assertEquals(500f, text.getText().getPositionX(), 0f);
        JSONObject signal = lastPeerSignal(ArView.Tool.TEXT.toString());
        assertEquals("valve", signal.getString("text"));
        assertEquals(0, arView.getChildCount());
    }

    @Test
    public void undoTakesBackTheLastOwnAnnotation() throws Exception {
        toolbar.findViewById(R.id.draw_tool).performClick();
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_UP, 300, 200);
        String id = onlyAnnotation().getAnnotationId();
        // Undo removes the own annotation and signals SIGNAL_UNDO with the annotation id as its
        // whole data.
        toolbar.findViewById(R.id.undo).performClick();

        assertTrue(arView.getAnnotationsManager().getAll().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ArView.SIGNAL_UNDO, peerSignals.get(peerSignals.size() - 1)[0]);
        assertEquals(id, peerSignals.get(peerSignals.size() - 1)[1]);
    }

    @Test
    public void peerPenSignalIsHeldUnderItsConnection() {
        // A pen signal from connection "peer" is held under that cid; its second point 0.5, 0.6
        // scales to 500, 300.
        arView.onSignalReceived(new SignalInfo<>("peer", "own", ArView.Tool.PEN.toString(),
                "{\"id\":\"p1\",\"color\":\"#FF0000\",\"lineWidth\":4,\"points\":[0.1,0.2,0.5,0.6]}"), false);

        Annotatable path = onlyAnnotation();
        assertEquals("peer", path.getCid());
        assertEquals(new PointF(500, 300), path.getPath().getPoints().get(1));
        // A SIGNAL_CLEAR from the same peer, with empty data, empties the manager.
        arView.onSignalReceived(new SignalInfo<>("peer", "own", ArView.SIGNAL_CLEAR, ""), false);
        assertTrue(arView.getAnnotationsManager().getAll().isEmpty());
    }

    /** The AR SDK takes the application's licence key (none here): its check refuses, and the screen says so. */
    @Test
    public void trackingStartedFromTheToolbarIsRefusedAtTheLicenceCheck() {
        // The activity was never created, so its toast and the private setup steps that tracking
        // needs are supplied by reflection.
        ReflectionHelpers.setField(activity, "toast", Toast.makeText(activity, "", Toast.LENGTH_LONG));
        ReflectionHelpers.callInstanceMethod(activity, "initEvvivo");
        ReflectionHelpers.callInstanceMethod(activity, "setupHeightSlider");
        arView.setAnnotationsListener(activity);
        toolbar.findViewById(R.id.toggle_tracking).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The failed start leaves the state at Initializing, and the screen shows the
        // state-change-failed toast.
        assertEquals(InstantTrackingState.Initializing, activity.getTrackingState());
        assertEquals(activity.getString(R.string.toast_tracking_statechange_failed), ShadowToast.getTextOfLatestToast());
    }
}
