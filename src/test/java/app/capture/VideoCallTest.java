package app.capture;

import android.app.Application;
import android.os.Looper;

import com.opentok.android.Connection;
import com.opentok.android.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoCallTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Session connect(String sessionId, List<String> received) {
        Session session = new Session.Builder(app, "key", sessionId).build();
        session.setSignalListener((s, type, data, connection) -> received.add(type + " " + data + " " + connection.getConnectionId()));
        session.connect("token");
        return session;
    }

    @Test
    public void aSignalReachesEverySessionOfTheSameIdOnly() {
        List<String> caller = new ArrayList<>(), callee = new ArrayList<>(), other = new ArrayList<>();
        Session sender = connect("call-1", caller);
        connect("call-1", callee);
        connect("call-2", other);

        sender.sendSignal("text", "hello");
        shadowOf(Looper.getMainLooper()).idle();

        Connection from = sender.getConnection();
        assertEquals(List.of("text hello " + from.getConnectionId()), callee);
        assertEquals(callee, caller);
        assertEquals(List.of(), other);
    }
}
