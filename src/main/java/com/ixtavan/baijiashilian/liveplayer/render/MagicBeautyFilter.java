/*
 * Draws a 2D texture through a smoothing shader into whatever framebuffer is bound. init compiles
 * the program and looks up its locations on the current GL context, so it runs on the GL thread
 * before onDrawFrame, and destroy after the last draw. The input size sets the shader's one-texel
 * step, the output size sets the viewport, and setBeautyLevel sets how much of the smoothed colour
 * is mixed in.
 */
package com.ixtavan.baijiashilian.liveplayer.render;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Skin smoothing for a 2D texture (the camera picture drawn offscreen): each pixel is averaged with
 * the neighbours of like colour around it, so skin evens out while edges stay, and the result is
 * mixed into the picture as strongly as the level (1 to 5) asks.
 */
public class MagicBeautyFilter {

    /**
     * Passes each vertex position and texture coordinate through unchanged.
     */
    private static final String VERTEX_SHADER = ""
            + "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "}\n";

    /**
     * Sixteen samples lie around the pixel in eight directions 45 degrees apart, at 2 and then 5
     * texel steps; each weighs 1 minus three times its RGB distance from the centre, so a distance
     * of 0.1 weighs 0.7 and any distance of 1/3 or more weighs 0; the centre itself weighs 1.
     */
    private static final String FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform vec2 singleStepOffset;\n"
            + "uniform float strength;\n"
            + "void main() {\n"
            + "    vec4 centre = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec3 sum = centre.rgb;\n"
            + "    float weights = 1.0;\n"
            + "    for (int i = 0; i < 16; i++) {\n"
            + "        float angle = float(i) * 0.7853982;\n"
            + "        float radius = i < 8 ? 2.0 : 5.0;\n"
            + "        vec2 offset = vec2(cos(angle), sin(angle)) * singleStepOffset * radius;\n"
            + "        vec3 colour = texture2D(inputImageTexture, textureCoordinate + offset).rgb;\n"
            + "        float weight = 1.0 - min(distance(colour, centre.rgb) * 3.0, 1.0);\n"
            + "        sum += colour * weight;\n"
            + "        weights += weight;\n"
            + "    }\n"
            + "    gl_FragColor = vec4(mix(centre.rgb, sum / weights, strength), centre.a);\n"
            + "}\n";

    private static final int MAX_LEVEL = 5;

    private int program;
    private int positionLocation;
    private int textureCoordinateLocation;
    private int inputImageTextureLocation;
    private int singleStepOffsetLocation;
    private int strengthLocation;
    private float strength;
    /**
     * Starting at 1 keeps the step 1/inputWidth finite before onInputSizeChanged is called.
     */
    private int inputWidth = 1;
    private int inputHeight = 1;
    /**
     * Zero until onOutputSizeChanged, which gives a viewport of no size.
     */
    private int outputWidth;
    private int outputHeight;

    public MagicBeautyFilter(Context context) {
    }

    public void init() {
        program = OpenGlUtils.loadProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        positionLocation = GLES20.glGetAttribLocation(program, "position");
        textureCoordinateLocation = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        inputImageTextureLocation = GLES20.glGetUniformLocation(program, "inputImageTexture");
        singleStepOffsetLocation = GLES20.glGetUniformLocation(program, "singleStepOffset");
        strengthLocation = GLES20.glGetUniformLocation(program, "strength");
    }

    public void destroy() {
        GLES20.glDeleteProgram(program);
        program = 0;
    }

    public void setBeautyLevel(int level) {
        // The level is clamped to 0..5 and divided by 5: 3 gives 0.6, 7 gives 1.0 (only the
        // smoothed colour), and -2 gives 0 (the picture unchanged).
        strength = (float) Math.max(0, Math.min(level, MAX_LEVEL)) / MAX_LEVEL;
    }

    public void onInputSizeChanged(int width, int height) {
        inputWidth = width;
        inputHeight = height;
    }

    public void onOutputSizeChanged(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    public int onDrawFrame(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        GLES20.glUseProgram(program);
        GLES20.glViewport(0, 0, outputWidth, outputHeight);
        // glVertexAttribPointer reads from the buffer's current position, so it is rewound first;
        // each vertex takes two floats.
        cubeBuffer.position(0);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(positionLocation);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(textureCoordinateLocation, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(textureCoordinateLocation);
        // One texel in texture units, e.g. 1/720 for an input 720 pixels wide.
        GLES20.glUniform2f(singleStepOffsetLocation, 1.0f / inputWidth, 1.0f / inputHeight);
        GLES20.glUniform1f(strengthLocation, strength);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // Sampler unit 0 matches the GL_TEXTURE0 made active above.
        GLES20.glUniform1i(inputImageTextureLocation, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // The arrays and the texture binding are undone, so later draws with other programs do not
        // pick them up.
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(textureCoordinateLocation);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        // The value returned is the id passed in.
        return textureId;
    }
}
