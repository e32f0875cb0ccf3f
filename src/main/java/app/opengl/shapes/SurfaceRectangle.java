/*
 * Draws a translucent target marker: four L-shaped corner brackets around the square from -0.5 to
 * 0.5, plus a small filled disc at its origin. The constructor copies the fixed corner geometry
 * and a generated disc outline into direct native-order buffers. Shaders are compiled and linked
 * lazily on the first draw, or again on recreate. Each draw needs the inherited projection and
 * view matrices to be set; it uploads them with the current color and a scale matrix, then issues
 * four indexed triangle strips and one triangle fan through the same position attribute. Color
 * setters only change fields that the next draw uploads.
 */
package app.opengl.shapes;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import app.util.ShaderUtil;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class SurfaceRectangle extends RenderableObject {
	public static final String TAG = "SurfaceRectangle";
	private Context context;
	/**
	 * Every bracket vertex has x and y among ±0.5, ±0.425 and ±0.125, so each bracket arm is 0.5 −
	 * 0.425 = 0.075 thick and 0.5 − 0.125 = 0.375 long.
	 */
	public static final float OUTER_EXTENT = 0.5f;
	public static final float INNER_EXTENT = 0.375f;
	/**
	 * Same 0.075 as a bracket arm's thickness, so the disc's diameter is twice an arm's width.
	 */
	public static final float CIRCLE_RADIUS = 0.075f;

	public static final float ZERO_OFFSET = 0.f;
	/**
	 * Eight x,y,z points (z is 0) for the upper-left L: 0–2 lie on y = 0.5, 3–5 on y = 0.425, and
	 * 6–7 on y = 0.125. In its strip, 6,7,3,4,0,1 fill the vertical arm up to y = 0.5, and 1,2,4,5
	 * fill the rest of the top arm out to x = -0.125.
	 */
	private static float[] QUAD_TOP_LEFT_VERTICES = new float[] {
		-OUTER_EXTENT, OUTER_EXTENT, ZERO_OFFSET,
		-0.425f, OUTER_EXTENT, ZERO_OFFSET,
		-0.125f, OUTER_EXTENT, ZERO_OFFSET,
	    -OUTER_EXTENT, 0.425f, ZERO_OFFSET,
	    -0.425f, 0.425f, ZERO_OFFSET,
	    -0.125f, 0.425f, ZERO_OFFSET,
	    -OUTER_EXTENT, 0.125f, ZERO_OFFSET,
	    -0.425f, 0.125f, ZERO_OFFSET,
	};
	
	/**
	 * This mirrors the top-left set across x = 0, but the points are in a different order, so the
	 * strip differs too: 0,3,1,4,2,5 fill the whole top arm, and 5,7,4,6 fill the vertical arm
	 * down to y = 0.125.
	 */
	private static float[] QUAD_TOP_RIGHT_VERTICES = new float[] {
		 0.125f, OUTER_EXTENT, ZERO_OFFSET,
		 0.425f, OUTER_EXTENT, ZERO_OFFSET,
		 OUTER_EXTENT, OUTER_EXTENT, ZERO_OFFSET,
		 0.125f, 0.425f, ZERO_OFFSET,
		 0.425f, 0.425f, ZERO_OFFSET,
		 OUTER_EXTENT, 0.425f, ZERO_OFFSET,
		 0.425f, 0.125f, ZERO_OFFSET,
		 OUTER_EXTENT, 0.125f, ZERO_OFFSET,
	};
	
	/**
	 * The bottom arm spans y -0.5 to -0.425, and the vertical arm rises to y = -0.125. Its strip
	 * starts with 7,4,6,3 at the inner tip of the bottom arm, turns at the outer corner, and ends
	 * with 2,0,3,1 at the top of the vertical arm.
	 */
	private static float[] QUAD_BOTTOM_LEFT_VERTICES = new float[] {
		 -OUTER_EXTENT, -0.125f, ZERO_OFFSET,
		 -0.425f, -0.125f, ZERO_OFFSET,
		 -OUTER_EXTENT, -0.425f, ZERO_OFFSET,
		 -0.425f, -0.425f, ZERO_OFFSET,
		 -0.125f, -0.425f, ZERO_OFFSET,
		 -OUTER_EXTENT, -OUTER_EXTENT, ZERO_OFFSET,
		 -0.425f, -OUTER_EXTENT, ZERO_OFFSET,
		 -0.125f, -OUTER_EXTENT, ZERO_OFFSET,
	};
	/**
	 * Strip 1,0,4,3,7,6 runs down the vertical arm to the outer corner, and then 6,5,3,2 fills the
	 * bottom arm out to x = 0.125.
	 */
	private static float[] QUAD_BOTTOM_RIGHT_VERTICES = new float[] {
		 0.425f, -0.125f, ZERO_OFFSET,
		 OUTER_EXTENT, -0.125f, ZERO_OFFSET,
		 0.125f, -0.425f, ZERO_OFFSET,
	     0.425f, -0.425f, ZERO_OFFSET,
		 OUTER_EXTENT, -0.425f, ZERO_OFFSET,
		 0.125f, -OUTER_EXTENT, ZERO_OFFSET,
		 0.425f, -OUTER_EXTENT, ZERO_OFFSET,
		 OUTER_EXTENT, -OUTER_EXTENT, ZERO_OFFSET,
	};
	/**
	 * Each corner keeps its own pair of vertex and index buffers; draw points the position
	 * attribute at one vertex buffer before drawing with the matching index buffer.
	 */
	private final FloatBuffer topLeftVertexBuffer;
	private final ShortBuffer topLeftIndexBuffer;
	private final FloatBuffer topRightVertexBuffer;
	private final ShortBuffer topRightIndexBuffer;
	private final FloatBuffer bottomLeftVertexBuffer;
	private final ShortBuffer bottomLeftIndexBuffer;
	private final FloatBuffer bottomRightVertexBuffer;
	private final ShortBuffer bottomRightIndexBuffer;

	/**
	 * -1 means the shaders are not linked yet; draw tests for it to load them on first use. If a
	 * shader source fails to load, it stays -1, so the next draw tries again.
	 */
	private int program = -1;
	private int positionHandle = -1;
	private int projectionLocation = -1;
	private int modelViewLocation = -1;
	private int colorLocation = -1;
	private int scaleLocation = -1;

	/**
	 * The default color equals setFaintGrayColor: 0.4 gray at alpha 0.2.
	 */
	private float red = 0.4f;
	private float green = 0.4f;
	private float blue = 0.4f;
	private float alpha = 0.2f;
	
	/**
	 * These fill the Scale uniform's diagonal; at 1,1 that matrix is the identity.
	 */
	private float scaleX = 1.f;
	private float scaleY = 1.f;
	
	// triangle strip indices for each corner bracket
	private final short QUAD_TOP_LEFT_INDICES[] =
	{
		6, 7, 3, 4, 0, 1, 2, 4, 5
	};

	/**
	 * Each index list has nine entries, giving seven strip triangles per bracket. A triple whose
	 * three points lie on one edge line has zero area and only turns the strip from one arm to the
	 * other.
	 */
	private final short QUAD_TOP_RIGHT_INDICES[] =
	{
		0, 3, 1, 4, 2, 5, 7, 4, 6
	};
	private final short QUAD_BOTTOM_LEFT_INDICES[] =
	{
		7, 4, 6, 3, 5, 2, 0, 3, 1
	};
	private final short QUAD_BOTTOM_RIGHT_INDICES[] =
	{
		1, 0, 4, 3, 7, 6, 5, 3, 2
	};
	/**
	 * 364 × 3 = 1092 floats, matching the 364 vertices that glDrawArrays reads: the hub at index
	 * 0, rim points at 1–362, and index 363 left at its zero initial value.
	 */
	private float circleVertices[] = new float[364 * 3];
	private FloatBuffer circleVertexBuffer;
	/**
	 * These are set by the constructor and only returned by the getters; the geometry itself is
	 * built around the origin, not around this point.
	 */
	private float centerX;
	private float centerY;

	public SurfaceRectangle(Context context, float x, float y) {
		this.context = context;
		centerX = x;
		centerY = y;
		// Index and vertex arrays are copied into direct buffers in native byte order, at 2 bytes
		// per short and 4 per float, because GLES20 reads client-side arrays from direct memory at
		// draw time.
		ByteBuffer ibb = ByteBuffer.allocateDirect(QUAD_TOP_LEFT_INDICES.length * 2);
		ibb.order(ByteOrder.nativeOrder());
		topLeftIndexBuffer = ibb.asShortBuffer();
		// put leaves the position at the end of the data. The rewind to 0 is needed because GL
		// reads from the current position, and a non-zero position would shift or overrun the
		// data.
		topLeftIndexBuffer.put(QUAD_TOP_LEFT_INDICES);
		((Buffer) topLeftIndexBuffer).position(0);

		ByteBuffer bb = ByteBuffer.allocateDirect(QUAD_TOP_LEFT_VERTICES.length * 4);
		bb.order(ByteOrder.nativeOrder());
		topLeftVertexBuffer = bb.asFloatBuffer();
		topLeftVertexBuffer.put(QUAD_TOP_LEFT_VERTICES);
		((Buffer) topLeftVertexBuffer).position(0);
		
		ibb = ByteBuffer.allocateDirect(QUAD_TOP_RIGHT_INDICES.length * 2);
		ibb.order(ByteOrder.nativeOrder());
		topRightIndexBuffer = ibb.asShortBuffer();
		topRightIndexBuffer.put(QUAD_TOP_RIGHT_INDICES);
		((Buffer) topRightIndexBuffer).position(0);

		bb = ByteBuffer.allocateDirect(QUAD_TOP_RIGHT_VERTICES.length * 4);
		bb.order(ByteOrder.nativeOrder());
		topRightVertexBuffer = bb.asFloatBuffer();
		topRightVertexBuffer.put(QUAD_TOP_RIGHT_VERTICES);
		((Buffer) topRightVertexBuffer).position(0);

		ibb = ByteBuffer.allocateDirect(QUAD_BOTTOM_LEFT_INDICES.length * 2);
		ibb.order(ByteOrder.nativeOrder());
		bottomLeftIndexBuffer = ibb.asShortBuffer();
		bottomLeftIndexBuffer.put(QUAD_BOTTOM_LEFT_INDICES);
		((Buffer) bottomLeftIndexBuffer).position(0);

		bb = ByteBuffer.allocateDirect(QUAD_BOTTOM_LEFT_VERTICES.length * 4);
		bb.order(ByteOrder.nativeOrder());
		bottomLeftVertexBuffer = bb.asFloatBuffer();
		bottomLeftVertexBuffer.put(QUAD_BOTTOM_LEFT_VERTICES);
		((Buffer) bottomLeftVertexBuffer).position(0);
		
		ibb = ByteBuffer.allocateDirect(QUAD_BOTTOM_RIGHT_INDICES.length * 2);
		ibb.order(ByteOrder.nativeOrder());
		bottomRightIndexBuffer = ibb.asShortBuffer();
		bottomRightIndexBuffer.put(QUAD_BOTTOM_RIGHT_INDICES);
		((Buffer) bottomRightIndexBuffer).position(0);

		bb = ByteBuffer.allocateDirect(QUAD_BOTTOM_RIGHT_VERTICES.length * 4);
		bb.order(ByteOrder.nativeOrder());
		bottomRightVertexBuffer = bb.asFloatBuffer();
		bottomRightVertexBuffer.put(QUAD_BOTTOM_RIGHT_VERTICES);
		((Buffer) bottomRightVertexBuffer).position(0);
		
	    // generate center circle vertices; the last vertex stays at the center
        int circleVertexCounter = 0;
        // Vertex 0 is the hub of the triangle fan, so every fan triangle shares this point.
        circleVertices[circleVertexCounter++] = 0.0f;  // center x
        circleVertices[circleVertexCounter++] = 0.0f;  // center y
        circleVertices[circleVertexCounter++] = 0.0f;  // center z
        // Writes vertices 1 to 362. At i = 362 the angle is 362 × 0.0174444 ≈ 6.315 rad, a bit
        // past 2π ≈ 6.283, so the rim wraps fully round with a small overlap.
        for(int i = 1; i < 363; i++)
        {
            // step of 6.28 / 360 radians per vertex
            double angle = i * 0.017444444444444446;
            // Rim points are relative to the origin and scaled by CIRCLE_RADIUS; for example, i =
            // 90 gives an angle ≈ 1.570 rad, so x ≈ 0.00006 and y ≈ 0.075.
            circleVertices[circleVertexCounter++] = (float) (Math.cos(angle) * CIRCLE_RADIUS);
            circleVertices[circleVertexCounter++] = (float) (Math.sin(angle) * CIRCLE_RADIUS);
            circleVertices[circleVertexCounter++] = 0.0f;  // z
        }	
        
		bb = ByteBuffer.allocateDirect(circleVertices.length * 4);
		bb.order(ByteOrder.nativeOrder());
		circleVertexBuffer = bb.asFloatBuffer();
		circleVertexBuffer.put(circleVertices);
		((Buffer) circleVertexBuffer).position(0);
	}

	/**
	 * Reads both sources through ShaderUtil, links them into a new program, and caches the
	 * attribute and uniform locations that draw uses. Each call overwrites the cached handles. The
	 * looked-up names must match those declared in the shader files, or GL returns -1 for that
	 * location.
	 */
	private void loadShaders() {
		try {
			int vertexShader = ShaderUtil.loadShader(TAG, context, GLES20.GL_VERTEX_SHADER,
					"shaders/surfacerectangle.vert");
			int fragmentShader = ShaderUtil.loadShader(TAG, context, GLES20.GL_FRAGMENT_SHADER,
					"shaders/surfacerectangle.frag");
	
			program = GLES20.glCreateProgram();
			GLES20.glAttachShader(program, vertexShader);
			GLES20.glAttachShader(program, fragmentShader);
			GLES20.glLinkProgram(program);	
			
			positionHandle = GLES20.glGetAttribLocation(program, "v_position");
			modelViewLocation = GLES20.glGetUniformLocation(program, "ModelView");
			projectionLocation = GLES20.glGetUniformLocation(program, "Projection");
			colorLocation = GLES20.glGetUniformLocation(program, "Color");
			scaleLocation = GLES20.glGetUniformLocation(program, "Scale");			
			
		}
		catch (IOException e) {
			// Only IOException is caught; the fields keep their previous values, so on a first
			// load program stays -1.
			Log.e(TAG, "Failed compiling shaders");
		}
	}

	@Override
    public String getName() { return TAG; }
    
	@Override
	public void draw() {
		// Nothing is drawn until the inherited projectionMatrix and viewMatrix are both non-null.
		if (projectionMatrix != null && viewMatrix != null) {	

			if (program == -1) {
				loadShaders();
			}
			// Depth testing is off while the marker draws, and it is left off afterwards, as is
			// blending.
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);
	        GLES20.glUseProgram(program);
	        
			// Unbinding both buffer targets makes GL treat the Buffer arguments below as
			// client-side data rather than offsets into a bound buffer object.
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
			GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
			GLES20.glUniformMatrix4fv(projectionLocation, 1, false, projectionMatrix, 0);
			GLES20.glUniformMatrix4fv(modelViewLocation, 1, false, viewMatrix, 0);
			// With the blend function below and the default alpha of 0.2, a pixel becomes 0.2 ×
			// marker color + 0.8 × the color already there.
			GLES20.glUniform4f(colorLocation, red, green, blue, alpha);
			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			// Only the diagonal holds values, so passing false for transpose cannot change the
			// matrix.
			float scaleMatrix[] = {
					scaleX,   0.f,   0.f,   0.f,
					0.f,   scaleY,   0.f,   0.f,
					0.f,      0.f,   1.f,   0.f,
					0.f,      0.f,   0.f,   1.f
			};
			GLES20.glUniformMatrix4fv(scaleLocation, 1, false, scaleMatrix, 0);
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);

			// All four corner draws share positionHandle. Each glVertexAttribPointer call replaces
			// the previous source before its glDrawElements, so a corner's vertex buffer and index
			// buffer must stay paired.
			GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, topLeftVertexBuffer);
			GLES20.glEnableVertexAttribArray(positionHandle);

			GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, QUAD_TOP_LEFT_INDICES.length, GLES20.GL_UNSIGNED_SHORT, topLeftIndexBuffer);	

			GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, topRightVertexBuffer);
			GLES20.glEnableVertexAttribArray(positionHandle);

			GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, QUAD_TOP_RIGHT_INDICES.length, GLES20.GL_UNSIGNED_SHORT, topRightIndexBuffer);	

			GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, bottomLeftVertexBuffer);
			GLES20.glEnableVertexAttribArray(positionHandle);

			GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, QUAD_BOTTOM_LEFT_INDICES.length, GLES20.GL_UNSIGNED_SHORT, bottomLeftIndexBuffer);	

			GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, bottomRightVertexBuffer);
			GLES20.glEnableVertexAttribArray(positionHandle);

			GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, QUAD_BOTTOM_RIGHT_INDICES.length, GLES20.GL_UNSIGNED_SHORT, bottomRightIndexBuffer);				

	        // center circle as a filled triangle fan
	        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 3*4, circleVertexBuffer);
	        // The 3*4 = 12-byte stride above is the same tight packing of three floats as the 0
	        // used for the corners.
	        GLES20.glEnableVertexAttribArray(positionHandle);
	        // Reads the hub, the 362 rim points and the final zero vertex, which sits on the hub,
	        // so the closing triangle has no area.
	        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 364);
		}
	}

	@Override
	public void recreate() {
		// Links a new program even if one exists, replacing the cached program and locations.
		loadShaders();
	}

	public float getCenterY() {
		return centerY;
	}

	public float getCenterX() {
		return centerX;
	}

	/**
	 * draw itself does not read this flag; it is only stored and reported.
	 */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * The presets differ only in what they pass to setColor: red and gray use alpha 0.7, and faint
	 * gray uses 0.2 like the defaults.
	 */
	public void setRedColor() {
		setColor(1f, 0f, 0f, 0.7f);
	}

	public void setColor(float r, float g, float b, float a) {
		red = r;
		green = g;
		blue = b;
		alpha = a;
	}

	public void setGrayColor() {
		setColor(0.4f, 0.4f, 0.4f, 0.7f);
	}

	public void setFaintGrayColor() {
		setColor(0.4f, 0.4f, 0.4f, 0.2f);
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	private boolean visible;
}
