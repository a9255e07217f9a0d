/*
 * Static GL ES 2 helpers, called on a thread with a current context: one makes an external OES
 * texture, and one compiles two shaders and links them into a program. Failures come back as
 * NO_TEXTURE or 0, with compiler and linker logs sent to AVLogger.
 */
package com.ixtavan.baijiashilian.liveplayer.render;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.ixtavan.baijiashilian.liveplayer.tools.AVLogger;

public class OpenGlUtils {

    private static final String TAG = "OpenGlUtils";

    /**
     * Returned in place of a texture name when glGenTextures yields 0.
     */
    public static final int NO_TEXTURE = -1;

    /** A new GL_TEXTURE_EXTERNAL_OES texture (for a camera's SurfaceTexture), or NO_TEXTURE. */
    public static int getExternalOESTextureID() {
        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        if (texture[0] == 0) {
            return NO_TEXTURE;
        }
        // Leaves the new texture bound to GL_TEXTURE_EXTERNAL_OES on the active unit, with linear
        // filtering and edges clamped.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture[0]);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return texture[0];
    }

    /** Compiles and links the two shaders; 0 when either fails. */
    public static int loadProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        // A 0 from either shader stops here, before a program is made.
        if (vertexShader == 0 || fragmentShader == 0) {
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // Shaders that are still attached are only marked for deletion, so they are freed with the
        // program, or at once if linking fails and the program is deleted.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        // On a link failure the log is read before the program is deleted, and 0 is returned.
        if (linked[0] == 0) {
            AVLogger.e(TAG, "link failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // The info log must be read before the shader is deleted.
        if (compiled[0] == 0) {
            AVLogger.e(TAG, "compile failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
