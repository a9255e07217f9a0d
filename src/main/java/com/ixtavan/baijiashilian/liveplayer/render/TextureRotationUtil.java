package com.ixtavan.baijiashilian.liveplayer.render;

/**
 * The full-screen quad and the texture coordinates that show a picture on it turned clockwise.
 * Vertices run bottom-left, bottom-right, top-left, top-right; texture coordinates have their
 * origin at the picture's top-left corner, so every coordinate is 0 or 1.
 */
public class TextureRotationUtil {

    public static final float[] CUBE = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    public static final float[] TEXTURE_NO_ROTATION = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
    };

    private static final float[] TEXTURE_ROTATED_90 = {
            1.0f, 1.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            0.0f, 0.0f,
    };

    private static final float[] TEXTURE_ROTATED_180 = {
            1.0f, 0.0f,
            0.0f, 0.0f,
            1.0f, 1.0f,
            0.0f, 1.0f,
    };

    private static final float[] TEXTURE_ROTATED_270 = {
            0.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 0.0f,
            1.0f, 1.0f,
    };

    /** A new array: the coordinates for the rotation, then mirrored on each axis asked for. */
    public static float[] getRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        float[] rotated;
        switch (rotation) {
            case ROTATION_90:
                rotated = TEXTURE_ROTATED_90;
                break;
            case ROTATION_180:
                rotated = TEXTURE_ROTATED_180;
                break;
            case ROTATION_270:
                rotated = TEXTURE_ROTATED_270;
                break;
            default:
                rotated = TEXTURE_NO_ROTATION;
                break;
        }
        float[] coordinates = rotated.clone();
        for (int i = 0; i < coordinates.length; i += 2) {
            if (flipHorizontal) {
                coordinates[i] = 1.0f - coordinates[i];
            }
            if (flipVertical) {
                coordinates[i + 1] = 1.0f - coordinates[i + 1];
            }
        }
        return coordinates;
    }
}
