/*
 * Each test starts its own AppHost and launches Splash. One host runs on the M300 model without
 * glasses, the other is the default host with glasses. Each test speaks "Show help" and compares
 * the message of the latest alert dialog with the expected command list. The @After method stops
 * whichever host the test started.
 */
package io.s2.passerelle.zaltaro.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import app.voice.VoiceCommand;
import io.s2.passerelle.zaltaro.app.android.activity.Splash;

/** A new user asks Splash for its voice help on the M300 and with the glasses: it lists the commands heard there. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SplashVoiceTest {
    private AppHost host;

    @After
    public void stop() throws Exception {
        host.stop();
    }

    private static String shownHelp() {
        // The help dialog is posted to the main looper, so it only exists after idling.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void onTheM300ShowHelpListsSplashsCommands() throws Exception {
        // The model is set before the host starts and before Splash is built, so both read it as
        // m300.
        ShadowBuild.setModel("m300");
        host = new AppHost().withoutGlasses().start();
        Robolectric.buildActivity(Splash.class).setup();
        // The wearer has the glasses' speech service listen.
        VoiceCommand.setListening(true);
        // say returns true when the command was recognised. Without glasses the help lists every
        // Splash command, one per line, each ending in a newline.
        assertTrue(VoiceCommand.say("Show help"));
        assertEquals("Settings\nScan start code\nLog in\nLog out\nContacts\nShow help\n", shownHelp());
    }

    @Test
    public void withTheGlassesShowHelpListsTheHelpCommand() throws Exception {
        host = new AppHost().start();
        Robolectric.buildActivity(Splash.class).setup();
        // With the glasses, the dialog lists only the help command.
        assertTrue(host.glasses.say("Show help"));
        assertEquals("Show help\n", shownHelp());
    }
}
