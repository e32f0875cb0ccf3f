package io.s2.passerelle.zaltaro.app.android;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import io.s2.passerelle.zaltaro.app.android.activity.StreamActivity;
import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication;

/**
 * The Robolectric host has none of the app's native libraries (keys, AR plugins), and Robolectric
 * does not stub System.loadLibrary: these shadows leave out the static initializers that load
 * them. Use with {@code @Config(shadows = {NativeLibraryShadows.Application.class,
 * NativeLibraryShadows.Stream.class})}.
 */
public final class NativeLibraryShadows {

    @Implements(ZaltaRoApplication.class)
    public static class Application extends ShadowApplication {
        @Implementation
        protected static void __staticInitializer__() {
            ZaltaRoApplication.TAG = "ZaltaRoApplication";
        }
    }

    @Implements(StreamActivity.class)
    public static class Stream extends ShadowActivity {
        @Implementation
        protected static void __staticInitializer__() {
        }
    }
}
