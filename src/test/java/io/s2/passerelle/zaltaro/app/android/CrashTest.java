/*
 * Tests crash handling in two steps under Robolectric. In the first test, an exception thrown on a
 * worker thread must come back on the main looper as a ThreadFailureException that carries the
 * thread's name and the original cause. In the second, handleCrash is invoked by reflection on a
 * signed-in session. It must schedule an alarm at least 14 s ahead whose intent relaunches Splash.
 * That intent is used to build Splash, and the test walks through its dialogs: the neutral button
 * opens the report dialog, the test types text, sends, and polls the backend's bugReports list.
 */
package io.s2.passerelle.zaltaro.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

import io.s2.passerelle.zaltaro.app.android.activity.Splash;
import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication;

/** Crash recovery: failures reach the main loop, a crash relaunches Splash, which offers the report. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CrashTest {
    /**
     * Searches the view tree depth first and returns the first EditText it meets, or null if there
     * is none. The instanceof check in the loop condition makes a view that is not a ViewGroup end
     * the loop at once.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void aFailureOnAnotherThreadLeavesTheMainLoop() throws Exception {
        AppHost host = new AppHost().start();
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("worker failed");
        }, "worker");
        worker.start();
        // The join ensures the worker's exception has been handled and its rethrow posted before
        // the main looper is idled.
        worker.join();
        try {
            // Idling runs the posted rethrow. If nothing was posted, the call returns normally and
            // fail is reached.
            shadowOf(Looper.getMainLooper()).idle();
            fail("the failure is thrown again on the main thread");
        } catch (ZaltaRoApplication.ThreadFailureException e) {
            assertEquals("worker", e.threadName);
            assertEquals("worker failed", e.getCause().getMessage());
        }
        host.stop();
    }

    @Test
    public void aCrashRelaunchesSplashWhichSendsTheReport() throws Exception {
        AppHost host = new AppHost().start();
        host.backend.addUser("anna", "secret", "Anna", "Smith");
        host.signIn("anna", "secret");
        // The main thread's handler hands a failure that left the main loop to handleCrash, then
        // loops again; under Robolectric nothing leaves the main loop, so it is called directly.
        Method handleCrash = ZaltaRoApplication.class.getDeclaredMethod("handleCrash", Throwable.class);
        // setAccessible lifts Java's access checks, so invoke works whatever handleCrash's
        // visibility is.
        handleCrash.setAccessible(true);
        handleCrash.invoke(ZaltaRoApplication.getInstance(), new IllegalStateException("boom"));

        ShadowAlarmManager alarms = shadowOf(host.application.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm relaunch = alarms.getNextScheduledAlarm();
        // The trigger is in elapsed-realtime terms. If the clock reads 100 at this check, the
        // alarm must be set for 14100 or later. The check runs after scheduling, so this is a
        // lower bound.
        assertTrue(relaunch.triggerAtTime >= SystemClock.elapsedRealtime() + 14000);
        // The alarm's PendingIntent keeps the Splash intent, and it is reused to build the
        // activity so that Splash sees what the crash handler put into it.
        Intent intent = shadowOf(relaunch.operation).getSavedIntent();
        assertEquals(Splash.class.getName(), intent.getComponent().getClassName());

        Robolectric.buildActivity(Splash.class, intent).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog report = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(report.getWindow().getDecorView()).setText("it stopped");
        report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits up to 40 polls of 50 ms, about two seconds, because the report reaches the backend
        // asynchronously.
        for (int i = 0; i < 40 && host.backend.bugReports.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, host.backend.bugReports.size());
        // The one report must carry both the user's text and the exception's message.
        assertTrue(host.backend.bugReports.get(0).contains("it stopped"));
        assertTrue(host.backend.bugReports.get(0).contains("boom"));
        host.stop();
    }
}
