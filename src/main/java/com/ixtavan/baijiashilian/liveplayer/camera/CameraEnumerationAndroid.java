package com.ixtavan.baijiashilian.liveplayer.camera;

import android.graphics.ImageFormat;
import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

/**
 * What a camera can capture, and the choice of the capture size and frame-rate range closest to a
 * request.
 */
@SuppressWarnings("deprecation")
public class CameraEnumerationAndroid {

    public static class CaptureFormat {
        public final int width;
        public final int height;
        /** Frames per second × 1000, as Camera.Parameters gives them. */
        public final int minFramerate;
        public final int maxFramerate;

        public CaptureFormat(int width, int height, int minFramerate, int maxFramerate) {
            this.width = width;
            this.height = height;
            this.minFramerate = minFramerate;
            this.maxFramerate = maxFramerate;
        }

        /**
         * Bytes in one frame of the image format. YV12 rows are 16-byte aligned, luma and each
         * chroma plane alike, as Camera.Parameters.setPreviewFormat documents.
         */
        public static int frameSize(int width, int height, int imageFormat) {
            if (imageFormat == ImageFormat.YV12) {
                int yStride = align(width, 16);
                int uvStride = align(yStride / 2, 16);
                return yStride * height + uvStride * (height / 2) * 2;
            }
            return width * height * ImageFormat.getBitsPerPixel(imageFormat) / 8;
        }

        private static int align(int value, int alignment) {
            return (value + alignment - 1) / alignment * alignment;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof CaptureFormat)) {
                return false;
            }
            CaptureFormat format = (CaptureFormat) other;
            return width == format.width && height == format.height
                    && minFramerate == format.minFramerate && maxFramerate == format.maxFramerate;
        }

        @Override
        public int hashCode() {
            return ((width * 65497 + height) * 251 + minFramerate) * 31 + maxFramerate;
        }

        @Override
        public String toString() {
            return width + "x" + height + "@[" + minFramerate + ":" + maxFramerate + "]";
        }
    }

    /**
     * Each preview size of the camera, at its widest frame-rate range.
     */
    public static List<CaptureFormat> getSupportedFormats(int cameraId) {
        List<CaptureFormat> formats = new ArrayList<CaptureFormat>();
        Camera camera = null;
        try {
            camera = Camera.open(cameraId);
            Camera.Parameters parameters = camera.getParameters();
            int minFps = 0;
            int maxFps = 0;
            List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
            if (ranges != null) {
                for (int[] range : ranges) {
                    if (range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX]
                            >= maxFps - minFps) {
                        minFps = range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX];
                        maxFps = range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
                    }
                }
            }
            for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
                formats.add(new CaptureFormat(size.width, size.height, minFps, maxFps));
            }
        } finally {
            if (camera != null) {
                camera.release();
            }
        }
        return formats;
    }

    /**
     * The supported range whose maximum is closest to the requested rate (frames per second ×
     * 1000), the one whose minimum is also closest among those; {0, 0} when the camera lists none.
     */
    public static int[] getFramerateRange(Camera.Parameters parameters, int framerate) {
        List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
        int[] closest = new int[] {0, 0};
        if (ranges == null) {
            return closest;
        }
        int bestMaxDistance = Integer.MAX_VALUE;
        int bestMinDistance = Integer.MAX_VALUE;
        for (int[] range : ranges) {
            int maxDistance = Math.abs(range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] - framerate);
            int minDistance = Math.abs(range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX] - framerate);
            if (maxDistance < bestMaxDistance || (maxDistance == bestMaxDistance && minDistance < bestMinDistance)) {
                bestMaxDistance = maxDistance;
                bestMinDistance = minDistance;
                closest = range;
            }
        }
        return closest;
    }

    /** The size nearest the request, by the sum of the width and height differences. */
    public static Camera.Size getClosestSupportedSize(List<Camera.Size> supportedSizes, int width, int height) {
        Camera.Size closest = null;
        int bestDistance = Integer.MAX_VALUE;
        for (Camera.Size size : supportedSizes) {
            int distance = Math.abs(size.width - width) + Math.abs(size.height - height);
            if (distance < bestDistance) {
                bestDistance = distance;
                closest = size;
            }
        }
        return closest;
    }
}
