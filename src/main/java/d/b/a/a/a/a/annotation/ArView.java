/*
 * Touches go through handleTouchEvent to drawPen, to showTextInput and commitText, or to the
 * pointer branch. Each finished annotation passes through addAnnotation, which keeps the
 * AnnotationManager and an EvvivoVideoRenderer in step, and then through sendSignal.
 * onSignalReceived parses incoming signals into the same Annotatable objects, and every removal
 * goes through removeAnnotation, so manager, renderer and view agree. onDraw and deliverScreenshot
 * share drawAnnotations, so a screenshot shows the same annotations over the frame. Coordinates
 * are divided by frameWidth() and frameHeight() on sending and multiplied on receiving; own
 * annotations carry the local connection id, which undo and clear use to touch only those.
 */
package d.b.a.a.a.a.annotation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.opentok.android.Session;
import com.tokbox.android.otsdkwrapper.signal.SignalInfo;
import com.tokbox.android.otsdkwrapper.wrapper.OTAcceleratorSession;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.opengl.shapes.EvvivoVideoRenderer;
import app.opengl.shapes.VideoRenderer;
import app.opengl.shapes.VideoSource;
import io.s2.passerelle.zaltaro.app.android.annotations.AnnotationsText;
import io.s2.passerelle.zaltaro.app.android.annotations.MainToolbar;
import io.supportsquare.passerelle.zaltaro.R;

/**
 * The annotation layer over the call's video. With the toolbar's tools the user draws pen paths and
 * shapes, places texts and points; each annotation goes into the AnnotationManager and is sent to
 * the call as a signal (coordinates relative to the frame size, 0..1). Signals of the other side
 * come in through onSignalReceived and are drawn the same way. Annotations are also handed to the
 * AR renderer, which places them in the scene while tracking.
 */
public class ArView extends FrameLayout implements MainToolbar.ActionListener {

    private static final String TAG = "ArView";
    /**
     * The data of an undo signal is the removed annotation's id; a clear signal carries empty
     * data, and the receiver removes everything from the sender's connection.
     */
    public static final String SIGNAL_UNDO = "otAnnotation_undo";
    public static final String SIGNAL_CLEAR = "otAnnotation_clear";
    /**
     * Pixel text size of drawn text annotations, also used as the baseline offset in
     * drawAnnotations.
     */
    private static final int TEXT_SIZE = 48;

    /**
     * Selects what a touch does in handleTouchEvent; MEASURE leaves touches to the views
     * underneath.
     */
    public enum Mode { POINTER, PEN, TEXT, MEASURE }

    public enum ToolMode { POINTER, PEN, TEXT, MEASURE }

    /** The annotation signals; toString gives the signal type. */
    public enum Tool {
        PEN("otAnnotation_pen"), POINTER("otAnnotation_pointer"), TEXT("otAnnotation_text");

        private final String signal;

        Tool(String signal) {
            this.signal = signal;
        }

        @Override
        public String toString() {
            return signal;
        }
    }

    /**
     * Shape drawn in PEN mode; each value carries the view id of its toolbar button.
     */
    public enum DrawTool {
        FREE_HAND(R.id.tool_freehand), LINE(R.id.tool_line), RECTANGLE(R.id.tool_rectangle),
        OVAL(R.id.tool_oval), STAR(R.id.tool_star), ARROW(R.id.tool_arrow);

        private final int viewId;

        DrawTool(int viewId) {
            this.viewId = viewId;
        }

        public int getViewId() {
            return viewId;
        }
    }

    /** Actions on the other side's frame; toString gives the signal type. */
    public enum FrameAction {
        TOGGLE_FREEZE_FRAME("otAnnotation_toggleFreezeFrame");

        private final String signal;

        FrameAction(String signal) {
            this.signal = signal;
        }

        @Override
        public String toString() {
            return signal;
        }
    }

    /**
     * Signals go out through acceleratorSession when it is set, else through session; the same
     * choice supplies the connection id.
     */
    private final OTAcceleratorSession acceleratorSession;
    private final Session session;
    /**
     * Together with overlayMode, this makes isFreezeAllowed false.
     */
    private final boolean diagramMode;
    private final AnnotationManager annotationsManager = new AnnotationManager();
    private final ScaleGestureDetector scaleDetector;

    private AnnotationListener listener;
    private MainToolbar toolbar;
    private VideoSource videoRenderer;
    private Mode mode = Mode.POINTER;
    private DrawTool drawTool = DrawTool.FREE_HAND;
    private int color = Color.RED;
    /**
     * Pinch zoom factor, kept between 1 and 10 by the scale listener.
     */
    private float zoomLevel = 1f;
    /**
     * Touches draw only while this is true; setActive and the annotate button set it.
     */
    private boolean active;
    private boolean incomingVideoStream;
    private boolean overlayMode;
    /**
     * Size of the video frame that coordinates are normalised against; 0 means unset, and the view
     * size is used instead.
     */
    private int frameWidth;
    private int frameHeight;
    /**
     * Used instead of frameWidth and frameHeight while overlayMode is on.
     */
    private int screenShareVideoWidth;
    private int screenShareVideoHeight;
    /**
     * Still frame drawn under the annotations; when null, nothing is painted beneath them.
     */
    private Bitmap frozenFrame;
    /**
     * Path being drawn. It stays out of the manager until the finger lifts, and drawAnnotations
     * paints it separately in the meantime.
     */
    private AnnotationPath currentPath;
    /**
     * Touch-down point that the shape tools measure from on every move.
     */
    private PointF startPoint;
    /**
     * Own pointer while the finger is down; remotePointer is the other side's last pointer signal.
     */
    private PointF pointer;
    private PointF remotePointer;
    private EditText textInput;
    /**
     * Tapped y of the text input, kept apart from the view's translation, which setKeyboardHeight
     * shifts.
     */
    private float textInputY;

    public ArView(Context context, OTAcceleratorSession acceleratorSession, Session session, boolean diagramMode) {
        super(context);
        this.acceleratorSession = acceleratorSession;
        this.session = session;
        this.diagramMode = diagramMode;
        // A FrameLayout skips onDraw by default; without this line neither annotations nor the
        // frozen frame would be painted.
        setWillNotDraw(false);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Scale factors multiply and are clamped to 1..10: at 8, a pinch of 1.5 gives 12,
                // which is kept at 10. The cast relies on handleTouchEvent feeding the detector
                // only when videoRenderer is a VideoRenderer.
                zoomLevel = Math.max(1f, Math.min(zoomLevel * detector.getScaleFactor(), 10f));
                ((VideoRenderer) videoRenderer).zoom(zoomLevel);
                return true;
            }
        });
    }

    public void attachToolbar(MainToolbar toolbar) {
        this.toolbar = toolbar;
        toolbar.setActionListener(this);
    }

    public MainToolbar getToolbar() {
        return toolbar;
    }

    public void setAnnotationsListener(AnnotationListener listener) {
        this.listener = listener;
    }

    public AnnotationManager getAnnotationsManager() {
        return annotationsManager;
    }

    public VideoSource getVideoRenderer() {
        return videoRenderer;
    }

    public void setVideoRenderer(VideoSource videoRenderer) {
        this.videoRenderer = videoRenderer;
        // A null renderer is stored without registering this view on it.
        if (videoRenderer != null) {
            videoRenderer.setArView(this);
        }
    }

    public Mode getMode() {
        return mode;
    }

    public float getZoomLevel() {
        return zoomLevel;
    }

    public boolean isFreezeAllowed() {
        return !overlayMode && !diagramMode;
    }

    public void setActive(boolean active, Mode mode) {
        this.active = active;
        // A null mode keeps the current one, so only the active flag changes.
        if (mode != null) {
            this.mode = mode;
        }
    }

    public void setRunning(boolean running, Bitmap frame) {
        // The frame freezes only when stopped and a frame is given; running, or a null frame,
        // clears it.
        showFrozenFrame(!running && frame != null, frame);
    }

    public void setIncomingVideoStream(boolean incomingVideoStream) {
        this.incomingVideoStream = incomingVideoStream;
    }

    public void setWidth(int width) {
        this.frameWidth = width;
    }

    public void setHeight(int height) {
        this.frameHeight = height;
    }

    public void setScreenShareVideoWidth(int width) {
        this.screenShareVideoWidth = width;
    }

    public void setScreenShareVideoHeight(int height) {
        this.screenShareVideoHeight = height;
    }

    public void setOverlayMode(boolean overlayMode) {
        this.overlayMode = overlayMode;
    }

    public void setKeyboardHeight(int keyboardHeight) {
        if (textInput != null) {
            // keep the text being typed above the keyboard
            float hidden = textInputY + textInput.getHeight() - (getHeight() - keyboardHeight);
            textInput.setTranslationY(hidden > 0 ? textInputY - hidden : textInputY);
        }
    }

    public void pauseRendering() {
        if (videoRenderer != null) {
            videoRenderer.onPause();
        }
    }

    public void resume() {
        if (videoRenderer != null) {
            videoRenderer.onResume();
        }
    }

    public void resumeView() {
        setVisibility(View.VISIBLE);
        invalidate();
    }

    public void hidePointer() {
        remotePointer = null;
        invalidate();
    }

    public void resetView() {
        // Drops the drawing in progress and both pointers and unfreezes, but keeps the stored
        // annotations.
        currentPath = null;
        pointer = null;
        remotePointer = null;
        showFrozenFrame(false, null);
    }

    public void close() {
        // Removes all annotations locally without sending a signal, then drops the listener so no
        // further callbacks reach it.
        clearAnnotations();
        listener = null;
        setVisibility(View.GONE);
    }

    public void showFrozenFrame(boolean show, Bitmap frame) {
        frozenFrame = show ? frame : null;
        invalidate();
    }

    /** Annotations placed in the AR scene lose their anchor: they are taken out of the renderer. */
    public void resetTracking() {
        if (videoRenderer instanceof EvvivoVideoRenderer) {
            // They stay in the manager, so the overlay still draws them; only the renderer's
            // copies are removed.
            for (String id : annotationsManager.getAll().keySet()) {
                ((EvvivoVideoRenderer) videoRenderer).removeObject(id);
            }
        }
    }

    public void refreshAnnotation(Annotatable annotatable) {
        invalidate();
    }

    public void clearAnnotations() {
        // Walks a copy of the ids, since removeAnnotation changes the manager while the loop runs.
        for (String id : new ArrayList<>(annotationsManager.getAll().keySet())) {
            removeAnnotation(id);
        }
    }

    /** Sends the action to the other side, e.g. TOGGLE_FREEZE_FRAME with "true" freezes its frame. */
    public void applyAction(FrameAction action, String value) {
        sendSignal(action.toString(), value);
    }

    /** The frame with the annotations drawn over it goes to the listener's onImageReceived. */
    public void takeScreenshot() {
        if (videoRenderer != null) {
            // deliverScreenshot runs only when the renderer calls this listener with its frame,
            // not during this call.
            videoRenderer.setListener(this::deliverScreenshot);
        } else {
            // Without a renderer, the frozen frame is the background; with none, the annotations
            // go on a transparent bitmap.
            deliverScreenshot(frozenFrame);
        }
    }

    private void deliverScreenshot(Bitmap frame) {
        // Bitmap.createBitmap rejects zero sizes, so a view that is not laid out yet still gets a
        // 1×1 bitmap.
        Bitmap screenshot = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screenshot);
        if (frame != null) {
            // The frame is stretched to the view size as in onDraw, so annotations in view
            // coordinates land where they appear on screen.
            canvas.drawBitmap(frame, null, new Rect(0, 0, screenshot.getWidth(), screenshot.getHeight()), null);
        }
        drawAnnotations(canvas);
        if (listener != null) {
            listener.onImageReceived(screenshot);
        }
    }

    @Override
    public void onColorChanged(int color) {
        this.color = color;
    }

    @Override
    public void onToolSelected(DrawTool tool) {
        drawTool = tool;
        // Picking a shape also switches to PEN mode, so the next stroke draws it.
        changeMode(Mode.PEN);
    }

    @Override
    public void onButtonClicked(View view, boolean isSelected) {
        int id = view.getId();
        if (id == R.id.annotate) {
            // The annotate toggle only sets active; the mode stays as it was.
            active = isSelected;
            if (listener != null) {
                if (isSelected) listener.onAnnotationStarted();
                else listener.onAnnotationFinished();
            }
        } else if (id == R.id.pointer_tool) {
            changeMode(Mode.POINTER);
        } else if (id == R.id.draw_tool) {
            changeMode(Mode.PEN);
        } else if (id == R.id.text_tool) {
            changeMode(Mode.TEXT);
        } else if (id == R.id.toggle_measure_mode) {
            // Leaving measure mode falls back to POINTER.
            changeMode(isSelected ? Mode.MEASURE : Mode.POINTER);
        } else if (id == R.id.toggle_zoom_mode) {
            if (listener != null) listener.onLoadingChanged(isSelected);
        } else if (id == R.id.undo) {
            undo();
        } else if (id == R.id.clear) {
            // Only annotations with this side's connection id are removed; on SIGNAL_CLEAR the
            // other side removes the same set, matched by the sender's connection.
            for (Annotatable annotatable : new ArrayList<>(annotationsManager.getAll().values())) {
                if (annotatable.getCid().equals(getConnectionId())) removeAnnotation(annotatable.getAnnotationId());
            }
            sendSignal(SIGNAL_CLEAR, "");
        } else if (id == R.id.screenshot) {
            takeScreenshot();
        } else if (listener != null && id == R.id.toggle_freeze_frame) {
            listener.onRecordingChanged(isSelected);
        } else if (listener != null && id == R.id.toggle_screen_share) {
            listener.onPausedChanged(isSelected);
        } else if (listener != null && id == R.id.toggle_tracking) {
            listener.onReset();
        }
    }

    private void changeMode(Mode mode) {
        this.mode = mode;
        if (listener != null) {
            listener.onModeChanged(mode);
        }
    }

    private void undo() {
        String last = null;
        // Keeps the last own annotation met while walking getAll(); its id becomes the undo
        // signal's data, so the other side removes the same one.
        for (Annotatable annotatable : annotationsManager.getAll().values()) {
            if (annotatable.getCid().equals(getConnectionId())) last = annotatable.getAnnotationId();
        }
        if (last != null) {
            removeAnnotation(last);
            sendSignal(SIGNAL_UNDO, last);
        }
    }

    private void removeAnnotation(String id) {
        annotationsManager.remove(id);
        // Only an EvvivoVideoRenderer holds placed objects, so only it is told.
        if (videoRenderer instanceof EvvivoVideoRenderer) {
            ((EvvivoVideoRenderer) videoRenderer).removeObject(id);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return handleTouchEvent(event, false);
    }

    /**
     * Draws with the current tool while annotating. Returns false for touches it leaves to the
     * video: when not annotating, in measure mode, and outside zoom mode's pinch.
     */
    public boolean handleTouchEvent(MotionEvent event, boolean fromRenderer) {
        // Zoom mode takes precedence: the pinch detector gets every touch, and drawing is off.
        if (toolbar != null && toolbar.isZoomModeSelected() && videoRenderer instanceof VideoRenderer) {
            return scaleDetector.onTouchEvent(event);
        }
        // Returning false leaves the touch unconsumed for the views underneath.
        if (!active || mode == Mode.MEASURE) {
            return false;
        }
        PointF p = new PointF(event.getX(), event.getY());
        switch (mode) {
            case PEN:
                drawPen(event.getAction(), p);
                break;
            case TEXT:
                if (event.getAction() == MotionEvent.ACTION_UP) showTextInput(p);
                break;
            default:
                // The pointer follows the finger and disappears on ACTION_UP. The "{}" sent then
                // has no points, which the receiver turns into a hidden pointer. While moving, x
                // 540 on a 1080-wide frame is sent as 0.5.
                pointer = event.getAction() == MotionEvent.ACTION_UP ? null : p;
                sendSignal(Tool.POINTER.toString(), pointer == null ? "{}" : toJson(null, new double[]{p.x / frameWidth(), p.y / frameHeight()}).toString());
                break;
        }
        invalidate();
        return true;
    }

    private void drawPen(int action, PointF p) {
        if (action == MotionEvent.ACTION_DOWN) {
            startPoint = p;
            // The flag is true for RECTANGLE, OVAL and STAR and false for FREE_HAND, LINE and
            // ARROW.
            currentPath = new AnnotationPath(drawTool != DrawTool.FREE_HAND && drawTool != DrawTool.LINE && drawTool != DrawTool.ARROW, false);
            currentPath.addPoint(p);
            currentPath.moveTo(p.x, p.y);
        } else if (currentPath != null && drawTool == DrawTool.FREE_HAND) {
            currentPath.addPoint(p);
            currentPath.lineTo(p.x, p.y);
        } else if (currentPath != null) {
            // Shapes are rebuilt from scratch on each event between the touch-down point and the
            // current point, so the preview follows the finger.
            currentPath.reset();
            List<PointF> points = shapePoints(drawTool, startPoint, p);
            for (int i = 0; i < points.size(); i++) {
                PointF q = points.get(i);
                currentPath.addPoint(q);
                if (i == 0) currentPath.moveTo(q.x, q.y);
                else currentPath.lineTo(q.x, q.y);
            }
        }
        if (action == MotionEvent.ACTION_UP && currentPath != null) {
            AnnotationPath path = currentPath;
            // currentPath is cleared before anything can fail, so a failed annotation is dropped
            // rather than left as a half-drawn preview.
            currentPath = null;
            // Points are flattened into x,y pairs divided by the frame size: (540, 960) on a
            // 1080×1920 frame becomes 0.5, 0.5.
            double[] coordinates = new double[path.getPoints().size() * 2];
            for (int i = 0; i < path.getPoints().size(); i++) {
                coordinates[i * 2] = path.getPoints().get(i).x / frameWidth();
                coordinates[i * 2 + 1] = path.getPoints().get(i).y / frameHeight();
            }
            try {
                // The random id travels with the signal, so an undo can name the same annotation
                // on both ends.
                Annotatable annotatable = new Annotatable(UUID.randomUUID().toString(), getContext(), Mode.PEN, path, newPaint(color), getConnectionId());
                addAnnotation(annotatable);
                sendSignal(Tool.PEN.toString(), toJson(annotatable, coordinates).toString());
            } catch (Exception e) {
                Log.e(TAG, "Pen annotation not added", e);
            }
        }
    }

    /** The points of a shape from the touch-down point a to the current point b. */
    static List<PointF> shapePoints(DrawTool tool, PointF a, PointF b) {
        List<PointF> points = new ArrayList<>();
        // Centre and half-extents of the box spanned by a and b, used by OVAL and STAR.
        float cx = (a.x + b.x) / 2, cy = (a.y + b.y) / 2, rx = Math.abs(b.x - a.x) / 2, ry = Math.abs(b.y - a.y) / 2;
        switch (tool) {
            case RECTANGLE:
                // Closed outline: a=(10,20) and b=(50,60) give (10,20), (50,20), (50,60), (10,60)
                // and back to (10,20).
                points.add(a);
                points.add(new PointF(b.x, a.y));
                points.add(b);
                points.add(new PointF(a.x, b.y));
                points.add(a);
                break;
            case OVAL:
            case STAR:
                // OVAL uses 32 segments and STAR 10. The loop runs to n inclusive, so the first
                // point repeats and closes the outline (33 and 11 points).
                int n = tool == DrawTool.OVAL ? 32 : 10;
                for (int i = 0; i <= n; i++) {
                    // Starts at −π/2, which on screen, with y pointing down, is the top centre of
                    // the box.
                    double angle = 2 * Math.PI * i / n - Math.PI / 2;
                    // Every odd star point is pulled in to 40% of the radius, which gives five
                    // tips and five inner corners.
                    float r = tool == DrawTool.STAR && i % 2 == 1 ? 0.4f : 1f;
                    points.add(new PointF(cx + (float) Math.cos(angle) * rx * r, cy + (float) Math.sin(angle) * ry * r));
                }
                break;
            case ARROW:
                // Angle pointing from the tip back toward a. The barbs turn ±0.5 rad from it and
                // are a quarter of the shaft long. For a=(0,0) and b=(100,0) they end near
                // (78.1,−12.0) and (78.1,12.0), and the path returns to b between them.
                double back = Math.atan2(a.y - b.y, a.x - b.x);
                float head = (float) Math.hypot(b.x - a.x, b.y - a.y) / 4;
                points.add(a);
                points.add(b);
                points.add(new PointF(b.x + head * (float) Math.cos(back + 0.5), b.y + head * (float) Math.sin(back + 0.5)));
                points.add(b);
                points.add(new PointF(b.x + head * (float) Math.cos(back - 0.5), b.y + head * (float) Math.sin(back - 0.5)));
                break;
            default:
                // LINE ends here as the segment a–b; drawPen never calls this for FREE_HAND.
                points.add(a);
                points.add(b);
                break;
        }
        return points;
    }

    private void showTextInput(PointF p) {
        if (textInput != null) {
            // Only one input exists at a time: a tap elsewhere first commits the open one.
            commitText();
        }
        EditText input = new EditText(getContext());
        input.setSingleLine(true);
        // Done on the keyboard commits the text through the listener below.
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setTextColor(color);
        input.setX(p.x);
        input.setY(p.y);
        textInputY = p.y;
        input.setOnEditorActionListener((v, actionId, event) -> {
            commitText();
            return true;
        });
        textInput = input;
        addView(input, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        input.requestFocus();
    }

    /** The typed text becomes a text annotation at the place that was tapped. */
    private void commitText() {
        EditText input = textInput;
        if (input == null) return;
        // Cleared first, so a second call, from the Done action or the next tap, returns at once.
        textInput = null;
        removeView(input);
        String text = input.getText().toString();
        // Blank text is discarded: nothing is stored or sent.
        if (text.trim().isEmpty()) return;
        try {
            // Uses the tapped y, not the input's current y, so a keyboard shift does not move the
            // annotation.
            AnnotationsText annotationsText = new AnnotationsText(input, input.getX(), textInputY);
            Annotatable annotatable = new Annotatable(UUID.randomUUID().toString(), getContext(), Mode.TEXT, annotationsText, newPaint(color), getConnectionId());
            addAnnotation(annotatable);
            JSONObject json = toJson(annotatable, new double[]{input.getX() / frameWidth(), textInputY / frameHeight()});
            // Text signals carry the text on top of the id, colour, line width and normalised
            // position.
            json.put("text", text);
            sendSignal(Tool.TEXT.toString(), json.toString());
        } catch (Exception e) {
            Log.e(TAG, "Text annotation not added", e);
        }
    }

    private void addAnnotation(Annotatable annotatable) throws Exception {
        annotationsManager.add(annotatable);
        if (videoRenderer instanceof EvvivoVideoRenderer) {
            ((EvvivoVideoRenderer) videoRenderer).putObject(annotatable.getAnnotationId(), annotatable);
        }
        invalidate();
    }

    /** Draws the annotations of the other side from their signals. */
    public void onSignalReceived(SignalInfo info, boolean isSelf) {
        // Own signals are skipped, because local annotations were added when they were drawn.
        if (isSelf || info == null) return;
        String type = info.signalName;
        // Missing data becomes an empty string; in the JSON branches that fails to parse and is
        // logged below.
        String data = info.data == null ? "" : info.data.toString();
        try {
            if (SIGNAL_UNDO.equals(type)) {
                // Undo data is the annotation id itself.
                removeAnnotation(data);
            } else if (SIGNAL_CLEAR.equals(type)) {
                for (Annotatable annotatable : new ArrayList<>(annotationsManager.getAll().values())) {
                    if (annotatable.getCid().equals(info.srcConnectionId)) removeAnnotation(annotatable.getAnnotationId());
                }
            } else if (Tool.POINTER.toString().equals(type)) {
                JSONArray points = new JSONObject(data).optJSONArray("points");
                // Points are multiplied back by this side's frame size: 0.5 on a 720-wide frame
                // gives x 360. "{}" has no points and hides the pointer.
                remotePointer = points == null ? null : new PointF((float) (points.getDouble(0) * frameWidth()), (float) (points.getDouble(1) * frameHeight()));
                invalidate();
            } else if (Tool.PEN.toString().equals(type) || Tool.TEXT.toString().equals(type)) {
                JSONObject json = new JSONObject(data);
                JSONArray points = json.getJSONArray("points");
                // The colour arrives as #RRGGBB from toJson, so the received paint is opaque;
                // lineWidth falls back to newPaint's 6.
                Paint paint = newPaint(Color.parseColor(json.getString("color")));
                paint.setStrokeWidth((float) json.optDouble("lineWidth", paint.getStrokeWidth()));
                String id = json.getString("id");
                if (Tool.TEXT.toString().equals(type)) {
                    EditText text = new EditText(getContext());
                    text.setText(json.getString("text"));
                    addAnnotation(new Annotatable(id, getContext(), Mode.TEXT, new AnnotationsText(text,
                            (float) (points.getDouble(0) * frameWidth()), (float) (points.getDouble(1) * frameHeight())), paint, info.srcConnectionId));
                } else {
                    AnnotationPath path = new AnnotationPath();
                    // Reads x,y pairs; a trailing odd value is ignored.
                    for (int i = 0; i + 1 < points.length(); i += 2) {
                        PointF p = new PointF((float) (points.getDouble(i) * frameWidth()), (float) (points.getDouble(i + 1) * frameHeight()));
                        path.addPoint(p);
                        if (i == 0) path.moveTo(p.x, p.y);
                        else path.lineTo(p.x, p.y);
                    }
                    addAnnotation(new Annotatable(id, getContext(), Mode.PEN, path, paint, info.srcConnectionId));
                }
            }
        } catch (Exception e) {
            // A malformed signal is logged and dropped without affecting later ones.
            Log.e(TAG, "Annotation signal " + type + " not understood", e);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The frozen frame is stretched over the whole view before the annotations are drawn on
        // top.
        if (frozenFrame != null) {
            canvas.drawBitmap(frozenFrame, null, new Rect(0, 0, getWidth(), getHeight()), null);
        }
        drawAnnotations(canvas);
    }

    private void drawAnnotations(Canvas canvas) {
        for (Annotatable annotatable : annotationsManager.getAll().values()) {
            if (annotatable.getType() == Annotatable.AnnotationType.PATH) {
                canvas.drawPath(annotatable.getPath(), annotatable.getPaint());
            } else if (annotatable.getType() == Annotatable.AnnotationType.TEXT) {
                Paint paint = new Paint(annotatable.getPaint());
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(TEXT_SIZE);
                AnnotationsText text = annotatable.getText();
                // drawText takes a baseline, so adding TEXT_SIZE puts the text below the stored
                // point, where the input box stood.
                canvas.drawText(text.getEditText().getText().toString(), text.getPositionX(), text.getPositionY() + TEXT_SIZE, paint);
            }
        }
        if (currentPath != null) {
            canvas.drawPath(currentPath, newPaint(color));
        }
        // Own and remote pointers are both drawn as filled circles of radius 16 in the local
        // colour.
        for (PointF p : new PointF[]{pointer, remotePointer}) {
            if (p != null) {
                Paint paint = newPaint(color);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(p.x, p.y, 16, paint);
            }
        }
    }

    private static Paint newPaint(int color) {
        // Default stroke for drawing: 6 px wide with round caps and joins; text drawing copies it
        // and switches to fill.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        return paint;
    }

    private static JSONObject toJson(Annotatable annotatable, double[] points) {
        JSONObject json = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            for (double value : points) array.put(value);
            json.put("points", array);
            // Pointer signals pass null and carry only points.
            if (annotatable != null) {
                json.put("id", annotatable.getAnnotationId());
                // Alpha is dropped and RGB written as six hex digits: Color.RED becomes #FF0000.
                json.put("color", String.format("#%06X", annotatable.getPaint().getColor() & 0xFFFFFF));
                json.put("lineWidth", annotatable.getPaint().getStrokeWidth());
            }
        } catch (Exception e) {
            Log.e(TAG, "Signal data not built", e);
        }
        return json;
    }

    private double frameWidth() {
        int width = overlayMode ? screenShareVideoWidth : frameWidth;
        // Falls back to the view size, at least 1, so dividing by the result never divides by
        // zero. With overlayMode off, frameWidth 0 and a view 720 wide, the result is 720.
        return width > 0 ? width : Math.max(getWidth(), 1);
    }

    private double frameHeight() {
        int height = overlayMode ? screenShareVideoHeight : frameHeight;
        return height > 0 ? height : Math.max(getHeight(), 1);
    }

    private String getConnectionId() {
        Session own = acceleratorSession != null ? acceleratorSession : session;
        // "local" when no session or connection exists yet, so annotations still get an owner id
        // that undo and clear can match.
        return own != null && own.getConnection() != null ? own.getConnection().getConnectionId() : "local";
    }

    private void sendSignal(String type, String data) {
        Session own = acceleratorSession != null ? acceleratorSession : session;
        try {
            // Any exception here, including one from neither session being set, goes to the
            // listener as an error instead of being thrown.
            own.sendSignal(type, data);
        } catch (Exception e) {
            if (listener != null) listener.onError("Signal " + type + " not sent: " + e.getMessage());
        }
    }
}
