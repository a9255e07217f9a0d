/*
 * Checks the choice helpers of CameraEnumerationAndroid against Robolectric's camera and
 * parameters, and checks CaptureFormat's frame-size arithmetic and value equality.
 */
package com.ixtavan.baijiashilian.liveplayer.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.ImageFormat;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class CameraEnumerationAndroidTest {

    @Test
    public void choosesTheClosestSizeAndFramerateRange() {
        Camera camera = Camera.open(0);
        // Camera.Size is an inner class, so sizes are built through an open camera.
        Camera.Size small = camera.new Size(320, 240);
        Camera.Size vga = camera.new Size(640, 480);
        Camera.Size hd = camera.new Size(1280, 720);
        // For 600x400 the distances are 280+160=440 for small, 40+80=120 for vga and 680+320=1000
        // for hd, so vga wins.
        assertEquals(vga, CameraEnumerationAndroid.getClosestSupportedSize(Arrays.asList(small, vga, hd), 600, 400));
        assertEquals(hd, CameraEnumerationAndroid.getClosestSupportedSize(Arrays.asList(small, vga, hd), 1920, 1080));

        Camera.Parameters parameters = camera.getParameters();
        // The raw key that getSupportedPreviewFpsRange parses. For a request of 25000, the max
        // distances are 10000, 10000, 5000 and 5000; the min distance breaks the tie, 18000
        // against 5000, so (30000,30000) is chosen.
        parameters.set("preview-fps-range-values", "(7000,15000),(15000,15000),(7000,30000),(30000,30000)");
        assertArrayEquals(new int[] {15000, 15000}, CameraEnumerationAndroid.getFramerateRange(parameters, 15000));
        assertArrayEquals(new int[] {30000, 30000}, CameraEnumerationAndroid.getFramerateRange(parameters, 25000));
        parameters.remove("preview-fps-range-values");
        // With the key removed no range is listed, so the default {0, 0} is returned.
        assertArrayEquals(new int[] {0, 0}, CameraEnumerationAndroid.getFramerateRange(parameters, 15000));
        camera.release();
    }

    @Test
    public void frameSizeAlignsYv12StridesAndFormatsCompareByValue() {
        // 640 and 320 are already multiples of 16, so YV12 needs no padding here and the size
        // equals width × height × 3 / 2.
        assertEquals(640 * 480 * 3 / 2, CameraEnumerationAndroid.CaptureFormat.frameSize(640, 480, ImageFormat.YV12));
        // 100 wide: luma rows of 112 bytes, chroma rows of 64 (56 aligned to 16).
        assertEquals(112 * 50 + 64 * 25 * 2, CameraEnumerationAndroid.CaptureFormat.frameSize(100, 50, ImageFormat.YV12));
        // NV21 has 12 bits per pixel and no alignment: 100 × 50 × 12 / 8 = 7500.
        assertEquals(100 * 50 * 3 / 2, CameraEnumerationAndroid.CaptureFormat.frameSize(100, 50, ImageFormat.NV21));

        CameraEnumerationAndroid.CaptureFormat format = new CameraEnumerationAndroid.CaptureFormat(640, 480, 15000, 30000);
        assertEquals(format, new CameraEnumerationAndroid.CaptureFormat(640, 480, 15000, 30000));
        // The two formats differ only in their maximum frame rate, which is enough to make them
        // unequal.
        assertNotEquals(format, new CameraEnumerationAndroid.CaptureFormat(640, 480, 15000, 15000));
    }
}
