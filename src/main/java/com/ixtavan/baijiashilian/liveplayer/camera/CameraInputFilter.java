/*
 * Wraps a GLES 2.0 program that samples an external OES texture through a 4×4 texture transform.
 * init compiles it in the current context, and setTextureTransformMatrix supplies the transform.
 * onDrawFrame then draws to the bound surface at the output size. onDrawToTexture instead draws
 * with fixed full-frame coordinates into a frame buffer that initCameraFrameBuffer must have made
 * first. Both draw paths share one private draw step.
 */
package com.ixtavan.baijiashilian.liveplayer.camera;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.ixtavan.baijiashilian.liveplayer.render.OpenGlUtils;
import com.ixtavan.baijiashilian.liveplayer.render.TextureRotationUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the camera's external OES texture through the SurfaceTexture's transform, either to the
 * current surface or, for the beauty filter, into a 2D texture of the picture's own size.
 */
public class CameraInputFilter {

    /**
     * Positions pass through unchanged. The 2-component texture coordinate becomes a vec4 with z =
     * 0 and w = 1, so the transform's translation column applies before .xy is taken.
     */
    private static final String VERTEX_SHADER = ""
            + "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "uniform mat4 textureTransform;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = (textureTransform * inputTextureCoordinate).xy;\n"
            + "}\n";

    /**
     * samplerExternalOES needs the OES_EGL_image_external extension, which the first line
     * requires.
     */
    private static final String FRAGMENT_SHADER = ""
            + "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform samplerExternalOES inputImageTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}\n";

    /** Copies the texture as it is: texture coordinate (x, y) lands on frame-buffer texel (x, y). */
    private static final float[] TEXTURE_AS_IS = {0, 0, 1, 0, 0, 1, 1, 1};

    /**
     * Fixed coordinates used only by onDrawToTexture, independent of the caller's buffers.
     */
    private final FloatBuffer cubeAsIs = floatBuffer(TextureRotationUtil.CUBE);
    private final FloatBuffer textureAsIs = floatBuffer(TEXTURE_AS_IS);
    /**
     * Identity until set, so frames drawn before a transform is given are sampled as they are.
     */
    private final float[] textureTransformMatrix = new float[16];

    private int program;
    private int positionLocation;
    private int textureCoordinateLocation;
    private int textureTransformLocation;
    private int inputImageTextureLocation;
    /**
     * Viewport size for onDrawFrame.
     */
    private int outputWidth;
    private int outputHeight;
    /**
     * frameBuffer is null until initCameraFrameBuffer and after destroyFrameBuffers. frameWidth
     * and frameHeight hold its texture size.
     */
    private int[] frameBuffer;
    private int[] frameBufferTexture;
    private int frameWidth;
    private int frameHeight;

    public CameraInputFilter() {
        Matrix.setIdentityM(textureTransformMatrix, 0);
    }

    /**
     * Needs a current GL context; the locations found here are used by every draw.
     */
    public void init() {
        program = OpenGlUtils.loadProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        positionLocation = GLES20.glGetAttribLocation(program, "position");
        textureCoordinateLocation = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        textureTransformLocation = GLES20.glGetUniformLocation(program, "textureTransform");
        inputImageTextureLocation = GLES20.glGetUniformLocation(program, "inputImageTexture");
    }

    /**
     * The picture is sampled through texture coordinates, so its size changes nothing in drawing;
     * the frame buffer takes its size from initCameraFrameBuffer.
     */
    public void onInputSizeChanged(int width, int height) {
    }

    public void onOutputSizeChanged(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    public void setTextureTransformMatrix(float[] matrix) {
        // Copies 16 values, so the caller may reuse its array; the source must hold at least 16.
        System.arraycopy(matrix, 0, textureTransformMatrix, 0, 16);
    }

    /** Draws the texture onto the current surface, in the output size. */
    public int onDrawFrame(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        // Returns the input id unchanged, since the picture goes to the surface rather than into a
        // texture.
        GLES20.glViewport(0, 0, outputWidth, outputHeight);
        draw(textureId, cubeBuffer, textureBuffer);
        return textureId;
    }

    /** Draws the texture into the frame buffer's 2D texture and returns that texture. */
    public int onDrawToTexture(int textureId) {
        // Requires initCameraFrameBuffer first. Binding 0 afterwards sends later draws back to the
        // window surface.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
        GLES20.glViewport(0, 0, frameWidth, frameHeight);
        draw(textureId, cubeAsIs, textureAsIs);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return frameBufferTexture[0];
    }

    public void initCameraFrameBuffer(int width, int height) {
        // A new size rebuilds the buffer, while the same size keeps the one already made. For
        // example, 640x480 followed by 1280x720 deletes and recreates it, and a second 640x480
        // call returns at once.
        if (frameBuffer != null && (frameWidth != width || frameHeight != height)) {
            destroyFrameBuffers();
        }
        if (frameBuffer != null) {
            return;
        }
        frameWidth = width;
        frameHeight = height;
        frameBuffer = new int[1];
        frameBufferTexture = new int[1];
        GLES20.glGenFramebuffers(1, frameBuffer, 0);
        GLES20.glGenTextures(1, frameBufferTexture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameBufferTexture[0]);
        // Null data allocates storage only; each draw fills it.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Linear filtering without mipmaps and clamp-to-edge wrapping keep a non-power-of-two
        // texture complete in ES 2.0.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
        // Attaches the texture as the colour target, so draws into this frame buffer land in
        // frameBufferTexture.
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, frameBufferTexture[0], 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public void destroyFrameBuffers() {
        if (frameBuffer != null) {
            // Must run in the context that made these objects.
            GLES20.glDeleteTextures(1, frameBufferTexture, 0);
            GLES20.glDeleteFramebuffers(1, frameBuffer, 0);
            frameBuffer = null;
            frameBufferTexture = null;
        }
    }

    private void draw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        GLES20.glUseProgram(program);
        // GL reads client arrays from the buffer's current position, so both buffers are rewound.
        // Each holds 2 floats per vertex for the 4-vertex triangle strip.
        cubeBuffer.position(0);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(positionLocation);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(textureCoordinateLocation, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(textureCoordinateLocation);
        GLES20.glUniformMatrix4fv(textureTransformLocation, 1, false, textureTransformMatrix, 0);
        // The external texture goes on unit 0, which the sampler uniform is set to.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUniform1i(inputImageTextureLocation, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(textureCoordinateLocation);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }

    private static FloatBuffer floatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
