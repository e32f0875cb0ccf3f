package io.s2.passerelle.zaltaro.app.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import io.s2.passerelle.zaltaro.app.android.AppHost;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ScanActivityTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost().start();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    private static ScanActivity start(boolean barcodeMode) {
        // the beep's sound file as Robolectric's media player plays it
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        Intent intent = new Intent().putExtra("scanMode", barcodeMode);
        return Robolectric.buildActivity(ScanActivity.class, intent).setup().get();
    }

    @Test
    public void qrCodeReturnsToTheCaller() {
        ScanActivity activity = start(false);
        activity.handleResult(new Result("{\"accessToken\":\"abc\"}", null, null, BarcodeFormat.QR_CODE));

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("{\"accessToken\":\"abc\"}", shadow.getResultIntent().getStringExtra("qrCode"));
        assertNull(shadow.getResultIntent().getStringExtra("barcode"));
    }

    @Test
    public void barcodeModeReturnsTheCodeAndItsFormat() {
        ScanActivity activity = start(true);
        activity.handleResult(new Result("4006381333931", null, null, BarcodeFormat.EAN_13));

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("4006381333931", result.getStringExtra("barcode"));
        assertEquals("EAN_13", result.getStringExtra("barcodeFormat"));
    }

    @Test
    public void scanIsCancelledAfterThirtySeconds() {
        ScanActivity activity = start(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
