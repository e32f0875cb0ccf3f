/*
 * Turns each incoming frame into a bitmap on the thread that delivers it and keeps only the latest
 * one with its rotation. The inner FrameView draws it on the UI thread: centred, rotated, scaled
 * to fit or fill, then zoomed and panned. Zoom, pan, fit and pause may change from any thread,
 * hence the volatile fields. A one-shot listener can take the next frame as a bitmap.
 */
package app.opengl.shapes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.View;

import com.opentok.android.BaseVideoRenderer;
import com.opentok.android.Stream;

import java.nio.ByteBuffer;

import d.b.a.a.a.a.annotation.ArView;

/**
 * Shows a stream's frames (RGBA, format 10, or NV21, format 1) in a view, turned by the frame's
 * rotation, fitted into the view or filling it, and zoomed and moved by the user.
 */
public class VideoRenderer extends BaseVideoRenderer implements VideoSource {
    /**
     * Only this format code goes to fromNv21; every other code goes to fromRgba.
     */
    private static final int FORMAT_NV21 = 1;
    private final Stream.StreamVideoType videoType;
    /**
     * Created in the constructor and returned by getView; it is the only view this renderer draws
     * to.
     */
    private final FrameView view;
    private volatile boolean fit;
    private volatile boolean paused;
    private volatile Bitmap bitmap;
    /**
     * Degrees the current bitmap is turned by when drawn, as its frame reported.
     */
    private volatile int rotation;
    private volatile float zoom = 1f;
    /**
     * Screen pixels added to the view centre before rotation, so panning moves in screen
     * directions whatever the frame's rotation; no bound is applied.
     */
    private volatile float panX, panY;
    private volatile FrameCallback listener;

    public VideoRenderer(Context context) {
        // Camera video that fills the view (fit false).
        this(context, Stream.StreamVideoType.StreamVideoTypeCamera, false);
    }

    /**
     * @param fit true to show the whole frame in the view, false to fill the view with it
     */
    public VideoRenderer(Context context, Stream.StreamVideoType videoType, boolean fit) {
        this.videoType = videoType;
        this.fit = fit;
        view = new FrameView(context);
    }

    /** Zoom factor from 1 (whole frame). */
    public void zoom(float zoom) {
        // Example: zoom(0.5f) stores 1, which shows the whole frame.
        this.zoom = Math.max(1f, zoom);
        view.postInvalidate();
    }

    /** Moves the zoomed frame by this many pixels. */
    public void pan(int x, int y) {
        // Adds to the offset rather than replacing it: pan(10, 0) twice moves the frame 20 pixels
        // right.
        panX += x;
        panY += y;
        view.postInvalidate();
    }

    public void resetZoom() {
        zoom = 1f;
        panX = 0;
        panY = 0;
        view.postInvalidate();
    }

    protected float getZoom() {
        return zoom;
    }

    @Override
    public void onFrame(Frame frame) {
        ByteBuffer buffer = frame.getBuffer();
        // Paused or empty frames are not shown, but they are still recycled below.
        if (!paused && buffer != null) {
            // Decoding runs on the delivering thread, not the UI thread.
            Bitmap next = frame.getFormat() == FORMAT_NV21
                    ? fromNv21(buffer, frame.getWidth(), frame.getHeight()) : fromRgba(buffer, frame.getWidth(), frame.getHeight());
            rotation = frame.getRotation();
            bitmap = next;
            FrameCallback callback = listener;
            // The listener is cleared before the call, so a callback that sets a new listener
            // keeps it for the following frame.
            if (callback != null) {
                listener = null;
                callback.onBitmap(next);
            }
            view.postInvalidate();
        }
        // Always recycled, whether the frame was shown or skipped.
        frame.recycle();
    }

    private static Bitmap fromRgba(ByteBuffer buffer, int width, int height) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // copyPixelsFromBuffer reads from the buffer's position, so it is rewound first; the
        // buffer must hold width*height*4 tightly packed bytes.
        buffer.rewind();
        result.copyPixelsFromBuffer(buffer);
        return result;
    }

    private static Bitmap fromNv21(ByteBuffer buffer, int width, int height) {
        // NV21 layout: a full-size Y plane, then one interleaved V,U byte pair for each 2 by 2
        // block of pixels.
        int[] argb = new int[width * height];
        int frameSize = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = (buffer.get(y * width + x) & 0xff) - 16;
                // Example with width 4 and height 2: frameSize is 8, and pixel (3, 1) reads V at 8
                // + 0*4 + 2 = 10 and U at 11; x & ~1 rounds x down to even, so both pixels of a
                // pair share one V,U pair.
                int uv = frameSize + (y >> 1) * width + (x & ~1);
                int v = (buffer.get(uv) & 0xff) - 128;
                int u = (buffer.get(uv + 1) & 0xff) - 128;
                // Fixed-point arithmetic with ten fractional bits: the coefficients are scaled by
                // 1024 and >> 10 divides the sums back down; luma below 0 after the offset is
                // floored at 0.
                int c = 1192 * Math.max(luma, 0);
                int r = clamp((c + 1634 * v) >> 10);
                int g = clamp((c - 833 * v - 400 * u) >> 10);
                int b = clamp((c + 2066 * u) >> 10);
                argb[y * width + x] = Color.rgb(r, g, b);
            }
        }
        // A new pixel array and a new bitmap are allocated for every frame.
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    @Override
    public void setStyle(String key, String value) {
        // Only the scale style is handled; any value other than fit switches to fill.
        if (STYLE_VIDEO_SCALE.equals(key)) {
            fit = STYLE_VIDEO_FIT.equals(value);
            view.postInvalidate();
        }
    }

    @Override
    public void onVideoPropertiesChanged(boolean videoEnabled) {
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void onPause() {
        // Frames that arrive while paused are dropped, and the last frame shown stays on screen.
        paused = true;
    }

    @Override
    public void onResume() {
        paused = false;
    }

    @Override
    public void setListener(FrameCallback callback) {
        listener = callback;
    }

    @Override
    public boolean isMirrored() {
        return false;
    }

    @Override
    public int getFrameWidth() {
        // Returns 0 until the first frame has been shown, like getFrameHeight.
        Bitmap current = bitmap;
        return current != null ? current.getWidth() : 0;
    }

    @Override
    public int getFrameHeight() {
        Bitmap current = bitmap;
        return current != null ? current.getHeight() : 0;
    }

    @Override
    public float getSurfaceWidth() {
        // View size in pixels, which is 0 before layout.
        return view.getWidth();
    }

    @Override
    public float getSurfaceHeight() {
        return view.getHeight();
    }

    @Override
    public boolean isRotated() {
        // Example: 90 and 270 give true, 0 and 180 give false; -90 also gives true, since -90 %
        // 180 is -90.
        return rotation % 180 != 0;
    }

    @Override
    public Stream.StreamVideoType getStreamVideoType() {
        return videoType;
    }

    @Override
    public boolean isFlipped() {
        return false;
    }

    @Override
    public void setArView(ArView arView) {
    }

    private class FrameView extends View {
        private final RectF target = new RectF();

        FrameView(Context context) {
            super(context);
            // Black shows wherever the frame leaves the view uncovered, as in fit mode.
            setBackgroundColor(Color.BLACK);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Read once, so a frame that arrives during the draw cannot change the size used.
            Bitmap current = bitmap;
            if (current == null) return;
            boolean turned = isRotated();
            // Width and height are swapped for a turned frame so the scale matches what is seen.
            // Example: a 640 by 480 frame at 90 degrees in a 1080 by 1920 view counts as 480 by
            // 640, giving scaleX 2.25 and scaleY 3; fit uses 2.25 and fill uses 3, each then
            // multiplied by zoom.
            float frameWidth = turned ? current.getHeight() : current.getWidth();
            float frameHeight = turned ? current.getWidth() : current.getHeight();
            float scaleX = getWidth() / frameWidth, scaleY = getHeight() / frameHeight;
            float scale = (fit ? Math.min(scaleX, scaleY) : Math.max(scaleX, scaleY)) * zoom;
            canvas.save();
            // Order matters: move to the view centre plus the pan, then rotate, then scale, so
            // rotation and scaling happen about the frame's centre.
            canvas.translate(getWidth() / 2f + panX, getHeight() / 2f + panY);
            canvas.rotate(rotation);
            canvas.scale(scale, scale);
            // The bitmap is placed centred on the origin in its own unrotated pixels; the canvas
            // transform does the rest.
            target.set(-current.getWidth() / 2f, -current.getHeight() / 2f, current.getWidth() / 2f, current.getHeight() / 2f);
            canvas.drawBitmap(current, null, target, null);
            canvas.restore();
        }
    }
}
