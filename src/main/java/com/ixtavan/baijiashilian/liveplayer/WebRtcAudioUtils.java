/*
 * Holds the audio switches that the app sets and that WebRtcAudioRecord reads on each start, plus
 * a check of the process's own permissions.
 */
package com.ixtavan.baijiashilian.liveplayer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

public class WebRtcAudioUtils {

    private static volatile boolean enableAEC = true;
    private static volatile boolean enableNS = true;
    private static volatile boolean dumpRecord = false;
    private static volatile boolean dumpPlay = false;

    /** Whether this process holds the permission. */
    public static boolean hasPermission(Context context, String permission) {
        // Checks against this process's pid and uid; returns true only when the permission is
        // granted.
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Echo cancellation, noise suppression and the dumps of recorded and played audio. */
    public static void setEffects(boolean aec, boolean ns, boolean record, boolean play) {
        enableAEC = aec;
        enableNS = ns;
        dumpRecord = record;
        dumpPlay = play;
    }

    /**
     * Read by WebRtcAudioRecord.startRecording, so a change takes effect on the next recording.
     */
    static boolean isEchoCancelerEnabled() {
        return enableAEC;
    }

    static boolean isNoiseSuppressorEnabled() {
        return enableNS;
    }
}
