/*
 * Runs as a single test. It starts a host, adds the user from the system property, builds Splash
 * and follows at most one activity it starts. It then idles the main looper for about three
 * seconds so that asynchronous replies can land. In native graphics mode it draws the screen's
 * decor view into an ARGB bitmap, writes it as a PNG and prints a one-line summary before stopping
 * the host.
 */
package io.s2.passerelle.zaltaro.app.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.FileOutputStream;

import io.s2.passerelle.zaltaro.app.android.activity.Splash;

/**
 * The start command (README): Robolectric is the Android host. It starts the stand-ins on
 * loopback (glasses host, MQTT broker, backend with the user given by -Duser=name:password),
 * points the server setting at the backend, creates the application, launches Splash, and saves
 * the screen it shows as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost().start();
        // Splits on every colon: "a:b:c" gives the user "a" and the password "b". A value with no
        // colon has no second element, so the next line throws ArrayIndexOutOfBoundsException.
        String[] user = System.getProperty("user", "demo:demo").split(":");
        // The username doubles as the first name, and the last name is empty.
        host.backend.addUser(user[0], user[1], user[0], "");
        Activity screen = Robolectric.buildActivity(Splash.class).setup().get();
        // With nobody logged in, Splash hands on to the login screen: that is what the user sees.
        Intent next = shadowOf(screen).getNextStartedActivity();
        if (next != null) {
            // The started activity is built with its own intent so that it receives that intent's
            // extras. The class is loaded by name, which needs an unchecked cast.
            screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
        }
        // Replies of the app's services and the backend arrive on the main looper: let them in.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View view = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. createBitmap rejects a width or height
        // of zero.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory. If target is missing there,
        // FileOutputStream throws FileNotFoundException.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + screen.getClass().getSimpleName() + " against " + host.backend.getUrl()
                + "; screen saved as " + png.getAbsolutePath());
        host.stop();
    }
}
