package io.s2.passerelle.zaltaro.app.android.activity;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.tellatec.smartglass.service.TellatecServiceInstaller;

import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication;
import io.s2.passerelle.zaltaro.app.android.bean.User;
import io.s2.passerelle.zaltaro.app.android.service.CallService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = StreamActivityTest.GlassesHostApplication.class, instrumentedPackages = {"io.s2.passerelle.zaltaro.app.android"})
public class StreamActivityTest {

    /** The application with the stand-in glasses host handed to Robolectric before it binds. */
    public static class GlassesHostApplication extends ZaltaRoApplication {
        @Override
        public void onCreate() {
            TellatecServiceInstaller.install(this);
            super.onCreate();
        }
    }

    private StreamActivity activity;

    @Before
    public void startCallScreen() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CallService.class),
                Robolectric.buildService(CallService.class).create().get().onBind(new Intent(app, CallService.class)));
        User user = new User();
        user.setId("7");
        ZaltaRoApplication.getInstance().setUser(user);
        activity = Robolectric.buildActivity(StreamActivity.class, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withoutAStartCodeTheScannerIsAskedForOne() {
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(1, scan.requestCode);
    }

    @Test
    public void voiceCommandsOpenAndCloseTheChat() {
        StreamVoiceCmdReceiver voice = new StreamVoiceCmdReceiver(activity);
        voice.onVoiceCommand(activity, "openChat", "");
        assertTrue(activity.chatOpen);
        assertEquals(View.VISIBLE, StreamActivity.getChatLayout(activity).getVisibility());
        voice.onVoiceCommand(activity, "closeChat", "");
        assertFalse(activity.chatOpen);
        assertEquals(View.GONE, StreamActivity.getChatLayout(activity).getVisibility());
    }
}
