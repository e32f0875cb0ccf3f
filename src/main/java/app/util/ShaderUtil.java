/*
 * OpenGL ES 2.0 helpers for building shaders from app assets. readAssetText loads a file's text,
 * loadShader compiles that text as a shader of the given type, and checkGlError turns pending GL
 * errors into an exception. The GLES20 calls need a current GL context on the calling thread.
 */
package app.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/** Shader helper functions. */
public class ShaderUtil {

  public static void checkGlError(String label, String errStep) {
    int glError    = GLES20.GL_NO_ERROR;
    int lastError  = glError;
    boolean error  = false;

    // glGetError returns one queued error per call, so the loop drains them all, logging each,
    // then throws with the last.
    while ((glError = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
      Log.e(label, errStep + ": glError " + glError);
      lastError = glError;
      error     = true;
    }

    if (error) throw new RuntimeException(errStep + ": glError " + lastError);
  }

  public static int loadShader(
      String tag, Context context, int type, String filename) throws IOException {
    String code = readAssetText(context, filename);
    int shader = GLES20.glCreateShader(type);

    GLES20.glShaderSource(shader, code);
    GLES20.glCompileShader(shader);

    // Get the compilation status.
    final int[] compileStatus = new int[1];
    GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

    // A failed compile logs the info log and deletes the shader. A 0 handle from glCreateShader
    // also reaches the throw below.
    if (compileStatus[0] == 0) {
      Log.e(tag, "Error compiling shader: " + GLES20.glGetShaderInfoLog(shader));
      GLES20.glDeleteShader(shader);
      shader = 0;
    }

    if (shader == 0) throw new RuntimeException("Error creating shader.");

    return shader;
  }

  @TargetApi(19)
  public static String readAssetText(Context context, String filename) throws IOException {
    try (InputStream inputStream = context.getAssets().open(filename);
         BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
      StringBuilder sb = new StringBuilder();
      String line;

      while ((line = reader.readLine()) != null) {
        sb.append(line);
        sb.append("\n");
      }

      return sb.toString();
    }
  }
}
