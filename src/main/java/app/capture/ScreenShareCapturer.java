/*
 * Streams the device screen as video frames. A MediaProjection renders into a virtual display
 * backed by an ImageReader, and the image listener on callbackHandler keeps only the newest frame
 * in frameData. A separate frame thread wakes every 1000 / fps ms and pushes that frame through
 * provideByteArrayFrame. On the UI thread it also reports size changes and shows a one-time
 * message to the activity. init must run before startCapture, because callbackHandler is created
 * on the thread that init starts. An orientation flip tears the display down and rebuilds it with
 * width and height swapped, while stopCapture releases the display and projection on the callback
 * thread.
 */
package app.capture;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import com.opentok.android.BaseVideoCapturer;

import io.s2.passerelle.zaltaro.app.android.activity.StreamActivity;
import io.s2.passerelle.zaltaro.app.android.annotations.MainToolbar;
import io.supportsquare.passerelle.zaltaro.R;

import d.b.a.a.a.a.annotation.ArView;
import app.util.ImageFrameListener;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class ScreenShareCapturer extends BaseVideoCapturer implements CaptureCallbacks {

    private MediaProjection mediaProjection;
    private int screenWidth;
    private int screenHeight;
    private int fps;
    private int dpi;
    /**
     * True between startCapture and stopCapture; both the frame loop and the image listener stop
     * acting once it is false.
     */
    private boolean capturing = false;
    /**
     * Set only when a virtual display was actually created, so stopCapture releases the projection
     * just once.
     */
    private boolean displayStarted = false;
    private int orientation = -1;
    /**
     * Cleared after the first frame is sent, so the loading state and message appear once per
     * capturer.
     */
    private boolean notifyPending = true;
    private StreamActivity activity;
    private Handler callbackHandler;
    private VirtualDisplay virtualDisplay;
    private static final String LOG_TAG = "screenshare-capturer";
    /**
     * Holds only the latest frame; frames that arrive between two ticks of the frame loop
     * overwrite each other and only the last is sent.
     */
    private FrameData frameData;
    private ImageReader imageReader;
    private HandlerThread frameThread;
    private boolean frameReady = false;
    private Handler frameHandler;
    /**
     * Starts at -1 so the first sent frame always differs and triggers a size notification.
     */
    private int frameWidth = -1;
    private int frameHeight = -1;
    // Pushes the latest captured frame to the stream at the target fps.
    private Runnable frameRunnable = new Runnable() {

        private void showNotification() {
            activity.setScreenShareLoading(false);
            activity.showMessage(activity.getString(R.string.screen_share_notification));
        }

        private void notifyFrameSize() {
            activity.onScreenShareFrameSizeChanged(frameData.getWidth(), frameData.getHeight());
        }

        @Override
        public void run() {

            if (capturing) {

                if (frameReady && frameData != null) {
                    // Compares against the size of the previously sent frame, e.g. 1080x1920 then
                    // 1920x1080 after rotation fires one notification.
                    if (frameWidth != frameData.getWidth() || frameHeight != frameData.getHeight()) {
                        activity.runOnUiThread(() -> notifyFrameSize());
                    }

                    frameWidth = frameData.getWidth();
                    frameHeight = frameData.getHeight();
                    // Format 10 matches the format declared in getCaptureSettings, and rotation is
                    // always 0 because the virtual display already follows the screen.
                    ScreenShareCapturer.this.provideByteArrayFrame(frameData.getData(), 10, frameWidth, frameHeight, 0, false);
                    // Cleared so the same buffer is not sent twice; later ticks send nothing until
                    // the listener stores a new frame.
                    frameReady = false;

                    if (notifyPending) {
                        activity.runOnUiThread(() -> showNotification());
                        notifyPending = false;
                    }
                }

                // Reschedules only while capturing, so clearing capturing ends the loop. fps must
                // be positive, and with fps 15 the delay is 1000 / 15 = 66 ms by integer division.
                frameHandler.postDelayed(frameRunnable, 1000 / fps);
            }
        }
    };

    public ScreenShareCapturer(StreamActivity streamActivity, MediaProjection mediaProjection, int screenWidth, int screenHeight, int screenDpi, int fps) {
        this.activity = streamActivity;
        this.mediaProjection = mediaProjection;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.dpi = screenDpi;
        this.fps = fps;
    }

    /**
     * Runs on callbackHandler (posted from stopCapture), the same thread the virtual display and
     * image callbacks were bound to.
     */
    private void releaseProjection() {
        if (virtualDisplay != null) virtualDisplay.release();
        if (mediaProjection != null) mediaProjection.stop();
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public boolean isDisplayStarted() {
        return displayStarted;
    }

    /**
     * Acts only while a display is running and the orientation value really changed. Dimensions
     * are swapped only when they disagree with the new orientation, e.g. 1080x1920 going landscape
     * becomes 1920x1080.
     */
    public void onOrientationChanged(int newOrientation) {
        if (orientation != newOrientation && displayStarted) {
            orientation = newOrientation;
            // Restart the capture with swapped dimensions when the screen orientation flips.
            if ((newOrientation == Configuration.ORIENTATION_LANDSCAPE && screenWidth < screenHeight)
                    || (newOrientation == Configuration.ORIENTATION_PORTRAIT && screenWidth > screenHeight)) {
                // capturing must be false before startCapture, which returns -1 while it is true;
                // it also makes hasImage reject frames from the old reader.
                capturing = false;
                frameHandler.removeCallbacks(frameRunnable);
                virtualDisplay.release();
                // The reader is closed here because startCapture always builds a new one at the
                // swapped size.
                imageReader.close();
                imageReader = null;
                int tempWidth = screenWidth;
                screenWidth = screenHeight;
                screenHeight = tempWidth;
                startCapture();
            }
        }
    }

    @Override
    public void destroy() {
        // Stops capture first so the loop stops rescheduling, then removes any pending tick before
        // quitting the frame thread.
        stopCapture();
        frameHandler.removeCallbacks(frameRunnable);
        frameHandler = null;
        frameThread.quit();
        frameThread = null;
    }

    @Override
    public int getCameraIndex() {
        throw new UnsupportedOperationException();
    }

    @Override
    public CaptureSettings getCaptureSettings() {
        CaptureSettings settings = new CaptureSettings();
        settings.format = 10;
        // Reports 30 fps regardless of the fps field, which only drives the frame loop delay.
        settings.fps = 30;
        settings.width = getScreenWidth();
        settings.height = getScreenHeight();
        settings.expectedDelay = 500;
        return settings;
    }

    @Override
    public void init() {
        // Creates a looper thread whose handler receives virtual display and image callbacks.
        // callbackHandler is assigned on that thread, so it is set only once the thread has run.
        Thread t = new Thread() {
            public void run() {
                Looper.prepare();
                callbackHandler = new Handler();
                Looper.loop();
            }
        };
        t.start();
    }

    @Override
    public boolean isCaptureStarted() {
        return capturing;
    }

    @Override
    public void switchToCamera(int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void setFps(int fps) {
        this.fps = fps;
    }

    @Override
    public boolean isRestartPending() {
        return false;
    }

    @Override
    @SuppressLint("WrongConstant")
    public int startCapture() {
        // Returns -1 when already capturing, 0 otherwise.
        if (capturing) return -1;

        // Without a projection no display is built, but the frame loop still starts and simply
        // finds no frame to send.
        if (mediaProjection != null) {
            // RGBA_8888 at the current screen size, with up to 5 images held by the reader at
            // once.
            imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 5);

            virtualDisplay =
                    mediaProjection.createVirtualDisplay("screencap", screenWidth, screenHeight, dpi,
                            DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY | DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                            imageReader.getSurface(), null, callbackHandler);

            imageReader.setOnImageAvailableListener(new ImageFrameListener(imageReader) {

                private void clickScreenShareButton() {
                    ArView arView = activity.getArView();
                    if (arView != null) {
                        MainToolbar toolbar = arView.getToolbar();
                        if (toolbar != null) {
                            ImageButton btn = toolbar.getToggleScreenShareBtn();
                            if (btn != null) {
                                btn.setEnabled(true);
                                btn.performClick();
                            }
                        }
                    }
                }

                @Override
                public void onImageError(Exception e) {
                    Log.e(LOG_TAG, "Error processing screen capture frame", e);
                    Toast.makeText(activity, activity.getString(R.string.error_processing_screen_capture_frame), Toast.LENGTH_LONG).show();
                    stopCapture();

                    if (activity != null) {
                        activity.runOnUiThread(() -> clickScreenShareButton());
                    }
                }

                @Override
                public void onImageBytes(byte[] bytes, int width, int height, int rowStride, int pixelStride, int rotation) {
                    // Replaces the previous frame and raises frameReady for the frame loop to pick
                    // up on its next tick.
                    frameData = new FrameData(bytes, width, height, rowStride, pixelStride, rotation);
                    frameReady = true;
                }

                @Override
                public boolean hasImage(Image i) {
                    // Frames that come in after capturing is cleared are not processed.
                    return super.hasImage(i) && capturing;
                }
            }, callbackHandler);

            displayStarted = true;
        }

        capturing = true;

        // The frame thread is created once and reused across restarts such as orientation flips;
        // destroy is what quits it.
        if (frameThread == null) {
            frameThread = new HandlerThread("ScreenShareFrameHandlerThead");
            frameThread.start();
            frameHandler = new Handler(frameThread.getLooper());
        }

        frameHandler.postDelayed(frameRunnable, 1000 / fps);
        return 0;
    }

    @Override
    public int stopCapture() {
        try {
            // displayStarted is cleared before posting, so a repeated stopCapture does not release
            // the projection twice.
            if (displayStarted) {
                displayStarted = false;
                callbackHandler.post(() -> releaseProjection());
            }
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "Failed to stop screen share", e);
            return -1;
        }

        // The frame loop is stopped even when no display was started.
        capturing = false;
        frameHandler.removeCallbacks(frameRunnable);
        return 0;
    }
}
