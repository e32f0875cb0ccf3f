/*
 * Base for single-colour GL shapes. Subclasses set their vertices, colour and primitive in the
 * constructor. draw() builds the shader program on first use, binds the projection, view and
 * per-axis scale matrices and the colour, then draws the vertices straight from client memory with
 * alpha blending. onSurfaceCreated forgets the program id, so the next draw rebuilds it in the new
 * context.
 */
package client.remote.support.app.android.common.opengl;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import app.opengl.shapes.RenderableObject;

/**
 * A flat-coloured shape in the tracked scene: its vertices (x, y, z) are scaled, then placed by the
 * view and projection matrices. The shaders are built on the GL thread at the first draw.
 */
abstract class ColoredShape extends RenderableObject {
    /**
     * Scale is applied first, in the shape's own space, then the view matrix, then the projection.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 ModelView;\nuniform mat4 Projection;\nuniform mat4 Scale;\nattribute vec4 v_position;\n"
                    + "void main() { gl_Position = Projection * ModelView * Scale * v_position; }\n";
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\nuniform vec4 Color;\nvoid main() { gl_FragColor = Color; }\n";

    private int program;
    private float scaleX = 1f, scaleY = 1f, scaleZ = 1f;
    /**
     * Defaults to translucent white; subclasses overwrite these values in their constructors.
     */
    protected float red = 1f, green = 1f, blue = 1f, alpha = 0.5f;
    private FloatBuffer vertices;
    private int vertexCount;

    /** The GL primitive the vertices make. */
    protected abstract int getMode();

    protected void setVertices(float[] xyz) {
        // A direct buffer in native byte order, because GL reads the vertex data from this memory
        // at draw time.
        FloatBuffer buffer = ByteBuffer.allocateDirect(xyz.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(xyz).position(0);
        vertices = buffer;
        // Three floats per vertex: a 12-float array gives 4 vertices, and any leftover one or two
        // floats are ignored.
        vertexCount = xyz.length / 3;
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    public void setScaleZ(float scaleZ) {
        this.scaleZ = scaleZ;
    }

    @Override
    public void onSurfaceCreated() {
        // The old program belonged to the lost context, so it is only forgotten, not deleted, and
        // draw() compiles a new one.
        program = 0;
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    @Override
    public void draw() {
        FloatBuffer current = vertices;
        // Nothing is drawn until both matrices and the vertices are set, nor while the object is
        // disabled.
        if (projectionMatrix == null || viewMatrix == null || current == null || isDisabled()) return;
        // Built on first draw because a GL context must be current, which is certain only on the
        // GL thread during drawing.
        if (program == 0) {
            program = GLES20.glCreateProgram();
            GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
            GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
            GLES20.glLinkProgram(program);
        }
        GLES20.glUseProgram(program);
        // Unbinds any vertex buffer another object left bound, so the pointer below is read as
        // client memory and not as an offset.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glEnable(GLES20.GL_BLEND);
        // Alpha blending: with alpha 0.3 the result is 30% shape colour over 70% of what lies
        // behind.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // A diagonal matrix; glUniformMatrix4fv with transpose false reads it column-major.
        float[] scale = {scaleX, 0, 0, 0, 0, scaleY, 0, 0, 0, 0, scaleZ, 0, 0, 0, 0, 1};
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "Projection"), 1, false, projectionMatrix, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "ModelView"), 1, false, viewMatrix, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "Scale"), 1, false, scale, 0);
        GLES20.glUniform4f(GLES20.glGetUniformLocation(program, "Color"), red, green, blue, alpha);
        int position = GLES20.glGetAttribLocation(program, "v_position");
        GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 0, current);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glDrawArrays(getMode(), 0, vertexCount);
        // Disabled again, so later draws by other objects do not read this array.
        GLES20.glDisableVertexAttribArray(position);
    }
}
