package com.ixtavan.baijiashilian.liveplayer;

import android.media.MediaRecorder;

/**
 * Settings of the microphone recording that the native player runs: the audio source it records
 * from and the listener told whether recording works.
 */
public class WebRtcAudioRecord {

    public interface AudioDataLisenter {
        void onAudioDataError(boolean errorType);
    }

    private static volatile AudioDataLisenter audioDataLisenter;
    private static volatile int audioSource = MediaRecorder.AudioSource.MIC;

    public static void setAudioDataLisenter(AudioDataLisenter lisenter) {
        audioDataLisenter = lisenter;
    }

    public static void setAudioSource(int source) {
        audioSource = source;
    }
}
