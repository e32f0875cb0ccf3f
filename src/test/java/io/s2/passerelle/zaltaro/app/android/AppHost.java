package io.s2.passerelle.zaltaro.app.android;

import android.app.Application;
import android.content.ComponentName;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.tellatec.smartglass.service.TellatecService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;

import java.lang.reflect.Method;

import io.s2.passerelle.zaltaro.app.android.messaging.LocalBroker;
import io.s2.passerelle.zaltaro.backend.BackendMessaging;
import io.s2.passerelle.zaltaro.backend.BackendServer;

/**
 * The host's part of a start under Robolectric: the glasses' service app (there before the
 * application binds to it), the MQTT broker and the backend (its HTTP and MQTT sides) on
 * loopback, and the app's server setting pointing at that backend. Test classes that use it run with
 * {@code @LazyApplication(LazyApplication.LazyLoad.ON)}, so that the application is created after
 * {@link #start()} has registered the glasses.
 */
public final class AppHost {
    public final TellatecService glasses = new TellatecService();
    public final LocalBroker broker = new LocalBroker();
    public BackendServer backend;
    public BackendMessaging messaging;
    public Application application;

    public AppHost start() throws Exception {
        ShadowInstrumentation instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        Method register = ShadowInstrumentation.class.getDeclaredMethod(
                "setComponentNameAndServiceForBindService", ComponentName.class, IBinder.class);
        register.setAccessible(true);
        register.invoke(instrumentation, new ComponentName(TellatecService.PACKAGE, TellatecService.CLASS), glasses);
        broker.start();
        messaging = new BackendMessaging(broker.url()).start();
        backend = new BackendServer(broker.host(), broker.port()).start();
        application = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(application).edit()
                .putString("server", backend.getUrl()).commit();
        return this;
    }

    public void stop() throws Exception {
        messaging.stop();
        backend.stop();
        broker.stop();
    }
}
