/*
 * Wraps a native live-streaming engine for Java callers: most methods are JNI entry points for
 * audio and video capture, pushing and playback, plus static helpers for logging, thresholds,
 * codec choice and pixel conversion. Events come in through postEventFromNative, which packs a
 * what/arg1/arg2/byte[] tuple into a Message for an EventHandler bound to a Looper chosen at
 * construction. EventHandler then passes each message to the OnMessageHandler registered with
 * setOnMessageHandler, but only while nativeContext is non-zero. The kRTCMsg constants, grouped by
 * hundreds, name what values a listener can switch on.
 */
package com.ixtavan.baijiashilian.liveplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ixtavan.baijiashilian.liveplayer.tools.AVLogger;
import com.ixtavan.baijiashilian.liveplayer.tools.ThresholdInfo;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.nio.ByteBuffer;

public class RTCPlayer
{
    private static final String TAG = "RTCPlayer";

    public static final int kVideoFrameTypeMeta           = 0x0001;
    public static final int kVideoFrameTypeKey            = 0x0002;
    public static final int kVideoFrameTypeSlice          = 0x0003;

    public static final int kRTCMediaTypeAudio            = 0x0001;   // 音频类型
    public static final int kRTCMediaTypeVideo            = 0x0002;   // 视频类型

    // 视频显示模式
    public static final int RTC_VIDEO_DISPLAY_MODE_FIT    = 0x0000;   // 按比例显示，保留黑边
    public static final int RTC_VIDEO_DISPLAY_MODE_FILL   = 0x0001;   // 全屏填充

    // 视频色彩格式
    public static final int kRTCColorFormat_YV12          = 0x0001;
    /**
     * Values start at 1, so the 0 returned by ImageFormatToRTCColorFormat matches none of these
     * formats.
     */
    public static final int kRTCColorFormat_NV12          = 0x0002;
    public static final int kRTCColorFormat_ABGR          = 0x0003;
    public static final int kRTCColorFormat_ARGB          = 0x0004;
    public static final int kRTCColorFormat_NV21          = 0x0005;

    public static final int kRTCMsgAVSpeechLevel          = 20;

    public static final int kRTCMsgAVConnectSuccess       = 100;
    public static final int kRTCMsgAVConnectFail          = 101;

    // 音频数据回调事件
    public static final int kRTCMsgAudioPCMData           = 110;

    // 直播播放事件
    public static final int kRTCMsgAVPlaySuccess          = 200;
    public static final int kRTCMsgAVPlayFail             = 201;
    public static final int kRTCMsgAVPlayLag              = 202;
    public static final int kRTCMsgAVPlaySwitch           = 203;

    // 外部传入视频数据需要返回的事件
    public static final int kRTCMsgOpenAudioRecordFailed  = 301;
    public static final int kRTCMsgOpenCameraFailed       = 302;

    // 视频播放(来自直播)的宽/高改变
    public static final int kRTCMsgStreamVideoSizeChanged = 400;
    // 切换码率
    public static final int kRTCMsgSwitchVideoRate        = 401;

    // 服务器连接断开
    public static final int kRTCMsgUpserverDisconnect     = 500;
    public static final int kRTCMsgDownserverDisconnect   = 501;

    /**
     * saveAudioPcmData opens this path in append mode, so repeated calls grow one file rather than
     * replacing it.
     */
    private static String filename = "/sdcard/cbTest.pcm";
    /**
     * EventHandler.handleMessage discards every message while this is 0.
     */
    private long nativeContext = 0;
    /**
     * Null only when neither the constructing thread nor the process has a Looper;
     * postEventFromNative then drops every event.
     */
    private EventHandler eventHandler = null;
    private Context context;
    /**
     * Read by EventHandler at dispatch time, not when a message is queued, so a listener set or
     * replaced later still receives messages already waiting in the queue.
     */
    private OnMessageHandler onMessageHandler ;

    /**
     * Passing null stops delivery, because handleMessage skips the callback when this field is
     * null.
     */
    public void setOnMessageHandler(OnMessageHandler onMessageHandler) {
        this.onMessageHandler = onMessageHandler;
    }

    /**
     * Only stores the context and builds the handler; the native create method is not invoked
     * here. Callbacks run on the constructing thread if it has a Looper, otherwise on the main
     * thread.
     */
    public RTCPlayer(Context context)
    {
        this.context = context;
        createEventHandler();
    }

    private void createEventHandler() {
        // myLooper returns null on a worker thread that never called Looper.prepare, which
        // triggers the main-thread fallback.
        Looper looper = Looper.myLooper();
        if (looper != null) {
            AVLogger.d(TAG, "createEventHandler, Use current Thread Looper...");
            this.eventHandler = new EventHandler(looper, this);
        } else {
            looper = Looper.getMainLooper();
            if (looper != null){
                AVLogger.d(TAG, "createEventHandler, Use Main Thread Looper...");
                this.eventHandler = new EventHandler(looper, this);
            } else {
                AVLogger.d(TAG, "createEventHandler, create mEventHandler from null");
                this.eventHandler = null;
            }
        }
    }

    /**
     * Each byte goes through DataOutputStream.write(int), which keeps its low eight bits, then the
     * stream is flushed. Closing in finally closes the whole stream chain even when a write
     * throws. Any exception, including the NullPointerException from a null array, is printed and
     * not propagated.
     */
    private static void saveAudioPcmData(byte[] arrUswPcmFrame){
        try{
            FileOutputStream outputStream = new FileOutputStream(filename, true);
            DataOutputStream outputDataStream = new DataOutputStream(new FilterOutputStream(outputStream));
            try {
                for (int i = 0; i < arrUswPcmFrame.length; i++){
                    outputDataStream.write(arrUswPcmFrame[i]);
                }
                outputDataStream.flush();
            } finally {
                outputDataStream.close();
            }
        }catch (Exception e){
            e.printStackTrace();

        }
    }

    /**
     * Takes the player as a plain Object and casts it back to RTCPlayer. The event is queued
     * instead of handled inline, so the listener runs on the handler's Looper thread and not on
     * the caller's. A null reference or a null handler ends the call after the log line.
     */
    private static void postEventFromNative(Object rtcplayer_ref, int what, int arg1, int arg2, byte[] obj) {
        AVLogger.d(TAG, "postEventFromNative, what = " + what + ",arg1 = " + arg1 + ",arg2 = " + arg2);
        if (rtcplayer_ref == null)
            return;

        RTCPlayer rtcRecorder = (RTCPlayer)rtcplayer_ref;
        if (rtcRecorder == null)
            return;

        if (rtcRecorder.eventHandler != null) {
            // obtainMessage draws from the Message pool, and obj is stored by reference, so the
            // listener gets the same byte array without a copy.
            Message m = rtcRecorder.eventHandler.obtainMessage(what, arg1, arg2, obj);
            rtcRecorder.eventHandler.sendMessage(m);
        }
    }

    public static native void enableAndroidLog(int aLogLevel);
    public static native void setThresholdParams(ThresholdInfo thresholdInfo);
    public static native void setAudioCodec(int aAudioCodec);

    public native void create(Context context);
    public native void destroy();

    // 主要接口
    public native void setLocalUserId(int aUserId);

    public native void setStreamType(int aUserId, int aSessionType);

    // 音频输出设置静音
    public native void setOutputMute(int flag);

    // 音频输出声音大小
    public native void setVolumeLevel(float volume);

    // 现场采集音频
    public native int captureAudioStart();

    // 解码回放采集语音
    public native void previewCapturedAudioStart();

    public native void previewCapturedAudioStop();

    public native void captureAudioStop();

    public native void captureAudioMute();

    public native void captureAudioUnmute();

    public native int playMediaStart(String url, int aStreamType, int aSessionType, String aUserId, int frame_buffer, int frame_buffer_max, int min_frame_count, int frame_drop_threshold);

    public native int getStreamVideoWidth(int aStreamlID);

    public native int getStreamVideoHeight(int aStreamlID);

    public native void playAudioPause(int aStreamlID);

    public native void playAudioResume(int aStreamlID);

    public native void playVideoPause(int aStreamlID);

    public native void playVideoResume(int aStreamlID);

    public native void playMediaStop(int aStreamlID);

    public native void playSetBufferingTime(long bufferingTime);

    public native void playSetStreamBufferTime(long bufferingTime, int aType);

    public native void playSetSwitchParams(int aType, int switch_timeout, int switch_duration, int switch_frame_index);

    public native void playSetVideoDisplayWindow(int aStreamlID, Object aVideoSurface, int left, int top, int right, int bottom);

    public native void playSetVideoDisplayMode(int aStreamlID, int aDisplayMode);

    // 17 = ImageFormat.NV21, 842094169 = ImageFormat.YV12, 其余返回 0
    public static int ImageFormatToRTCColorFormat(int format) {
        // For example, format 17 returns 5 and 842094169 returns 1. NV12 (2), ABGR (3) and ARGB
        // (4) are never returned, so every other format falls through to 0.
        if (format == 17) {
            return kRTCColorFormat_NV21;
        }
        if (format == 842094169) {
            return kRTCColorFormat_YV12;
        }
        return 0;
    }

    // for remote record

    public native int pushMediaStart(String url, int aSessionType, String userId);
    public native void pushMediaStop(int recordId);
    public native Object getLivePlayInfo(int aStreamlID);

    // video frame preview from outside
    public native void onRecvVideoCapturedFrame(byte[] frame_data, int frame_type, long size, int flag);

    public native void onRecvVideoCapturedPacket(ByteBuffer frame_data, int frame_type, long size, int flag, int aCodecID, boolean is_rgba_type);
    //---------------------------------
    // for settings

    public native void setAECParameters(int aDelay, int aEcMode, int aAgcMode);

    public native void setAgcCompressdB(int aAdaptAnalogVolume, int aCompressionGaindB, int aLimitLeveldBOv);

    public native int setVideoCaptureCapability(int width, int height, int frame_rate, int bitrate, int video_format);

    // 调用接口开启视频采集
    public native int captureVideoStart();

    public native void captureVideoStop();

    public static native int convertToI420(byte[] src, byte[] i420, int srcRGBAFormat, int Width, int Height, int Rotate);

    public static native int convertFromI420(byte[] src, byte[] i420, int dstRGBAFormat, int Width, int Height);
    public static native int convertToABGR(byte[] input, byte[] output, int width, int height, int align);

    /**
     * As a non-static inner class, it reads onMessageHandler from the enclosing player in addition
     * to the rtcPlayer it was given. createEventHandler always passes this, so both refer to the
     * same player.
     */
    private class EventHandler extends Handler
    {
        RTCPlayer    rtcPlayer   = null;
        public EventHandler(Looper looper, RTCPlayer aRTCPlayer) {
            super(looper);
            rtcPlayer = aRTCPlayer;
        }
        @Override
        public void handleMessage(Message msg) {
            // The check runs at dispatch time. A message queued while nativeContext was non-zero
            // is still dropped if the value has become 0 by the time it is handled.
            if (rtcPlayer.nativeContext == 0) {
                AVLogger.d(TAG, "handleMessage, rtcplayer went away with unhandled events");
                return;
            }
            if (onMessageHandler != null){
                // postEventFromNative only ever stores a byte[] or null in msg.obj, so this cast
                // holds, and a null payload reaches the listener as null.
                onMessageHandler.onMessage(msg.what,msg.arg1,msg.arg2, (byte[]) msg.obj);
            }
        }
    }
    /**
     * One callback serves every event; obj is the byte array passed to postEventFromNative and may
     * be null.
     */
    public interface OnMessageHandler{
        void onMessage(int what,int arg1,int arg2, byte[] obj);
    }
}
