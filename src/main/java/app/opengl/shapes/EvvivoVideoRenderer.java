package app.opengl.shapes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.opentok.android.BaseVideoRenderer;
import com.opentok.android.Stream;
import com.evvivo.camera.CameraManager;
import com.evvivo.common.rendering.RenderExtension;

import d.b.a.a.a.a.annotation.Annotatable;
import d.b.a.a.a.a.annotation.ArView;

import io.s2.passerelle.zaltaro.app.android.activity.StreamActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * OpenTok video renderer that draws the Evvivo render extension together with
 * renderable objects, overlays and surface objects onto its own OpenGL view.
 */
public class EvvivoVideoRenderer extends BaseVideoRenderer implements VideoSource, CameraManager.FovChangedListener {
  private static final String TAG = "EvvivoVideoRenderer";
  /**
   * The default FPS of EvvivoVideoRenderer.
   */
  public static final int DEFAULT_FPS = 30;
  /**
   * The default width of EvvivoVideoRenderer.
   */
  public static final int DEFAULT_WIDTH = 1280;
  /**
   * The default height of EvvivoVideoRenderer.
   */
  public static final int DEFAULT_HEIGHT = 720;
  private int width = DEFAULT_WIDTH, height = DEFAULT_HEIGHT;
  private Context context;
  private ArView arView;

  private RendererView view;

  /**
   * The Evvivo render extension drawn by this renderer.
   */
  private RenderExtension extension;

  private RenderTimer timer;
  private GlRenderer glRenderer;
  private FrameCallback listener;
  private ReentrantLock frameLock = new ReentrantLock();

  public static class GlRenderer implements GLSurfaceView.Renderer {
    private int width, height;
    private final float[] projectionMatrix = new float[16];
    private Map<String, RenderableObject> objects = Collections.synchronizedMap(new TreeMap<String, RenderableObject>());
    private Map<String, RenderableObject> surfaceObjects = new TreeMap<String, RenderableObject>();
    private Map<String, RenderableObject> overlays = new TreeMap<String, RenderableObject>();
    private Map<String, RenderableObject> overlayAnnotations = new TreeMap<String, RenderableObject>();

    private RenderExtension extension;
    private Context context;
    private boolean separatedRendering;
    private boolean separateLogic;
    private volatile boolean drawingEnabled = true;

    private ArView arView;

    /**
     * Creates a new renderer instance.
     *
     * @param extension The render extension to use
     * @param separateLogic Separate OpenGL draw calls from logic updates
     */
    private GlRenderer(Context context, RenderExtension extension, boolean separateLogic) {
      this.context = context;
      this.extension = extension;
      this.separateLogic = separateLogic;

      if(extension != null){
        // The extension is always put into separated mode, whatever separateLogic is. Whether
        // onUpdate runs per frame is decided in onDrawFrame.
        extension.useSeparatedRenderAndLogicUpdates();
      }
    }

    private synchronized Collection<RenderableObject> listOverlayAnnotations() {
      // This returns a copy taken under the lock, so callers and the draw loop can iterate while
      // other threads put or remove entries.
      return new ArrayList(overlayAnnotations.values());
    }

    private synchronized RenderableObject findOverlay(String overlayId) { return overlays.get(overlayId); }

    private synchronized Collection<RenderableObject> listOverlays() {
      return new ArrayList(overlays.values());
    }

    private synchronized RenderableObject findSurfaceObject(String id) { return surfaceObjects.get(id); }

    private synchronized Collection<RenderableObject> listSurfaceObjects() {
      return new ArrayList(surfaceObjects.values());
    }

    private void applyProjection(float verticalFov) {
      // Without a surface size the aspect ratio would divide by zero. The FOV is then ignored, and
      // the matrix stays as it was until the next FOV change after onSurfaceChanged.
      if(width == 0 || height == 0)
        return;

      // With a 1280x720 surface the aspect is 1280/720 ≈ 1.78. The near and far planes are 0.05
      // and 5000 in scene units.
      Matrix.perspectiveM(projectionMatrix, 0, verticalFov, ((float) width) / ((float) height), 0.05f, 5000f);
    }

    private synchronized void removeObject(String id) {
      objects.remove(id);
    }

    private synchronized void removeOverlay(String id) {
      overlays.remove(id);
      overlayAnnotations.remove(id);
    }

    private synchronized void removeSurfaceObject(String id) {
      surfaceObjects.remove(id);
    }

    private synchronized void putObject(String id, RenderableObject object) {
      objects.put(id, object);
      // Every stored object shares this one array. applyProjection rewrites it in place, so a FOV
      // change reaches all objects without re-putting them.
      object.projectionMatrix = projectionMatrix;
    }

    private synchronized void putOverlay(String id, RenderableObject object, RenderableObject annotation) {
      overlays.put(id, object);
      object.projectionMatrix = projectionMatrix;
      // A null annotation leaves any annotation already stored under this id in place.
      // removeOverlay and clearOverlays drop both.
      if(annotation != null) {
        overlayAnnotations.put(id, annotation);
        annotation.projectionMatrix = projectionMatrix;
      }
    }

    private synchronized void putSurfaceObject(String id, RenderableObject object) {
      surfaceObjects.put(id, object);
      object.projectionMatrix = projectionMatrix;
    }

    public void setArView(ArView arView) {
      this.arView = arView;
    }

    /**
     * Enables/disables separated rendering of objects.
     * @param enable true if separated rendering should be enabled
     */
    public void setSeparatedRendering(boolean enable){
      separatedRendering = enable;
    }

    private synchronized void clearObjects() {
      objects.clear();
    }

    private synchronized void clearOverlays() {
      overlays.clear();
      overlayAnnotations.clear();
    }

    private synchronized void clearSurfaceObjects() {
      surfaceObjects.clear();
    }

    private synchronized RenderableObject findObject(String id) {
      return objects.get(id);
    }

    private synchronized Collection<RenderableObject> listObjects() {
      return new ArrayList(objects.values());
    }

    private synchronized RenderableObject findOverlayAnnotation(String id) {
      return overlayAnnotations.get(id);
    }


    /**
     * Callback for rendering of a new frame.
     */
    @Override
    public void onDrawFrame(GL10 gl10) {
      GLES20.glClearColor(0.f, 0.f, 0.f, 1);
      GLES20.glClearDepthf(1.0f);
      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);	// clear color and depth buffer

      try {
        // The buffers are already cleared, so a renderer without an extension produces black
        // frames.
        if (extension == null) return;

        // Logic runs here unless both flags are true. In that case the extension is already in
        // separated mode and nothing in this method calls onUpdate, so logic updates must be
        // driven from elsewhere.
        if(!separatedRendering || !separateLogic)
          extension.onUpdate();

        extension.onDrawFrame(gl10);
        if (!drawingEnabled) return;

        // The draw order is overlay annotations, overlays, objects, then surface objects.
        // Reordering these loops changes which layer is drawn last.
        for (RenderableObject overlayAnnotation : listOverlayAnnotations()) {
          overlayAnnotation.draw();
        }

        for (RenderableObject overlay : listOverlays()) {
          overlay.draw();
        }

        for (Iterator<RenderableObject> iterator = listObjects().iterator(); iterator.hasNext(); ) {
          RenderableObject object = iterator.next();

          // Expired objects are not drawn, and if they carry an annotation it is removed through
          // arView.
          if (!object.isExpired()) {
            object.draw();
          } else {
            objects.values().remove(object);
            if (object instanceof Annotatable && arView != null) {
              arView.getAnnotationsManager().remove(((Annotatable) object).getAnnotationId());
            }
          }
        }
        for (RenderableObject object : listSurfaceObjects()) object.draw();
      } catch (Throwable t) {
        Log.e(TAG, "Exception on the OpenGL thread", t);
      }
    }

    /**
     * Handles surface changes.
     */
    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
      GLES20.glViewport(0, 0, width, height);

      // The size is stored before the extension check, so getSurfaceWidth and getSurfaceHeight
      // work even without an extension.
      this.width = width;
      this.height = height;

      if (extension == null) return;
      extension.onSurfaceChanged(unused, width, height);
    }

    /**
     * Called when a GL surface is created.
     * @param gl10
     * @param eglConfig
     */
    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
      GLES20.glClearColor(0f, 0f, 0f, 1f);
      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

      if (extension == null) return;
      extension.onSurfaceCreated(gl10, eglConfig);

      // The objects are recreated only after the extension's own surface setup, and only when an
      // extension exists.
      for (RenderableObject overlayAnnotation : listOverlayAnnotations()) overlayAnnotation.recreate();
      for (RenderableObject overlay : listOverlays()) overlay.recreate();
      for (RenderableObject object : listObjects()) object.recreate();
      for (RenderableObject surfaceObject: listSurfaceObjects()) surfaceObject.recreate();
    }
  }

  public class RendererView extends GlSurfaceBase implements GlSurfaceBase.RendererCallbacks {
    private GestureDetector gestureDetector;

    public RendererView(Context viewContext, int width, int height, boolean separateLogic) {
      super(viewContext, width, height, DEFAULT_FPS);

      // setup our renderer
      glRenderer = new GlRenderer(context, extension, separateLogic);
      setRendererCallbacks(this);

      gestureDetector = new GestureDetector(viewContext, new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
          // Double taps are only reported when the view context is a StreamActivity. Otherwise the
          // tap is left unhandled.
          if(viewContext instanceof StreamActivity){
            ((StreamActivity)viewContext).onRendererDoubleTapped();

            return true;
          }
          return false;
        }
      });
    }


    private void deliverSnapshot(FrameCallback target, Bitmap snapshot) {
      target.onBitmap(snapshot);
    }

    @Override
    public void onPreviewFrame(byte[] data,int pixelFormat,int width,int height){
      if(context instanceof StreamActivity)
        ((StreamActivity)context).processPreviewFrame(data,10, width, height);
    }

    @Override
    public void onCreate(){
      // GlSurfaceBase supplies no GL10 or EGLConfig, so the extension receives nulls here and in
      // onSurfaceChanged and onDrawFrame.
      glRenderer.onSurfaceCreated(null, null);
    }

    @Override
    public void onDrawFrame(){
      glRenderer.onDrawFrame(null);
    }

    @Override
    public void onPauseRender() {
      extension.onPause();
    }

    @Override
    public void onResumeRender() {
      extension.onResume();
    }

    @Override
    public void onSurfaceChanged(int width, int height){
      glRenderer.onSurfaceChanged(null, width, height);
    }

    @Override
    public void onSurfaceDestroyed() {
    }

    @Override
    public void onSnapshot(final Bitmap snapshot) {
      final FrameCallback target = listener;
      if (target != null) {
        ((Activity) context).runOnUiThread(new Runnable() {
          @Override
          public void run() {
            deliverSnapshot(target, snapshot);
          }
        });

        listener = null;
      }
    }

    /**
     * Forwards touches to the AR view first; unhandled touches are ignored while the toolbar is shown,
     * otherwise they go to the double-tap detector.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent motionEvent) {
      if(arView != null){
        if(arView.handleTouchEvent(motionEvent, true)){
          return true;
        }

        LinearLayout toolbar = arView.getToolbar();

        if(toolbar != null && toolbar.getVisibility() == View.VISIBLE){
          return true;
        }

        gestureDetector.onTouchEvent(motionEvent);

        // While arView is set, every event is consumed, so the gesture detector sees whole
        // sequences. With no arView, returning false makes Android stop sending the rest of that
        // gesture.
        return true;
      }

      return false;
    }
  }

  /**
   * The view to render Evvivo to so we can capture it as our video source
   * @param context The Activity Context
   * @param extension The render extension to use
   * @param width The number of pixels per row of the plane
   * @param height The number of pixels per column of the plane
   * @param separateLogic Separate OpenGL draw calls from logic updates
   */
  public EvvivoVideoRenderer(Context context, RenderExtension extension, int width, int height, boolean separateLogic) {
    this.context = context;
    this.extension = extension;
    this.width = width;
    this.height = height;

    // RendererView's constructor reads the outer context and extension fields to build glRenderer,
    // so both must be assigned before this line.
    view = new RendererView(context, width, height, separateLogic);
    timer = new RenderTimer(view, DEFAULT_FPS);
  }

  /**
   * The view to render Evvivo to so we can capture it as our video source
   * @param context The Activity Context
   * @param extension The render extension to use
   * @param separateLogic Separate OpenGL draw calls from logic updates
   */
  public EvvivoVideoRenderer(Context context, RenderExtension extension, boolean separateLogic) {
    this(context, extension, DEFAULT_WIDTH, DEFAULT_HEIGHT, separateLogic);
  }

  /**
   * Enable/disable separated rendering when using separated logic and OpenGL updates. Enabling separated rendering requires regular calls to
   * onDrawFrame()
   * @param enable true to enable separated rendering
   */
  public void setSeparatedRendering(boolean enable){
    glRenderer.setSeparatedRendering(enable);
  }

  /**
   * Turns the drawing of the objects, overlays and surface objects on or off; the render extension
   * is always drawn.
   */
  public void setDrawingEnabled(boolean enabled) {
    glRenderer.drawingEnabled = enabled;
  }

  /**
   * Removes the renderable object with the specified ID.
   * @param id The ID of the RenderableObject to remove
   */
  public synchronized void removeObject(String id) { glRenderer.removeObject(id); }

  /**
   * Returns the RenderableObject with the specified ID, or null if not available.
   *
   * @param id The ID of the object to fetch
   * @return The RenderableObject with the specified ID, or null if not available.
   */
  public synchronized RenderableObject getObject(String id) {
    return glRenderer.findObject(id);
  }

  /**
   * Returns the surface RenderableObject with the specified ID, or null if not available.
   *
   * @param id The ID of the surface object to fetch
   * @return The RenderableObject with the specified ID, or null if not available.
   */
  public synchronized RenderableObject getSurfaceObject(String id){
    return glRenderer.findSurfaceObject(id);
  }

  /**
   * Removes the global annotation/overlay object with the specified ID.
   * @param id The ID of the RenderableObject to remove
   */
  public synchronized void removeOverlay(String id){ glRenderer.removeOverlay(id); }

  /**
   * Removes the surface renderable object with the specified ID.
   * @param id The ID of the RenderableObject to remove
   */
  public synchronized void removeSurfaceObject(String id){ glRenderer.removeSurfaceObject(id); }

  /**
   * Defines the FPS of this renderer.
   *
   * @param fps The FPS to use
   */
  public void setFps(int fps) {
    // Only the view's rate changes. The RenderTimer keeps the rate it was built with
    // (DEFAULT_FPS).
    view.setFPS(fps);
  }

  /**
   * Sets/updates a renderableObject linked to a specific ID.
   *
   * @param id  The ID of the RenderableObject
   * @param object  The RenderableObject to link
   */
  public synchronized void putObject(String id, RenderableObject object) {
    glRenderer.putObject(id, object);
  }

  /**
   * Sets/updates an overlay, along with the overlay annotation(s), linked to a specific ID.
   * @param id The ID of the overlay
   * @param overlay The overlay
   * @param overlayAnnotation The annotation linked to the overlay
   */
  public synchronized void putOverlay(String id, RenderableObject overlay, RenderableObject overlayAnnotation){
    glRenderer.putOverlay(id, overlay, overlayAnnotation);
  }

  /**
   * Sets/updates a surface RenderableObject linked to a specific ID.
   *
   * @param id The ID of the RenderableObject
   * @param object The RenderableObject to link
   */
  public synchronized void putSurfaceObject(String id, RenderableObject object){ glRenderer.putSurfaceObject(id, object); }

  /**
   * Removes all renderable objects.
   */
  public synchronized void clearObjects() {
    glRenderer.clearObjects();
  }

  /**
   * Removes all overlays and their annotations.
   */
  public synchronized void clearOverlays(){ glRenderer.clearOverlays(); }

  /**
   * Removes all surface renderable objects.
   */
  public synchronized void clearSurfaceObjects() { glRenderer.clearSurfaceObjects(); }

  /**
   * Returns the surface rectangle of this renderer, creating it if needed.
   *
   * @return The surface rectangle or null if not available
   */
  public SurfaceRectangle getSurfaceRectangle() {
    if (extension == null) {
      return null;
    }

    // The rectangle is stored among the ordinary objects under this key. clearObjects or
    // removeObject drops it, and the next call makes a new one. Any other object put under this
    // key makes the cast fail.
    SurfaceRectangle surfaceRectangle = (SurfaceRectangle) getObject("SurfaceRectangle");
    if (surfaceRectangle == null) {
      // Before the first onSurfaceChanged the surface size is 0, so the rectangle is created with
      // 0x0.
      surfaceRectangle = new SurfaceRectangle(context, getSurfaceWidth(), getSurfaceHeight());
      putObject("SurfaceRectangle", surfaceRectangle);
    }
    return surfaceRectangle;
  }

  /**
   * Returns the RenderExtension, to use to interact with the RenderExtension.
   * @return The RenderExtension interface that was passed into the creation of this class
   */
  public RenderExtension getRenderExtension() { return extension; }

  /**
   * Returns a collection of all RenderableObjects that are available on this renderer
   * @return All RenderableObjects
   */
  public synchronized Collection<RenderableObject> listObjects(){ return glRenderer.listObjects(); }

  /**
   * Returns the overlay annotation linked to the provided ID
   * @param id The ID of the overlay annotation to search for
   * @return The overlay annotation, or null if not available
   */
  public synchronized RenderableObject findOverlayAnnotation(String id) {
    return glRenderer.findOverlayAnnotation(id);
  }

  /**
   * Returns a list of all overlay annotations available on this renderer
   * @return A collection of all overlay annotations
   */
  public synchronized Collection<RenderableObject> listOverlayAnnotations() { return glRenderer.listOverlayAnnotations(); }

  /**
   * Finds the overlay with the specified ID
   * @param id The ID of the overlay to find
   * @return The overlay, or null if it is not available
   */
  public synchronized RenderableObject findOverlay(String id) { return glRenderer.findOverlay(id); }

  /**
   * Lists all overlays that are linked to this renderer
   * @return All overlays
   */
  public synchronized Collection<RenderableObject> listOverlays(){ return glRenderer.listOverlays(); }

  /**
   * Lists all surface objects that are linked to this renderer
   * @return All surface objects
   */
  public synchronized Collection<RenderableObject> listSurfaceObjects(){ return glRenderer.listSurfaceObjects(); }


  @Override
  public void setListener(FrameCallback frameCallback) {
    listener = frameCallback;
    // onSnapshot does nothing while listener is null, so the listener is set before the snapshot
    // is requested.
    view.requestSnapshot();
  }

  @Override
  public void onVideoPropertiesChanged(boolean b) {
  }

  @Override
  public boolean isMirrored() {
    return false;
  }

  @Override
  public void setStyle(String s, String s1) {
  }

  @Override
  public View getView(){ return view; }

  public class RenderTimer {
    private Timer timer = null;
    private final RendererView renderer;
    private final int fps;

    public RenderTimer(RendererView renderer, int fps){
      this.renderer = renderer;
      this.fps = fps;
    }

    public void start() {
      // A cancelled Timer cannot be reused. A fresh one is made each time, and the old one is
      // cancelled first so repeated starts never run two timers.
      if(timer != null)
        timer.cancel();

      timer = new Timer();

      // The period is integer milliseconds: 1000/30 = 33 ms, about 30.3 frames per second. An fps
      // of 0 throws ArithmeticException, and an fps above 1000 gives a period of 0, which
      // scheduleAtFixedRate rejects.
      timer.scheduleAtFixedRate(new TimerTask() {
        @Override
        public void run() {
          // This runs on the Timer's background thread, not on the UI thread.
          renderer.renderFrame();
        }
      }, 0, 1000/fps);
    }

    public void stop(){
      if(timer != null) {
        timer.cancel();
        // Clearing the reference makes a second stop a no-op.
        timer = null;
      }
    }
  }

  /**
   * Updates the projection matrix when the CameraManager reports a new field of view.
   * @param newFov The new field of view
   */
  @Override
  public void onFovChanged(float newFov){
    glRenderer.applyProjection(newFov);
  }

  @Override
  public void onFrame(Frame frame) {
    try{
      frameLock.lock();

      // Incoming frames are only recycled, under frameLock, and never used for rendering.
      frame.recycle();
    }
    finally{
      frameLock.unlock();
    }
  }

  @Override
  public void onPause() {
    // The view stops rendering before the timer stops, and the extension is paused in between.
    // onResume resumes in the same order and starts the timer last.
    view.pauseRendering();
    if(extension != null)
      extension.onPause();

    timer.stop();
  }

  @Override
  public void onResume() {
    view.resumeRendering();
    if(extension != null)
      extension.onResume();

    timer.start();
  }
  /**
   * width and height hold the size passed to the constructor, which is also the view's size.
   */
  @Override
  public int getFrameWidth() { return width; }
  @Override
  public int getFrameHeight() { return height; }
  @Override
  public float getSurfaceWidth() { return glRenderer.width; }
  @Override
  public float getSurfaceHeight() { return glRenderer.height; }

  @Override
  public boolean isRotated() { return false; }

  @Override
  public Stream.StreamVideoType getStreamVideoType() {
    return Stream.StreamVideoType.StreamVideoTypeCamera;
  }

  /**
   * Returns whether the rendered view is flipped.
   * @return always false
   */
  @Override
  public boolean isFlipped(){ return false; }

  @Override
  public void setArView(ArView arView) {
    // Touch handling in RendererView reads this field. The GlRenderer needs its own copy for
    // removing annotations of expired objects.
    this.arView = arView;

    if(glRenderer != null) {
      glRenderer.setArView(arView);
    }
  }
}
