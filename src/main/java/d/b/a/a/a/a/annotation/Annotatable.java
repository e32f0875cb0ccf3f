/*
 * Holds one annotation (a screen point, a path or a text) and draws it in the AR scene with OpenGL
 * ES 2. Screen coordinates become world coordinates once: the first screen point is picked against
 * the tracker's point cloud, then PickingCallback unprojects every point and places it at the
 * picked distance from the camera in vertexBuffer. Paths are drawn from that buffer, while text
 * projects its first world vertex back to pixels to keep its on-screen position. Tracker and scene
 * renderer are fetched lazily from a StreamActivity context, and a failed pick disables the
 * annotation so draw stops.
 */
package d.b.a.a.a.a.annotation;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLU;
import android.opengl.Matrix;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.evvivo.common.util.Vector2;
import com.evvivo.common.util.Vector3;
import com.evvivo.tracker.InstantTracker;

import app.opengl.shapes.RenderableObject;
import app.opengl.shapes.SurfaceRectangle;
import app.opengl.shapes.Vec3;
import app.util.PathSampler;
import app.util.ShaderUtil;

import io.s2.passerelle.zaltaro.app.android.activity.StreamActivity;
import io.s2.passerelle.zaltaro.app.android.annotations.AnnotationsText;
import io.supportsquare.passerelle.zaltaro.R;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class Annotatable extends RenderableObject {

    public enum AnnotationType {
        POINT,
        PATH,
        TEXT
    }

    private static final String TAG = "Annotatable";

    /**
     * Stored by setAnnotationData and returned by its getter; nothing in this class reads it.
     */
    private String annotationData;

    private String cid;
    /**
     * Set by AnnotationManager.add from whichever payload is non-null; draw branches on it, and it
     * stays null until then.
     */
    private AnnotationType type;
    private SurfaceRectangle sceneRenderer;
    private InstantTracker tracker;
    private Context context;

    private String id;
    private PointF point;
    private AnnotationPath path;
    private AnnotationsText text;
    private ArView.Mode mode;
    private Paint paint;

    // properties used to draw the annotation
    private float scaleX = 1.0f;
    /**
     * scaleX and scaleY are private and never changed in this class, so drawPath always sends an
     * identity matrix as the Scale uniform.
     */
    private float scaleY = 1.0f;
    /**
     * -1 means no shader program yet; draw builds one on demand if onSurfaceCreated has not run.
     */
    private int program = -1;
    private int positionAttrib = -1;
    private int projectionUniform = -1;
    private int modelViewUniform = -1;
    private int colorUniform = -1;
    private int scaleUniform = -1;
    /**
     * World-space vertices, three floats each, filled by PickingCallback; null means no pick has
     * completed, and path and text positioning both wait on it.
     */
    private FloatBuffer vertexBuffer;
    private int frameCounter = 0;

    /**
     * Each constructor fills exactly one of point, path or text and leaves the other two null,
     * which is how AnnotationManager.add picks the type. The cid must also be non-empty; context
     * is not checked.
     */
    public Annotatable(final String id, final Context context, final ArView.Mode mode, final PointF point, final Paint paint, final String cid) throws Exception {
        if (id == null || cid == null || paint == null || point == null || mode == null || cid.isEmpty()) {
            throw new Exception("Parameters (id, cid, paint, point or mode) cannot be null.");
        }

        this.context = context;
        this.id = id;
        this.cid = cid;
        this.mode = mode;
        this.point = point;
        this.paint = paint;
    }

    public Annotatable(final String id, final Context context, final ArView.Mode mode, final AnnotationPath path, final Paint paint, final String cid) throws Exception {
        if (id == null || cid == null || paint == null || path == null || mode == null || cid.isEmpty()) {
            throw new Exception("Parameters (id, cid, paint, path or mode) cannot be null.");
        }

        this.context = context;
        this.id = id;
        this.cid = cid;
        this.mode = mode;
        this.path = path;
        this.paint = paint;
    }

    public Annotatable(final String id, final Context context, final ArView.Mode mode, final AnnotationsText text, final Paint paint, final String cid) throws Exception {
        if (id == null || cid == null || paint == null || text == null || mode == null || cid.isEmpty()) {
            throw new Exception("Parameters (id, cid, paint, text or mode) cannot be null.");
        }

        this.context = context;
        this.id = id;
        this.cid = cid;
        this.mode = mode;
        this.text = text;
        this.paint = paint;
    }

    @Override
    public String getId() {
        return id;
    }

    public String getCid() {
        return cid;
    }

    public String getAnnotationData() {
        return annotationData;
    }

    public String getAnnotationId() {
        return id;
    }

    public ArView.Mode getMode() {
        return mode;
    }

    public Paint getPaint() {
        return paint;
    }

    public AnnotationPath getPath() {
        return path;
    }

    public PointF getPoint() {
        return point;
    }

    public AnnotationsText getText() {
        return text;
    }

    public AnnotationType getType() {
        return type;
    }

    public void setAnnotationData(final String annotationData) throws Exception {
        if (annotationData == null) {
            throw new Exception("Data cannot be null.");
        }

        this.annotationData = annotationData;
    }

    public void setMode(final ArView.Mode mode) throws Exception {
        if (mode == null) {
            throw new Exception("Mode cannot be null.");
        }

        this.mode = mode;
    }

    public void setType(AnnotationType type) {
        this.type = type;
    }

    @Override
    public void draw() {
        // Returns without drawing while no tracker can be obtained, e.g. when the context is not a
        // StreamActivity.
        final InstantTracker instantTracker = getTracker();

        if (instantTracker != null) {
            final SurfaceRectangle sceneRenderer = getSceneRenderer();

            // Drawing happens only when a renderer exists, it reports isVisible() false, and the
            // annotation is not disabled; a failed pick disables it.
            if (sceneRenderer != null && !sceneRenderer.isVisible() && !isDisabled()) {
                // The inherited matrix fields end up referring to the renderer's own arrays, so
                // later frames see the renderer's in-place updates without copying.
                if (projectionMatrix == null || viewMatrix == null) {
                    projectionMatrix = sceneRenderer.projectionMatrix;
                    viewMatrix = sceneRenderer.viewMatrix;
                }

                // The renderer may not have a view matrix yet, in which case nothing is drawn this
                // frame.
                if (viewMatrix == null) return;

                if (program == -1) initShaders();

                GLES20.glDisable(GLES20.GL_DEPTH_TEST);
                GLES20.glUseProgram(program);

                try {
                    FloatBuffer pathVertices = null;
                    if (type == AnnotationType.PATH) {
                        pathVertices = buildPathBuffer();
                        drawPath(pathVertices);
                    } else if (type == AnnotationType.TEXT) {
                        final int UPDATE_POSITION_THRESHOLD = 5;

                        if ((frameCounter % UPDATE_POSITION_THRESHOLD) == 0) {
                            updatePosition();

                            // request ArView redraw
                            if (context instanceof StreamActivity) {
                                StreamActivity s = (StreamActivity) context;
                                final ArView arView = StreamActivity.getArView(s);

                                if (arView != null) {
                                    // draw issues GL calls and so runs on the GL thread, while
                                    // View.invalidate must run on the UI thread.
                                    s.runOnUiThread(() -> requestRedraw(arView));
                                }
                            }

                            frameCounter = 0;
                        } else {
                            frameCounter++;
                        }
                    }
                } catch (Exception e) {
                    // Exceptions from picking or projection are swallowed so one bad annotation
                    // does not stop the render loop.
                    Log.e(TAG, "Error drawing annotation");
                }
            }
        }
    }

    private void requestRedraw(final ArView arView) {
        arView.invalidate();
        arView.refreshAnnotation(this);
    }

    @Override
    public void onSurfaceCreated() {
        initShaders();
    }

    private void updatePosition() throws Exception {
        try {
            // The text's stored screen position is picked only once; later calls reuse the world
            // vertex from vertexBuffer.
            if (vertexBuffer == null) {
                List<PointF> point = new ArrayList<>(1);
                point.add(new PointF(getText().getPositionX(), getText().getPositionY()));
                requestPointCoordinates(point);
            }

            // The pick completes asynchronously, so the first calls return here until
            // PickingCallback fills the buffer.
            if (vertexBuffer == null) return;

            final float[] pos = {vertexBuffer.get(0), vertexBuffer.get(1), vertexBuffer.get(2), 1.0f};
            final float[] res = new float[16];
            final float[] matViewProj = new float[16];

            // Projection × view takes the world vertex to clip space; dividing by w below gives
            // normalized device coordinates.
            Matrix.multiplyMM(res, 0, projectionMatrix, 0, viewMatrix, 0);
            Matrix.multiplyMV(matViewProj, 0, res, 0, pos, 0);

            final float ndcX = matViewProj[0] / matViewProj[3];
            final float ndcY = matViewProj[1] / matViewProj[3];

            // Points well off screen or behind a bad divide leave the text where it was, and a
            // margin of 2 instead of 1 still tracks points just outside the view.
            if (Math.abs(ndcX) > 2.0f || Math.abs(ndcY) > 2.0f) return;

            final SurfaceRectangle sceneRenderer = getSceneRenderer();

            // The renderer's getCenterX and getCenterY values serve as the viewport width and
            // height here, as in PickingCallback.
            final float width = sceneRenderer.getCenterX();
            final float height = sceneRenderer.getCenterY();

            // Example: ndcX 0 with width 1080 gives x 540; ndcY 0.5 with height 1920 gives y (1 −
            // 0.75) × 1920 = 480, since screen y grows downward.
            final float x = (float) Math.floor((ndcX + 1.0f) / 2.0f * width);
            final float y = (float) Math.floor((1.0f - (ndcY + 1.0f) / 2.0f) * height);

            getText().setPositionX(x);
            getText().setPositionY(y);

        } catch (Exception e) {
            // ignored: the position is updated again on a later frame
        }
    }

    /**
     * vertexBuffer stays null until onCompletion succeeds. Only the first point is picked, but
     * every point is unprojected with copies of the matrices taken here, which the renderer
     * changes in place.
     */
    private void requestPointCoordinates(final List<PointF> screenPoints) throws Exception {
        vertexBuffer = null;

        Vector2<Float> screenPoint = new Vector2<Float>(screenPoints.get(0).x, screenPoints.get(0).y);
        tracker.convertScreenCoordinateToPointCloudCoordinate(screenPoint, new PickingCallback(screenPoints, viewMatrix.clone(), projectionMatrix.clone()));
    }

    private void initShaders() {
        try {
            final int vertex = ShaderUtil.loadShader(TAG, context, GLES20.GL_VERTEX_SHADER, "shaders/annotation.vert");
            final int fragment = ShaderUtil.loadShader(TAG, context, GLES20.GL_FRAGMENT_SHADER, "shaders/annotation.frag");

            // If a shader file cannot be read the exception skips this line, so program stays -1
            // and draw tries again next frame.
            program = GLES20.glCreateProgram();
            GLES20.glAttachShader(program, vertex);
            GLES20.glAttachShader(program, fragment);

            GLES20.glLinkProgram(program);

            positionAttrib = GLES20.glGetAttribLocation(program, "v_position");
            modelViewUniform = GLES20.glGetUniformLocation(program, "ModelView");
            projectionUniform = GLES20.glGetUniformLocation(program, "Projection");
            colorUniform = GLES20.glGetUniformLocation(program, "Color");
            scaleUniform = GLES20.glGetUniformLocation(program, "Scale");
        } catch (IOException ioException) {
            Log.e(TAG, "Failed compiling shaders");
        }
    }

    private void drawPath(FloatBuffer vertices) {
        // With no array buffer bound, glVertexAttribPointer reads the client-side FloatBuffer
        // instead of offsets into a VBO; the unbind runs even when there is nothing to draw.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        if (vertices == null) return;

        GLES20.glVertexAttribPointer(positionAttrib, 3, GLES20.GL_FLOAT, false, 0, vertices);
        GLES20.glEnableVertexAttribArray(positionAttrib);

        GLES20.glUniformMatrix4fv(projectionUniform, 1, false, projectionMatrix, 0);
        GLES20.glUniformMatrix4fv(modelViewUniform, 1, false, viewMatrix, 0);

        float[] color = getColorRgb();
        GLES20.glUniform3f(colorUniform, color[0], color[1], color[2]);

        float[] scaleMatrix = {
                scaleX, 0.0f, 0.0f, 0.0f,
                0.0f, scaleY, 0.0f, 0.0f,
                0.0f, 0.0f, 1.0f, 0.0f,
                0.0f, 0.0f, 0.0f, 1.0f};

        GLES20.glUniformMatrix4fv(scaleUniform, 1, false, scaleMatrix, 0);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);

        float thickness = getLineWidth();
        GLES20.glLineWidth(thickness);

        // The buffer holds vertices × 96 bytes (24 floats each), so 4 × capacity / 96 gives back
        // the vertex count: 5 vertices give capacity 120 and 120 × 4 / 96 = 5.
        int vertexCount = vertices.capacity() * 4 / 96;

        // A single vertex cannot form a line strip, so it is drawn as a point.
        if (vertexCount == 1) {
            GLES20.glDrawArrays(GLES20.GL_POINTS, 0, vertexCount);
        } else {
            GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, 0, vertexCount);
        }

        // Line width is global GL state, so it is restored for whatever is drawn next.
        GLES20.glLineWidth(1.0f);
    }

    private InstantTracker getTracker() {
        // Cached after the first successful lookup; stays null for any context that is not a
        // StreamActivity.
        if (tracker == null) {
            if (context instanceof StreamActivity) {
                tracker = ((StreamActivity) context).getInstantTracker();
            }
        }

        return tracker;
    }

    private float getLineWidth() {
        float width = getPaint().getStrokeWidth();
        // The negated test also replaces NaN, not just zero or negative widths; Paint's default
        // stroke width of 0 therefore becomes 10.
        if (!(width > 0)) width = 10.0f;

        return width;
    }

    private FloatBuffer buildPathBuffer() throws Exception {
        // While no pick has completed, every frame starts a new request; once vertexBuffer is set
        // the cached vertices are returned.
        if (vertexBuffer == null) {

            if (this.getPath().isFilled()) {
                // A filled path is resampled into triples whose second and third values are taken
                // as x and y of each screen point.
                float[] resampledPoints = PathSampler.approximatePath(getPath(), 0.5f);

                if (ArrayUtils.isEmpty(resampledPoints)) return null;

                List<PointF> screenRectangle = new ArrayList<>(resampledPoints.length / 3);

                for (int i = 0; i < resampledPoints.length / 3; i++) {
                    PointF p = new PointF(resampledPoints[i * 3 + 1], resampledPoints[i * 3 + 2]);
                    screenRectangle.add(p);
                }

                requestPointCoordinates(screenRectangle);
            } else {
                // The path's live point list is handed to the callback, so points added before the
                // pick completes are unprojected too. An empty list makes get(0) throw, which
                // draw's catch logs.
                requestPointCoordinates(getPath().getPoints());
            }
        }

        return vertexBuffer;
    }

    @NonNull
    private float[] getColorRgb() {
        if (getPaint() == null) return new float[]{0.0f, 0.0f, 0.0f};

        int color = getPaint().getColor();

        // Channels are scaled to 0..1 and alpha is dropped: 0xFFFF8000 gives (1.0, 0.502, 0.0).
        final float r = Color.red(color) / 255.f;
        final float g = Color.green(color) / 255.0f;
        final float b = Color.blue(color) / 255.0f;

        return new float[]{r, g, b};
    }

    private SurfaceRectangle getSceneRenderer() {
        if (sceneRenderer == null) {
            if (context instanceof StreamActivity) {
                sceneRenderer = ((StreamActivity) context).getSceneRenderer();
            }
        }

        return sceneRenderer;
    }

    public class PickingCallback implements InstantTracker.ScenePickingCallback {

        /**
         * The screen points to unproject and copies of the view and projection matrices from when
         * the pick was requested.
         */
        private final List<PointF> points;
        private float[] viewMatrix;
        private float[] projectionMatrix;

        private PickingCallback(List<PointF> points, float[] viewMatrix, float[] projectionMatrix) {
            this.points = points;
            this.viewMatrix = viewMatrix;
            this.projectionMatrix = projectionMatrix;
        }

        private Vec3 interpolate(Vec3 from, Vec3 to, float distance) {
            // Returns from + d·(to − from) with d = distance / |to − from|, the point on the ray
            // from the camera through to at the given distance from the camera.
            float d = distance / Vec3.distance(from, to);
            float x = (to.x * d) + (1.0f - d) * from.x;
            float y = (to.y * d) + (1.0f - d) * from.y;
            float z = (to.z * d) + (1.0f - d) * from.z;
            return new Vec3(x, y, z);
        }

        private void showFailureToast() {
            // Reports the failure to the activity, then shows the text-specific message when the
            // annotation is a text.
            if (context instanceof StreamActivity) {
                ((StreamActivity) context).reportError("annotation failed");
            }

            if (getText() != null) {
                Toast.makeText(context, context.getResources().getString(R.string.toast_text_annotation_failed), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.toast_annotation_failed), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onCompletion(boolean success, @NonNull final Vector3<Float> intersectionPoint) {
            if (success) {
                final float[] invertedViewMatrix = new float[16];
                // The inverted view matrix is the camera-to-world transform; elements 12 to 14 of
                // the column-major array hold the camera position.
                Matrix.invertM(invertedViewMatrix, 0, viewMatrix, 0);

                final Vec3 cameraPosition = new Vec3(invertedViewMatrix[12], invertedViewMatrix[13], invertedViewMatrix[14]);
                final Vec3 pointCloud = new Vec3(intersectionPoint.x, intersectionPoint.y, intersectionPoint.z);
                final float distance = Vec3.distance(cameraPosition, pointCloud);

                final SurfaceRectangle sceneRenderer = getSceneRenderer();

                // Every screen point is unprojected with these viewport values, matching the sizes
                // updatePosition uses to map back to pixels.
                int[] viewport = {0, 0, (int) sceneRenderer.getCenterX(), (int) sceneRenderer.getCenterY()};
                final List<Vec3> vertices = new ArrayList<>(points.size());

                for (int i = 0; i < points.size(); i++) {
                    PointF p = points.get(i);

                    float[] xyz = new float[4];
                    // Screen y grows downward while GL window y grows upward, hence viewport
                    // height minus p.y; the depth 0.7 only fixes a point on the ray, whose
                    // distance is then replaced by interpolate.
                    GLU.gluUnProject(p.x,
                            viewport[3] - p.y,
                            0.7f,
                            viewMatrix, 0,
                            projectionMatrix, 0,
                            viewport, 0, xyz, 0);

                    // gluUnProject leaves a homogeneous result, so x, y and z are divided by w to
                    // get the world point.
                    float w = xyz[3];
                    final Vec3 surfaceVertice = new Vec3(xyz[0] / w, xyz[1] / w, xyz[2] / w);
                    Vec3 vertice = interpolate(cameraPosition, surfaceVertice, distance);
                    vertices.add(vertice);
                }

                if (!vertices.isEmpty()) {
                    // Allocates 32 bytes per coordinate, 96 per vertex, which is the size drawPath
                    // divides by to recover the count; only the first three floats per vertex are
                    // written.
                    vertexBuffer = ByteBuffer.allocateDirect(vertices.size() * 3 * 32).order(ByteOrder.nativeOrder()).asFloatBuffer();

                    for (Vec3 v : vertices) {
                        vertexBuffer.put(v.x).put(v.y).put(v.z);
                    }

                    ((Buffer) vertexBuffer).position(0);
                }

            } else {
                ((Activity) context).runOnUiThread(() -> showFailureToast());
                // Disabling makes draw skip this annotation from now on, so no further picks are
                // requested after a failure.
                setDisabled(true);
            }
        }
    }
}
