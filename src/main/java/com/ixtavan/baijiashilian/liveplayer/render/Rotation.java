/*
 * Quarter turns named by their degrees; fromInt accepts only exactly 0, 90, 180 or 270 and throws
 * IllegalArgumentException for any other value, such as -90 or 360.
 */
package com.ixtavan.baijiashilian.liveplayer.render;

public enum Rotation {
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270;

    public static Rotation fromInt(int rotation) {
        switch (rotation) {
            case 0:
                return NORMAL;
            case 90:
                return ROTATION_90;
            case 180:
                return ROTATION_180;
            case 270:
                return ROTATION_270;
            default:
                throw new IllegalArgumentException(rotation + " is not a rotation of 0, 90, 180 or 270 degrees");
        }
    }
}
