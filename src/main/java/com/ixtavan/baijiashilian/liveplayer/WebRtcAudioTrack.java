package com.ixtavan.baijiashilian.liveplayer;

/**
 * Settings of the playout that the native player runs: the play mode (0 voice call, 1 music) and
 * the request to stop playing.
 */
public class WebRtcAudioTrack {

    private static volatile int audioPlayMode = 0;
    private static volatile boolean stopPlay = false;

    public static void setAudioPlayMode(int playMode) {
        audioPlayMode = playMode;
    }

    public static void setStopPlay() {
        stopPlay = true;
    }
}
