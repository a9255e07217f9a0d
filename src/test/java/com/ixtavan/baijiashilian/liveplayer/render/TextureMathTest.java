package com.ixtavan.baijiashilian.liveplayer.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import android.opengl.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextureMathTest {

    @Test
    public void rotationTablesTurnThePictureClockwiseAndFlip() {
        // Vertices bottom-left, bottom-right, top-left, top-right; (0, 0) is the picture's top-left.
        assertArrayEquals(new float[] {0, 1, 1, 1, 0, 0, 1, 0},
                TextureRotationUtil.getRotation(Rotation.NORMAL, false, false), 0);
        // Turned 90 degrees: the screen's top-left shows the picture's bottom-left.
        assertArrayEquals(new float[] {1, 1, 1, 0, 0, 1, 0, 0},
                TextureRotationUtil.getRotation(Rotation.fromInt(90), false, false), 0);
        assertArrayEquals(new float[] {0, 1, 0, 0, 1, 1, 1, 0},
                TextureRotationUtil.getRotation(Rotation.fromInt(90), true, false), 0);
        assertArrayEquals(new float[] {0, 1, 1, 1, 0, 0, 1, 0},
                TextureRotationUtil.getRotation(Rotation.fromInt(180), true, true), 0);
        assertArrayEquals(new float[] {0, 0, 0, 1, 1, 0, 1, 1},
                TextureRotationUtil.getRotation(Rotation.fromInt(270), false, false), 0);
        assertThrows(IllegalArgumentException.class, () -> Rotation.fromInt(45));
    }

    @Test
    public void textureMatricesFlipAndTurnAboutTheCentre() {
        float[] identity = new float[16];
        Matrix.setIdentityM(identity, 0);
        assertArrayEquals(new float[] {0.75f, 0.5f}, apply(RendererCommon.horizontalFlipMatrix(), 0.25f, 0.5f), 1e-6f);
        // A quarter turn counter-clockwise about (0.5, 0.5) takes (0, 0) to (1, 0).
        float[] turned = RendererCommon.rotateTextureMatrix(identity, 90);
        assertArrayEquals(new float[] {1, 0}, apply(turned, 0, 0), 1e-6f);
        assertArrayEquals(new float[] {0.5f, 0.5f}, apply(turned, 0.5f, 0.5f), 1e-6f);
        // The flip is applied first, then the turn: (0, 0) → (1, 0) → (1, 1).
        float[] both = RendererCommon.multiplyMatrices(turned, RendererCommon.horizontalFlipMatrix());
        assertArrayEquals(new float[] {1, 1}, apply(both, 0, 0), 1e-6f);
    }

    private static float[] apply(float[] matrix, float x, float y) {
        float[] result = new float[4];
        Matrix.multiplyMV(result, 0, matrix, 0, new float[] {x, y, 0, 1}, 0);
        return new float[] {result[0], result[1]};
    }
}
