/*
 * Static accessors that return the device's board, primary CPU ABI, SDK level and release string,
 * read straight from android.os.Build.
 */
package com.ixtavan.baijiashilian.liveplayer;

import android.os.Build;

public class BuildInfo {

    public static String getBoard() {
        return Build.BOARD;
    }

    /**
     * Build.CPU_ABI is deprecated in favour of SUPPORTED_ABIS, and the annotation silences that
     * warning.
     */
    @SuppressWarnings("deprecation")
    public static String getCPUABI() {
        return Build.CPU_ABI;
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static String getBuildRelease() {
        return Build.VERSION.RELEASE;
    }
}
