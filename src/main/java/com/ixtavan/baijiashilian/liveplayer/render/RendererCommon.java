package com.ixtavan.baijiashilian.liveplayer.render;

import android.opengl.Matrix;

/**
 * 4x4 texture matrices (column-major, as SurfaceTexture gives them) that map texture coordinates.
 */
public class RendererCommon {

    /** a × b: b is applied to a coordinate first, then a. */
    public static float[] multiplyMatrices(float[] a, float[] b) {
        float[] result = new float[16];
        Matrix.multiplyMM(result, 0, a, 0, b, 0);
        return result;
    }

    /** Mirrors texture coordinates left to right: x becomes 1 - x. */
    public static float[] horizontalFlipMatrix() {
        return new float[] {
                -1, 0, 0, 0,
                0, 1, 0, 0,
                0, 0, 1, 0,
                1, 0, 0, 1};
    }

    /** The texture matrix followed by a turn of rotationDegree counter-clockwise about (0.5, 0.5). */
    public static float[] rotateTextureMatrix(float[] textureMatrix, float rotationDegree) {
        float[] rotation = new float[16];
        Matrix.setRotateM(rotation, 0, rotationDegree, 0, 0, 1);
        // Move the centre of the turn from the origin to (0.5, 0.5): T(0.5) × R × T(-0.5).
        rotation[12] += 0.5f - 0.5f * (rotation[0] + rotation[4]);
        rotation[13] += 0.5f - 0.5f * (rotation[1] + rotation[5]);
        return multiplyMatrices(textureMatrix, rotation);
    }
}
