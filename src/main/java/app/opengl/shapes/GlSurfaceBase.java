package app.opengl.shapes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;

import java.nio.ByteBuffer;

/**
 * A view that renders off screen at a fixed size on its own GL thread: each frame drawn by the
 * callbacks is read back, handed on as RGBA bytes (and as a snapshot when one was asked for), and
 * shown in the view. As with a GL surface view, the GL thread and surface end when the view leaves
 * its window and come back when it is attached again, so the view may move between layouts.
 */
public class GlSurfaceBase extends View {

    public interface RendererCallbacks {
        /** The frame just drawn, top row first. */
        void onPreviewFrame(byte[] data, int pixelFormat, int width, int height);

        void onCreate();

        void onDrawFrame();

        void onPauseRender();

        void onResumeRender();

        void onSurfaceChanged(int width, int height);

        void onSurfaceDestroyed();

        void onSnapshot(Bitmap snapshot);
    }

    private final int frameWidth;
    private final int frameHeight;
    private volatile int fps;
    private volatile RendererCallbacks callbacks;
    private Handler glHandler;
    private boolean detached;
    private EGLDisplay eglDisplay;
    private EGLContext eglContext;
    private EGLSurface eglSurface;
    private boolean created;
    private volatile boolean rendering;
    private volatile boolean snapshotRequested;
    private long lastFrameTime;
    private volatile Bitmap shown;
    private final Rect target = new Rect();

    public GlSurfaceBase(Context context, int width, int height, int fps) {
        super(context);
        this.frameWidth = width;
        this.frameHeight = height;
        this.fps = fps;
        startGlThread();
    }

    private void startGlThread() {
        HandlerThread thread = new HandlerThread("GlSurfaceBase");
        thread.start();
        glHandler = new Handler(thread.getLooper());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!detached) return;
        detached = false;
        startGlThread();
        glHandler.post(() -> {
            if (rendering) createSurface();
        });
    }

    /** Waits, as a GL surface view does, until the GL thread has released the surface and ended. */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        detached = true;
        glHandler.post(this::releaseSurface);
        glHandler.getLooper().quitSafely();
        try {
            glHandler.getLooper().getThread().join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void releaseSurface() {
        if (!created) return;
        created = false;
        if (callbacks != null) callbacks.onSurfaceDestroyed();
        EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(eglDisplay, eglSurface);
        EGL14.eglDestroyContext(eglDisplay, eglContext);
    }

    public void setRendererCallbacks(RendererCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /** Frames asked for much sooner than 1000 / fps ms after the last are skipped. */
    public void setFPS(int fps) {
        this.fps = fps;
    }

    public void requestSnapshot() {
        snapshotRequested = true;
    }

    public void pauseRendering() {
        glHandler.post(() -> {
            if (!rendering) return;
            rendering = false;
            if (callbacks != null) callbacks.onPauseRender();
        });
    }

    /** The GL surface is made on the first resume. */
    public void resumeRendering() {
        glHandler.post(() -> {
            if (rendering) return;
            if (!created) createSurface();
            rendering = true;
            if (callbacks != null) callbacks.onResumeRender();
        });
    }

    public void renderFrame() {
        glHandler.post(this::drawFrame);
    }

    private void createSurface() {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(eglDisplay, version, 0, version, 1);
        int[] attributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_DEPTH_SIZE, 16, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        EGL14.eglChooseConfig(eglDisplay, attributes, 0, configs, 0, 1, count, 0);
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, configs[0],
                new int[]{EGL14.EGL_WIDTH, frameWidth, EGL14.EGL_HEIGHT, frameHeight, EGL14.EGL_NONE}, 0);
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        created = true;
        if (callbacks != null) {
            callbacks.onCreate();
            callbacks.onSurfaceChanged(frameWidth, frameHeight);
        }
    }

    private void drawFrame() {
        RendererCallbacks current = callbacks;
        long now = System.currentTimeMillis();
        long period = 1000L / Math.max(fps, 1);
        // a tenth of slack, so a timer at the same rate is not halved by its jitter
        if (!rendering || current == null || now - lastFrameTime < period - period / 10) return;
        lastFrameTime = now;
        current.onDrawFrame();
        ByteBuffer pixels = ByteBuffer.allocateDirect(frameWidth * frameHeight * 4);
        GLES20.glReadPixels(0, 0, frameWidth, frameHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        // GL's rows run bottom up
        byte[] data = new byte[frameWidth * frameHeight * 4];
        int row = frameWidth * 4;
        for (int y = 0; y < frameHeight; y++) {
            pixels.position((frameHeight - 1 - y) * row);
            pixels.get(data, y * row, row);
        }
        current.onPreviewFrame(data, PixelFormat.RGBA_8888, frameWidth, frameHeight);
        Bitmap bitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(data));
        if (snapshotRequested) {
            snapshotRequested = false;
            current.onSnapshot(bitmap.copy(Bitmap.Config.ARGB_8888, false));
        }
        shown = bitmap;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap bitmap = shown;
        if (bitmap == null) return;
        target.set(0, 0, getWidth(), getHeight());
        canvas.drawBitmap(bitmap, null, target, null);
    }
}
