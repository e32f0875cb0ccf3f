/*
 * Checks two things the application does outside its screens, under Robolectric, with a fresh
 * AppHost started before each test. In the first test a signed-in user's network drops and comes
 * back, and the application must start MqttService with the action "connect". In the second, a
 * boot broadcast must start Splash only when the build brand is RealWear. Both tests work through
 * Robolectric shadows. Network changes are driven through the callbacks the application registered
 * with ConnectivityManager. Results are read by popping the shadow application's queues of started
 * services and activities.
 */
package io.s2.passerelle.zaltaro.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowBuild;

import io.s2.passerelle.zaltaro.app.android.activity.Splash;
import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication;
import io.s2.passerelle.zaltaro.app.android.bean.User;
import io.s2.passerelle.zaltaro.app.android.messaging.MqttService;
import io.s2.passerelle.zaltaro.app.android.receiver.BootUpReceiver;

/** What the application joins besides its screens: the connectivity listener and the boot receiver. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ApplicationTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost().start();
    }

    @After
    public void tearDown() throws Exception {
    }

    @Test
    public void aLoggedInUserReconnectsToTheBrokerWhenTheNetworkComesBack() throws Exception {
        ZaltaRoApplication app = ZaltaRoApplication.getInstance();
        host.backend.addUser("anna", "secret", "Anna", "Smith");
        app.setServerUrl(host.backend.getUrl());
        host.signIn("anna", "secret");
        app.setUser(new User());
        app.setMqttHost(host.broker.host());
        app.setMqttPort(host.broker.port());
        // Empties the queue of services that login started, so that the poll below can only find a
        // start caused by the network change.
        while (shadowOf(app).getNextStartedService() != null) {
            // what logging in started
        }

        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Every registered callback gets a loss followed by a return of the same active network,
        // which plays a dropped and restored connection.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onLost(connectivity.getActiveNetwork());
            callback.onAvailable(connectivity.getActiveNetwork());
        }
        Intent command = null;
        // Polls up to 100 times at 20 ms, about two seconds, and idles the main looper each time
        // so that posted work runs. If no service starts, command stays null and the assertion
        // below fails with a NullPointerException.
        for (int i = 0; i < 100 && command == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            command = shadowOf(app).getNextStartedService();
        }
        assertEquals(MqttService.class.getName(), command.getComponent().getClassName());
        assertEquals("connect", command.getAction());
    }

    @Test
    public void bootStartsTheAppOnGlassesOnly() throws Exception {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // With the brand "generic" the receiver starts nothing, so the activity queue is still
        // empty.
        ShadowBuild.setBrand("generic");
        new BootUpReceiver().onReceive(host.application, boot);
        assertNull(shadowOf(host.application).getNextStartedActivity());

        // The same broadcast with the brand "RealWear" must start Splash.
        ShadowBuild.setBrand("RealWear");
        new BootUpReceiver().onReceive(host.application, boot);
        assertEquals(Splash.class.getName(),
                shadowOf(host.application).getNextStartedActivity().getComponent().getClassName());
    }
}
