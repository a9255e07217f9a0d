/*
 * Static level methods that mirror android.util.Log, each checking one shared flag before it calls
 * Log; tags and messages pass through unchanged. The flag starts off, so nothing is printed until
 * setLogEnable(true).
 */
package com.ixtavan.baijiashilian.liveplayer.tools;

import android.util.Log;

/**
 * android.util.Log output of the player, written only while the flag is on (LivePlayer's
 * setBeautyLevel switches it).
 */
public class AVLogger {

    /**
     * Volatile, so a switch made on one thread is seen by logging on every other thread without a
     * lock.
     */
    private static volatile boolean logEnable = false;

    public static void setLogEnable(boolean enable) {
        logEnable = enable;
    }

    public static void d(String tag, String message) {
        if (logEnable) {
            Log.d(tag, message);
        }
    }

    public static void i(String tag, String message) {
        if (logEnable) {
            Log.i(tag, message);
        }
    }

    public static void v(String tag, String message) {
        if (logEnable) {
            Log.v(tag, message);
        }
    }

    public static void w(String tag, String message) {
        if (logEnable) {
            Log.w(tag, message);
        }
    }

    public static void e(String tag, String message) {
        if (logEnable) {
            Log.e(tag, message);
        }
    }

    /**
     * The whole stack trace, as produced by Log.getStackTraceString, becomes the message text.
     */
    public static void e(String tag, Throwable throwable) {
        if (logEnable) {
            Log.e(tag, Log.getStackTraceString(throwable));
        }
    }

    public static void e(String tag, String message, Throwable throwable) {
        if (logEnable) {
            Log.e(tag, message, throwable);
        }
    }
}
