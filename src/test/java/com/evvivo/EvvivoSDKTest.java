/*
 * Starts the AR SDK without a licence key and checks how it refuses. The tracker will not start
 * tracking and reports the failure to its listener. Nothing reaches the render-extension consumer.
 * Native plugin registration reports one error. A dynamic proxy records each listener call as its
 * method name and argument array, so the test can assert that exactly one callback came.
 */
package com.evvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.evvivo.common.EvvivoError;
import com.evvivo.tracker.InstantTracker;
import com.evvivo.tracker.InstantTrackerConfiguration;
import com.evvivo.tracker.InstantTrackerListener;
import com.evvivo.tracker.InstantTrackingState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EvvivoSDKTest {

    /** As the call screen starts AR: no licence key here, so tracking is refused and reported. */
    @Test
    public void startingTrackingIsRefusedAtTheLicenceCheck() {
        Context context = RuntimeEnvironment.getApplication();
        List<Object> renderExtensions = new ArrayList<>();
        // The constructor takes a consumer for render extensions; collecting them into a list lets
        // the last checks confirm that none were handed over.
        EvvivoSDK sdk = new EvvivoSDK(renderExtensions::add);
        NativeStartupConfiguration configuration = new NativeStartupConfiguration();
        // The null key is what the licence check refuses below.
        configuration.setLicenseKey(null);
        sdk.onCreate(context, context, configuration);

        List<Object[]> calls = new ArrayList<>();
        // A java.lang.reflect.Proxy implements the whole listener interface in one handler; every
        // call, whatever the method, is appended to calls.
        InstantTrackerListener listener = (InstantTrackerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{InstantTrackerListener.class}, (proxy, method, args) -> {
                    calls.add(new Object[]{method.getName(), args});
                    return null;
                });
        InstantTracker tracker = sdk.getTrackerManager().createInstantTracker(listener, new InstantTrackerConfiguration());
        assertFalse(tracker.canStartTracking());
        // Tracking is requested even though canStartTracking is false; that request produces the
        // single onStateChangeFailed callback checked next.
        tracker.setState(InstantTrackingState.Tracking);

        assertEquals(1, calls.size());
        assertEquals("onStateChangeFailed", calls.get(0)[0]);
        // In the recorded arguments, index 1 is the requested state and index 2 the EvvivoError
        // whose domain names the licence check.
        Object[] args = (Object[]) calls.get(0)[1];
        assertEquals(InstantTrackingState.Tracking, args[1]);
        assertEquals("License", ((EvvivoError) args[2]).getDomain());
        assertEquals(0, renderExtensions.size());

        List<Exception> pluginErrors = new ArrayList<>();
        // Failures go to the consumer instead of being thrown; exactly one is expected.
        sdk.getPluginManager().registerNativePlugins("evvivoPlugins", "simple_input_plugin", pluginErrors::add);
        assertEquals(1, pluginErrors.size());
    }
}
