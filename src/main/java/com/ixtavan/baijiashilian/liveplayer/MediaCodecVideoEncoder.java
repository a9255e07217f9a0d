/*
 * Checks the platform codec list for an H.264 (video/avc) encoder that runs in hardware.
 * isH264HwSupported walks every codec, skips decoders, and asks isHardware about each encoder that
 * lists video/avc.
 */
package com.ixtavan.baijiashilian.liveplayer;

import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

@TargetApi(18)
public class MediaCodecVideoEncoder {

    private static final String H264_MIME_TYPE = "video/avc";

    /**
     * Whether the device has a hardware H.264 encoder: an encoder for video/avc that is not one of
     * the platform's software codecs.
     */
    @SuppressWarnings("deprecation")
    public static boolean isH264HwSupported() {
        // getCodecCount and getCodecInfoAt are deprecated from API 21, but they still work, and
        // they are what API 18 offers.
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (H264_MIME_TYPE.equalsIgnoreCase(type) && isHardware(info)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * From API 29 the platform reports hardware acceleration itself. Below that, a codec counts as
     * hardware unless its name starts with the prefix of Android's built-in software codecs.
     */
    private static boolean isHardware(MediaCodecInfo info) {
        if (Build.VERSION.SDK_INT >= 29) {
            return info.isHardwareAccelerated();
        }
        String name = info.getName();
        return !name.startsWith("OMX.google.") && !name.startsWith("c2.android.");
    }
}
