/*
 * Checks the texture-coordinate tables that TextureRotationUtil.getRotation returns for turns and
 * flips, and that Rotation.fromInt refuses 45 degrees.
 */
package com.ixtavan.baijiashilian.liveplayer.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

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
        // A horizontal flip replaces each x with 1 - x, so the 90-degree table {1,1,1,0,0,1,0,0}
        // becomes {0,1,0,0,1,1,1,0}.
        assertArrayEquals(new float[] {0, 1, 0, 0, 1, 1, 1, 0},
                TextureRotationUtil.getRotation(Rotation.fromInt(90), true, false), 0);
        // Flipping the 180-degree table on both axes gives back the unrotated table.
        assertArrayEquals(new float[] {0, 1, 1, 1, 0, 0, 1, 0},
                TextureRotationUtil.getRotation(Rotation.fromInt(180), true, true), 0);
        assertArrayEquals(new float[] {0, 0, 0, 1, 1, 0, 1, 1},
                TextureRotationUtil.getRotation(Rotation.fromInt(270), false, false), 0);
        assertThrows(IllegalArgumentException.class, () -> Rotation.fromInt(45));
    }
}
