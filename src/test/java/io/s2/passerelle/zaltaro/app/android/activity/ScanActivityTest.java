/*
 * Tests ScanActivity with a started host and no signed-in user. start prepares Robolectric's media
 * player for the beep and builds the activity, with the scanMode extra choosing barcode mode when
 * true. The QR test feeds a synthetic camera frame through the real scanner view and decoder. The
 * barcode test calls handleResult directly. The timeout test only advances the main looper's
 * clock.
 */
package io.s2.passerelle.zaltaro.app.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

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
import java.util.Arrays;

import io.s2.passerelle.zaltaro.app.android.AppHost;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ScanActivityTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost().withoutGlasses().start();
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
    public void aQrCodeHeldIntoTheViewFinderReturnsToTheCaller() throws Exception {
        ScanActivity activity = start(false);
        // The scanner view is the first child of the content frame, because the activity sets it
        // as its whole content.
        ZXingScannerView scanner = (ZXingScannerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        Camera camera = Camera.open(0);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The scanner opens the back camera on its own thread, then lays out its view finder.
        AppHost.waitFor(() -> scanner.getFramingRectInPreview(size.width, size.height) != null);
        Rect finder = scanner.getFramingRectInPreview(size.width, size.height);
        // The code is drawn at exactly the finder's size, so it fills the area the scanner
        // decodes.
        BitMatrix code = new QRCodeWriter().encode("{\"accessToken\":\"abc\"}", BarcodeFormat.QR_CODE, finder.width(), finder.height());
        // A preview frame in the camera's default YUV layout is width×height luminance bytes
        // followed by half as many chroma bytes. For example, 640×480 gives 307200 + 153600 =
        // 460800 bytes. Value 128 makes every pixel mid grey.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < finder.height(); y++) {
            for (int x = 0; x < finder.width(); x++) {
                // Only the luminance plane is written, at the finder's offset: set modules become
                // 0 (black) and the rest 255 (white). Row y, column x lands at (top + y) × width +
                // left + x.
                frame[(finder.top + y) * size.width + finder.left + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        // Hands the frame to the scanner the way the camera's preview callback would.
        scanner.onPreviewFrame(frame, camera);
        AppHost.waitFor(activity::isFinishing);

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("{\"accessToken\":\"abc\"}", shadow.getResultIntent().getStringExtra("qrCode"));
        // QR mode returns the text under qrCode and leaves barcode unset.
        assertNull(shadow.getResultIntent().getStringExtra("barcode"));
    }

    @Test
    public void barcodeModeReturnsTheCodeAndItsFormat() {
        ScanActivity activity = start(true);
        // No camera is involved here; the result has no raw bytes and no points, only text and
        // format.
        activity.handleResult(new Result("4006381333931", null, null, BarcodeFormat.EAN_13));

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("4006381333931", result.getStringExtra("barcode"));
        assertEquals("EAN_13", result.getStringExtra("barcodeFormat"));
    }

    @Test
    public void scanIsCancelledAfterThirtySeconds() {
        ScanActivity activity = start(false);
        // Advancing 31 s of the main looper's clock runs the delayed cancel that falls after
        // thirty seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
