/*
 * Records microphone audio for the native engine. The engine calls startRecording and
 * stopRecording, which are synchronized on the class and hold the static AudioRecord, the effects
 * and the thread. startRecording opens the AudioRecord on the chosen source, attaches echo
 * cancelling and noise suppression where enabled and available, and starts a thread that reads 10
 * ms buffers and passes each to nativeDataIsRecorded. stopRecording ends that thread and frees
 * everything. The listener hears true on failure and false once recording has started.
 */
package com.ixtavan.baijiashilian.liveplayer;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.NoiseSuppressor;

import com.ixtavan.baijiashilian.liveplayer.tools.AVLogger;

/**
 * The microphone of the native player. The engine starts and stops recording (captureAudioStart,
 * captureAudioStop); a thread of its own reads 16-bit mono PCM from the audio source set here and
 * hands each buffer to the engine. The listener is told whether recording works.
 */
public class WebRtcAudioRecord {

    private static final String TAG = "WebRtcAudioRecord";
    /** The one rate that every device records at. */
    private static final int SAMPLE_RATE = 44100;
    /** 10 ms of 16-bit mono samples. */
    private static final int BUFFER_BYTES = SAMPLE_RATE / 100 * 2;

    /**
     * errorType is true on failure and false once recording has started.
     */
    public interface AudioDataLisenter {
        void onAudioDataError(boolean errorType);
    }

    /**
     * Volatile because app threads set these while engine and record threads read them.
     */
    private static volatile AudioDataLisenter audioDataLisenter;
    private static volatile int audioSource = MediaRecorder.AudioSource.MIC;

    /**
     * Touched only inside the synchronized start and stop, and by releaseRecord, which they call.
     */
    private static AudioRecord audioRecord;
    private static AudioEffect echoCanceler;
    private static AudioEffect noiseSuppressor;
    private static Thread recordThread;
    private static volatile boolean keepRecording;

    public static void setAudioDataLisenter(AudioDataLisenter lisenter) {
        audioDataLisenter = lisenter;
    }

    public static void setAudioSource(int source) {
        audioSource = source;
    }

    /** Hands a recorded buffer to the engine. */
    private static native void nativeDataIsRecorded(byte[] data, int length);

    /** Called by the engine when it starts capturing audio; false when the microphone can't record. */
    static synchronized boolean startRecording() {
        // A recording is already running, so no second thread is started.
        if (recordThread != null) {
            return true;
        }
        try {
            int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            audioRecord = new AudioRecord(audioSource, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(2 * minBufferSize, BUFFER_BYTES));
            // The constructor can leave the record uninitialized without throwing. Throwing sends
            // that case to the common cleanup below.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("AudioRecord is not initialized");
            }
            int session = audioRecord.getAudioSessionId();
            // The effects bind to this record's audio session. create may return null, and the
            // loop below skips nulls.
            if (WebRtcAudioUtils.isEchoCancelerEnabled() && AcousticEchoCanceler.isAvailable()) {
                echoCanceler = AcousticEchoCanceler.create(session);
            }
            if (WebRtcAudioUtils.isNoiseSuppressorEnabled() && NoiseSuppressor.isAvailable()) {
                noiseSuppressor = NoiseSuppressor.create(session);
            }
            for (AudioEffect effect : new AudioEffect[] {echoCanceler, noiseSuppressor}) {
                if (effect != null) {
                    effect.setEnabled(true);
                }
            }
            audioRecord.startRecording();
            // startRecording can also fail without throwing, so the state is checked here.
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IllegalStateException("AudioRecord did not start");
            }
        } catch (RuntimeException e) {
            AVLogger.e(TAG, "can't record audio: " + e);
            releaseRecord();
            reportError(true);
            return false;
        }
        keepRecording = true;
        // The thread reads through this local, not the static field that releaseRecord clears.
        final AudioRecord record = audioRecord;
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[BUFFER_BYTES];
                while (keepRecording) {
                    int read = record.read(buffer, 0, buffer.length);
                    // A zero or negative read is an AudioRecord error code. The thread reports it
                    // and ends; recordThread stays set, so stopRecording still joins it and frees
                    // the record.
                    if (read <= 0) {
                        AVLogger.e(TAG, "AudioRecord.read failed: " + read);
                        reportError(true);
                        return;
                    }
                    // The same buffer is refilled on the next read, and only the first read bytes
                    // are valid.
                    nativeDataIsRecorded(buffer, read);
                }
            }
        }, "AudioRecordThread");
        recordThread.start();
        reportError(false);
        return true;
    }

    /** Called by the engine when it stops capturing audio. */
    static synchronized void stopRecording() {
        if (recordThread == null) {
            return;
        }
        // Clearing the flag and then stopping lets a blocked read return, so the loop sees the
        // flag and the join can finish.
        keepRecording = false;
        audioRecord.stop();
        try {
            recordThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        recordThread = null;
        releaseRecord();
    }

    private static void releaseRecord() {
        // Effects are released before the record whose session they use.
        for (AudioEffect effect : new AudioEffect[] {echoCanceler, noiseSuppressor}) {
            if (effect != null) {
                effect.release();
            }
        }
        echoCanceler = null;
        noiseSuppressor = null;
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }

    private static void reportError(boolean errorType) {
        // A local copy of the volatile field, so a concurrent reset to null cannot slip in between
        // the check and the call.
        AudioDataLisenter lisenter = audioDataLisenter;
        if (lisenter != null) {
            lisenter.onAudioDataError(errorType);
        }
    }
}
