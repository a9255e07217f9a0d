/*
 * Drives live audio and video: it publishes the local camera and microphone through one RTCPlayer,
 * plays remote streams into caller-supplied views, and turns native messages into
 * LivePlayerListener callbacks. The RTCPlayer, the capture tiers and buffer times from
 * setParameter, the volume stream type and the event-throttling timestamps are static, so every
 * LivePlayer instance shares them. Per-instance state holds the capture flags, the stream-to-view
 * map and the capture size, rate and frame settings. Construction creates the player, hooks its
 * message handler, sets audio routing, registers headset, Bluetooth and call-state listeners, and
 * release undoes these and destroys the shared player. Capture starts through attachAudio and
 * attachVideo after a permission check, and the VideoCapturerAndroid callbacks feed captured and
 * encoded frames back into RTCPlayer.
 */
package com.ixtavan.baijiashilian.liveplayer;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import com.ixtavan.baijiashilian.liveplayer.camera.CameraEnumerationAndroid;
import com.ixtavan.baijiashilian.liveplayer.camera.CameraGLSurfaceView;
import com.ixtavan.baijiashilian.liveplayer.camera.CameraGLTextureView;
import com.ixtavan.baijiashilian.liveplayer.render.LivePlayerVideoView;
import com.ixtavan.baijiashilian.liveplayer.tools.AVLogger;
import com.ixtavan.baijiashilian.liveplayer.tools.FileLog;
import com.ixtavan.baijiashilian.liveplayer.tools.RtcPhoneListener;
import com.ixtavan.baijiashilian.liveplayer.tools.ThresholdInfo;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most methods that reach the shared player first test it for null, so once any instance calls
 * release, those calls on every instance do nothing until a new LivePlayer is constructed.
 */
@SuppressWarnings("deprecation")
public class LivePlayer {

    private static final String TAG = LivePlayer.class.getSimpleName();
    /**
     * Created lazily under a lock on RTCPlayer.class and shared by all instances; volatile so that
     * the double-checked null test in the constructor sees a fully built object. Release sets it
     * back to null.
     */
    private static volatile RTCPlayer rtcPlayer = null;
    /**
     * Milliseconds, filled by setParameter from second values in the "av" object.
     */
    private static long tcpBufferTime = 0;
    /**
     * When positive, this overrides the buffer time of every non-RTMP play in playAV.
     */
    private static long udpBufferTime = 0;
    // stream type used for volume adjustments
    private static int audioMode = AudioManager.STREAM_VOICE_CALL;

    public static final int kLinkTypeTCP = 0;
    public static final int kLinkTypeUDP = 1;
    /**
     * Definition levels run from 1 to 4. The min and max bound the range that
     * setCaptureVideoDefinition clamps to, and each level selects one tier in setCaptureInfo.
     */
    public static final int kCaptureVideoDefinition_min = 1;
    public static final int kCaptureVideoDefinition_240p = 1;
    public static final int kCaptureVideoDefinition_480p = 2;
    public static final int kCaptureVideoDefinition_720p = 3;
    public static final int kCaptureVideoDefinition_1080p = 4;
    public static final int kCaptureVideoDefinition_max = 4;
    // whether use hardware codec
    public static final boolean sSupportHardwareCodec = (Build.VERSION.SDK_INT >= 18)
            && MediaCodecVideoEncoder.isH264HwSupported();
    // whether use hardware filter
    public static final boolean sSupportHardwareFilter = Build.VERSION.SDK_INT >= 18;
    /**
     * Server-supplied capture tiers, written only by setParameter and shared by all instances. If
     * any of a tier's four values is zero, setCaptureInfo uses that tier's built-in numbers
     * instead.
     */
    private static int stdCaptureVideoWidth = 0;
    private static int stdCaptureVideoHeight = 0;
    private static int stdCaptureVideoFps = 0;
    private static int stdCaptureVideoBitrate = 0;
    private static int highCaptureVideoWidth = 0;
    private static int highCaptureVideoHeight = 0;
    private static int highCaptureVideoFps = 0;
    private static int highCaptureVideoBitrate = 0;
    private static int _720pCaptureVideoWidth = 0;
    private static int _720pCaptureVideoHeight = 0;
    private static int _720pCaptureVideoFps = 0;
    private static int _720pCaptureVideoBitrate = 0;
    private static int superCaptureVideoWidth = 0;
    private static int superCaptureVideoHeight = 0;
    private static int superCaptureVideoFps = 0;
    private static int superCaptureVideoBitrate = 0;

    private static final int REQUEST_RECORD_AUDIO = 0;
    private static final int REQUEST_CAMERA = 1;

    /**
     * Shared object; setThresholdParameters overwrites its fields before handing it to RTCPlayer.
     */
    private static ThresholdInfo thresholdInfo = new ThresholdInfo(5, 3, 5, 30, 20);

    /**
     * Time in milliseconds of the last delivered event of each kind. The message handler drops a
     * repeat that arrives within 1000 ms of it, and because the fields are static the window spans
     * all instances.
     */
    private static long mLastTimeofMsgDownserverDisconnect = 0;
    private static long mLastTimeofMsgUpserverDisconnect = 0;
    private static long mLastTimeofMsgAVConnectFail = 0;
    /**
     * Counts setBeautyLevel calls; only the call that finds it equal to 6 turns logging on.
     */
    private static int mEnableLog = 0;

    static {
        // Runs once when the class loads, so the native library is present before any RTCPlayer
        // call.
        System.loadLibrary("mediaplayer_live");
    }
    /**
     * Static passthrough; setParameter also calls it with the codec value from the server JSON.
     */
    public static void setAudioCodec(int codec) {
        RTCPlayer.setAudioCodec(codec);
    }

    /**
     * A missing object (av, the definitions or one tier) is skipped. A missing number makes getInt
     * throw JSONException, and the catch below swallows it. Parsing then stops at that key, values
     * assigned before it stay, and every later field keeps its previous value.
     */
    public static void setParameter (JSONObject object) {

        try {
            // optJSONObject returns null when the key is absent or is not an object, so a missing
            // "av" skips both buffer times without throwing.
            JSONObject av = object.optJSONObject("av");
            if (av != null) {
                // The values arrive as strings in seconds: "1.5" parses to 1.5f and becomes 1500
                // ms. A non-numeric string throws NumberFormatException, which the JSONException
                // catch does not take.
                tcpBufferTime = (long)(Float.parseFloat(av.getString("buffer_tcp_default"))*1000);
                udpBufferTime = (long)(Float.parseFloat(av.getString("buffer_udp_default"))*1000);
            }

            // This required key is read before the definitions, so a payload without it makes
            // getInt throw here and none of the tier values are updated.
            int audioCodec = object.getInt("live_audio_codec");
            setAudioCodec(audioCodec);

            JSONObject def = object.optJSONObject("live_definition");
            // Without "live_definition" or its "4_3" group, the tier fields keep what earlier
            // calls stored, and setCaptureInfo keeps using them or its built-in numbers.
            if ((def == null))
                return;

            JSONObject screen = def.optJSONObject("4_3");
            if (screen == null)
                return;

            JSONObject std = screen.optJSONObject("std");
            if (std != null) {
                stdCaptureVideoWidth = std.getInt("width");
                stdCaptureVideoHeight = std.getInt("height");
                stdCaptureVideoFps = std.getInt("frame_per_second");
                stdCaptureVideoBitrate = std.getInt("bitrate");
                if (stdCaptureVideoBitrate < 200) {
                    stdCaptureVideoBitrate = 200;   //如果视频码率小于200k，则码率至少为200k
                }
            }

            JSONObject high = screen.optJSONObject("high");
            if (high != null) {
                highCaptureVideoWidth = high.getInt("width");
                highCaptureVideoHeight = high.getInt("height");
                highCaptureVideoFps = high.getInt("frame_per_second");
                highCaptureVideoBitrate = high.getInt("bitrate");
                if (highCaptureVideoBitrate < 300) {
                    highCaptureVideoBitrate = 300;   //如果视频码率小于300k，则码率至少为300k
                }
            }

            // Unlike std and high, the 720p and 1080p tiers have no bitrate floor, so a bitrate of
            // 0 here makes setCaptureInfo fall back to the built-in 720p numbers.
            JSONObject _720p = screen.optJSONObject("720p");
            if (_720p != null) {
                _720pCaptureVideoWidth = _720p.getInt("width");
                _720pCaptureVideoHeight = _720p.getInt("height");
                _720pCaptureVideoFps = _720p.getInt("frame_per_second");
                _720pCaptureVideoBitrate = _720p.getInt("bitrate");
            }

            JSONObject _1080p = screen.optJSONObject("1080p");
            if (_1080p != null) {
                superCaptureVideoWidth = _1080p.getInt("width");
                superCaptureVideoHeight = _1080p.getInt("height");
                superCaptureVideoFps = _1080p.getInt("frame_per_second");
                superCaptureVideoBitrate = _1080p.getInt("bitrate");
            }

        } catch (JSONException e) {

        }
    }

    /**
     * Callbacks come from the native message handler, the camera events handler, the audio record
     * listener and the permission checks in attachAudio and attachVideo. Stream ids are the arg1
     * of the native message.
     */
    public interface LivePlayerListener {
        void onAVConnectSuccess(int streamID);
        void onAVConnectFailed(int streamID);
        void onAVPlaySuccess(int streamID);
        void onAVPlayFailed(int streamID);
        /**
         * occurTime is the arg2 of the native lag message, passed through unchanged.
         */
        void onAVPlayLag(int streamID, int occurTime);
        void onAVPlaySwitch(int streamID);
        /**
         * Sent only when the level differs from the last one reported.
         */
        void onAVSpeechLevelReport(int speechLevel);
        void onUpserverDisconnect(int streamID);
        void onDownserverDisconnect(int streamID);
        void onStreamVideoSizeChanged(int streamID, int width, int height);
        /**
         * fromPermission is true only when attachVideo finds the CAMERA permission missing below
         * API 23; camera and native failures pass false.
         */
        void onOpenCameraFailed(boolean fromPermission);
        void onOpenCameraSuccess();
        /**
         * true comes from the RECORD_AUDIO check below API 23 and from the native open-failure
         * message; the audio record error listener passes false.
         */
        void onOpenAudioRecordFailed(boolean fromPermission);
        void onOpenAudioRecordSuccess();
        /**
         * Raw PCM bytes taken as-is from the native kRTCMsgAudioPCMData message.
         */
        void onAVAudioData(byte[] data);
    }

    /**
     * May be null. Every dispatch checks it, so events arriving while it is null are dropped, and
     * for the throttled events the timestamp is not advanced either.
     */
    private LivePlayerListener livePlayerListener;

    public void setLivePlayerListener(LivePlayerListener playerListener) {
        this.livePlayerListener = playerListener;
    }

    /**
     * Kept from the constructor for system services, receiver registration and camera capture.
     */
    private Context context = null;
    private FileLog fileLog = null;
    /**
     * Default container for the playAV overloads that take no view; it may stay null, in which
     * case a video stream plays without a registered view.
     */
    private View videoView = null;

    /**
     * Default buffer time for plays, replaced by playSetBufferingTime. The playAV overloads
     * convert it to int through its string form, so a value above Integer.MAX_VALUE throws
     * NumberFormatException.
     */
    private long curBufferTime = 1000;

    private RtcPhoneListener rtcPhoneListener = null;
    private RtcPhoneListener.PhoneStateListener rtcPhoneStateListener = null;

    /**
     * Current capture settings. The defaults match the 240p fallback, and attachVideoInternal
     * overwrites them before each capture start.
     */
    private int captureVideoDefinition = kCaptureVideoDefinition_240p;
    private int captureVideoWidth = 320;
    private int captureVideoHeight = 240;
    private int captureVideoMaxFps = 15;
    private int captureVideoKbps = 200;
    /**
     * Passed to setVideoCaptureCapability as the key frame interval; nothing in this class changes
     * it.
     */
    private int caputreVideoKeyFrameInterval = 1;

    /**
     * Holds either a CameraGLSurfaceView or a CameraGLTextureView. Code that applies the beauty
     * level casts to the texture variant whenever it is not the surface variant.
     */
    private View localPreview = null;
    /**
     * Updated by the capturer's onCameraOpening, and used by the format queries in
     * supportBaseDefinition and checkSupportDefinition.
     */
    private int curCameraId = 0;
    /**
     * Counts restarts after the camera service dies; detachVideo resets it to 0.
     */
    private int retryCameraCount = 0;
    /**
     * True only while onPause has detached capture that onResume must reattach.
     */
    private boolean pauseOnCapturing = false;
    /**
     * Zero means no publish stream is open; it is set from pushMediaStart.
     */
    private int publishStreamId = 0;
    private String publishUrl;
    private String streamHasVideo = "";
    private boolean publishing = false;
    private boolean isAudioCapturing = false;
    private boolean isVideoCapturing = false;
    /**
     * Last level forwarded to the listener. It is reset to 0 on capture start and stop, so a first
     * report of 0 after either is not forwarded.
     */
    private int lastSpeechLevel = 0;
    private int beautyLevel = 0;
    /**
     * Saved in the constructor before any setMode call and restored in release.
     */
    private int oldMode = AudioManager.MODE_NORMAL;
    private boolean isFlashLightOpen = false;
    /**
     * Maps each stream id to the view it renders into. Only video plays with a container and a
     * positive id are added.
     */
    private Map<Integer, View> viewMap = null;
    private int portraitMode = 0;
    /**
     * Only assigned here, so capture always starts with landscape mode 0.
     */
    private int landscapeMode = 0;
    /**
     * Set by switchVideoRate. While true, attachVideoInternal uses the fixed low profile instead
     * of the definition tiers.
     */
    private boolean isReduceRate = false;
    /**
     * Given to the capturer at attach, and read again for every encoded packet sent to RTCPlayer.
     */
    private boolean isSendBlackFrame = false;
    /**
     * Display mode per remote user id, stored as given to playDisplayFullRect and reapplied when
     * that user's video starts playing.
     */
    private HashMap<Integer, Integer> mRemoteDisplayModeMap = null;

    private WeakReference<View> pullView = null;

    /**
     * errorType true reports a failure with fromPermission false, and false reports success. The
     * constructor passes this listener to WebRtcAudioRecord.
     */
    private WebRtcAudioRecord.AudioDataLisenter audioDataLisenter = new WebRtcAudioRecord.AudioDataLisenter() {
        @Override
        public void onAudioDataError(boolean errorType) {
            if (livePlayerListener != null) {
                if (errorType) {
                    livePlayerListener.onOpenAudioRecordFailed(false);
                } else {
                    livePlayerListener.onOpenAudioRecordSuccess();
                }
            }
        }
    };

    private AudioManager audioManager;
    /**
     * Reacts to ACTION_HEADSET_PLUG by querying the current route rather than reading the intent
     * extras. A wired headset turns the speaker off, an active Bluetooth route starts SCO after a
     * delay, and otherwise output goes to the speaker in normal mode.
     */
    private BroadcastReceiver headsetPlugReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (audioManager.isWiredHeadsetOn()) {
                Log.d(TAG, "onReceive: wiredHead on, speaker off");
                FileLog.d(LivePlayer.class, TAG, "onReceive: wiredHead on, speaker off.");
                audioManager.setSpeakerphoneOn(false);
                // The wired and speaker branches differ only in the second AEC argument (2 here, 4
                // for the speaker), and the constructor uses the same pairs.
                setAecParameters(4, 2, 5);
                audioManager.setStreamVolume(
                        audioMode,
                        -1,
                        0);
                // Midpoint between the current and maximum volume of the audioMode stream, using
                // integer division: current 3 and max 15 give 9.
                int volume =
                        (audioManager.getStreamVolume(audioMode) + audioManager.getStreamMaxVolume(audioMode)) / 2;
                audioManager.setStreamVolume(
                        audioMode,
                        volume,
                        0);
            } else {
                if (audioManager.isBluetoothA2dpOn() || audioManager.isBluetoothScoOn()) {
                    Log.d(TAG, "onReceive: bluetooth is on");
                    // The Handler binds to the looper of the thread running onReceive. The SCO
                    // setup runs 2500 ms later, even if the route has changed in the meantime.
                    new Handler().postDelayed( new Runnable() {
                        @Override
                        public void run() {
                            audioManager.startBluetoothSco();
                            audioManager.setBluetoothScoOn(true);
                            audioManager.setSpeakerphoneOn(false);
                            audioManager.setMode(4);
                            Log.d(TAG, "onReceive: bluetooth setMode");
                        }
                    },2500);
                } else {
                    Log.d(TAG, "onReceive: bluetooth off, speaker on");
                    FileLog.d(LivePlayer.class, TAG, "onReceive: bluetooth off, speaker on.");
                    // Puts the mode back to normal, undoing the mode that the Bluetooth path sets.
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    audioManager.setSpeakerphoneOn(true);
                    setAecParameters(4, 4, 5);
                }
            }
        }
    };

    /**
     * Registered only for ACTION_CONNECTION_STATE_CHANGED; the annotation reflects the API level
     * those BluetoothAdapter constants need.
     */
    private BroadcastReceiver bluetoothPlugReceiver = new BroadcastReceiver() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context != null) {
                Log.d(TAG, "onReceive: bluetooth callback");
                try{
                    // Blocks the receiving thread for one second before reading the state; an
                    // interruption is printed and ignored.
                    Thread.sleep(1000);
                }catch (Exception e){
                    e.printStackTrace();
                }
                if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
                    Log.d(TAG, "onReceive: bluetooth state changed");
                    // Defaults to 0 when the extra is missing, which equals STATE_DISCONNECTED, so
                    // such an intent takes the disconnect branch.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, 0);
                    if (state == BluetoothAdapter.STATE_CONNECTED) {
                        Log.d(TAG, "onReceive: bluetooth connected");
                        FileLog.d(LivePlayer.class, TAG, "onReceive: bluetooth connected.");
                        // Acts only if the system already reports a Bluetooth route. SCO is
                        // stopped and started again 1000 ms later, so a fresh SCO link is
                        // requested.
                        if (audioManager.isBluetoothScoOn() || audioManager.isBluetoothA2dpOn()) {
                            new Handler().postDelayed( new Runnable() {
                                @Override
                                public void run() {
                                    audioManager.stopBluetoothSco();
                                    audioManager.startBluetoothSco();
                                    audioManager.setBluetoothScoOn(true);
                                    audioManager.setSpeakerphoneOn(false);
                                    audioManager.setMode(4);
                                    Log.d(TAG, "onReceive: bluetooth setMode");
                                }
                            },1000);
                        }
                    } else if (state == BluetoothAdapter.STATE_CONNECTING) {
                        Log.d(TAG, "onReceive: bluetooth connecting");
                        FileLog.d(LivePlayer.class, TAG, "onReceive: bluetooth connecting.");
                    } else if (state == BluetoothAdapter.STATE_DISCONNECTED) {
                        Log.d(TAG, "onReceive: bluetooth disconnected");
                        FileLog.d(LivePlayer.class, TAG, "onReceive: bluetooth disconnected.");
                        // Falls back to the speaker; the audio mode is left as it is.
                        audioManager.setBluetoothScoOn(false);
                        audioManager.setSpeakerphoneOn(true);
                    } else if (state == BluetoothAdapter.STATE_DISCONNECTING) {
                        Log.e(TAG, "onReceive: bluetooth disconnecting");
                        FileLog.d(LivePlayer.class, TAG, "onReceive: bluetooth disconnecting.");
                    } else if (state == BluetoothAdapter.ERROR) {
                        Log.e(TAG, "onReceive: bluetooth error");
                        FileLog.d(LivePlayer.class, TAG, "onReceive: bluetooth error.");
                    }
                }
            }
        }
    };

    /**
     * Keeps the native display window matched to the view's new size. Views not found in viewMap
     * give -1 and are ignored.
     */
    private LivePlayerVideoView.VideoViewRenderListener videoViewRenderListener = new LivePlayerVideoView.VideoViewRenderListener() {
        @Override
        public void onViewSizeChanged(View view, int width, int height) {
            if (rtcPlayer != null) {
                int id = getStreamIDByView(view);
                if (id != -1){
                    rtcPlayer.playSetVideoDisplayWindow(id, view, 0, 0, width, height);
                }
            }
        }
    };

    /**
     * RTCPlayer gets buffer.limit() as the packet length, so the capturer must leave the limit at
     * the end of the encoded data. The black-frame flag is read on every packet.
     */
    private VideoCapturerAndroid.OnFrameEncodeCompleteCallback onFrameEncodeCompleteCallback = new VideoCapturerAndroid.OnFrameEncodeCompleteCallback() {
        @Override
        public void onFrameEncodeComplete(ByteBuffer buffer, long capture_time, int width, int height) {
            if (rtcPlayer != null) {
                rtcPlayer.onRecvVideoCapturedPacket(buffer, buffer.limit(),
                        capture_time, width, height, isSendBlackFrame);
            }
        }
    };

    /**
     * RTCPlayer receives the array length, the capture time and the height of each raw frame.
     */
    private VideoCapturerAndroid.OnFrameCapturedCallback onFrameCapturedCallback = new VideoCapturerAndroid.OnFrameCapturedCallback() {
        @Override
        public void onFrameCaptured(byte[] data, long capture_time, int width, int height) {
            if (rtcPlayer != null) {
                rtcPlayer.onRecvVideoCapturedFrame(data, data.length, capture_time, height);
            }
        }
    };

    /**
     * Neither callback here tests rtcPlayer for null, so they must only fire while the shared
     * player exists.
     */
    private VideoCapturerAndroid.OnPortraitVideoSizeCallback onPortraitVideoSizeCallback = new VideoCapturerAndroid.OnPortraitVideoSizeCallback() {

        @Override
        public void onPortraitVideoSize() {
            // Portrait width comes from height*3/4: a height of 240 gives a 180x240 capability,
            // and 200 kbps becomes 200000 bps.
            rtcPlayer.setVideoCaptureCapability(captureVideoHeight * 3 / 4, captureVideoHeight,
                    captureVideoMaxFps, captureVideoKbps * 1000, caputreVideoKeyFrameInterval);
        }

        @Override
        public void onResetCaptureFormat(CameraEnumerationAndroid.CaptureFormat format) {
            AVLogger.d(TAG, "set capability width=" + format.width + ", height=" + format.height);
            rtcPlayer.setVideoCaptureCapability(format.width, format.height,
                    captureVideoMaxFps, captureVideoKbps * 1000, caputreVideoKeyFrameInterval);
            rtcPlayer.captureVideoStop();
            rtcPlayer.captureVideoStart();
        }
    };

    private VideoCapturerAndroid.OnLandscapeVideoSizeCallback onLandscapeVideoSizeCallback = new VideoCapturerAndroid.OnLandscapeVideoSizeCallback() {

        @Override
        public void onLandscapeVideoSize() {
            // Landscape height comes from width*3/4: 640 gives 640x480, and 1280 gives 1280x960.
            rtcPlayer.setVideoCaptureCapability(captureVideoWidth, captureVideoWidth * 3 / 4,
                    captureVideoMaxFps, captureVideoKbps * 1000, caputreVideoKeyFrameInterval);
        }
    };

    private VideoCapturerAndroid.CameraEventsHandler cameraEventsHandler = new VideoCapturerAndroid.CameraEventsHandler() {

        @Override
        public void onCameraOpening(int cameraId) {
            // Records the camera being opened, so that later format queries ask about that camera.
            curCameraId = cameraId;
        }

        @Override
        public void onFirstFrameAvailable() {
        }

        @Override
        public void onCameraError(int errorcode, String msg) {
            AVLogger.e(TAG, "onCameraError : "+msg);
            FileLog.e(LivePlayer.class, TAG, "onCameraError : " + msg);
            // 100: camera service died
            if (errorcode == Camera.CAMERA_ERROR_SERVER_DIED) {
                // With the post-increment, counts 0 through 9 pass, so there are at most 10
                // restarts between detachVideo calls, and only while capture is active. Other
                // error codes are only logged.
                if (isVideoCapturing && retryCameraCount++ < 10) {
                    AVLogger.d(TAG, "Camera service died, try to restart camera service");
                    FileLog.d(LivePlayer.class, TAG, "Camera service died, try to restart camera service.");
                    try {
                        // Capture is stopped before the restart; an interruption during the stop
                        // is logged and the restart goes ahead with the current settings.
                        videoCapturer.stopCapture();
                    } catch (InterruptedException e) {
                        AVLogger.e(TAG, e);
                    }
                    videoCapturer.startCapture(captureVideoWidth, captureVideoHeight,
                            captureVideoMaxFps, captureVideoKbps * 1000, beautyLevel, context);
                }
            }
        }

        @Override
        public void onCameraOpenSuccess() {
            AVLogger.d(TAG, "onCameraOpenSuccess");
            FileLog.d(LivePlayer.class, TAG, "onCameraOpenSuccess.");
            if (livePlayerListener != null) {
                livePlayerListener.onOpenCameraSuccess();
            }
        }

        @Override
        public void onCameraOpenFailed() {
            AVLogger.e(TAG, "onCameraOpenFailed");
            FileLog.e(LivePlayer.class, TAG, "onCameraOpenFailed.");
            if (livePlayerListener != null) {
                livePlayerListener.onOpenCameraFailed(false);
            }
        }

        @Override
        public void onCameraClosed() {
        }
    };

    private VideoCapturerAndroid videoCapturer;

    /**
     * Step order matters: the player must exist before the message handler and the AEC calls, and
     * oldMode must be saved before any setMode. viewMap is also created here, which playAV and
     * closeAllPullStream rely on.
     */
    public LivePlayer(Context context) {

        this.context = context;

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // FileLog is a shared instance started with this context; release stops it.
        fileLog = FileLog.getInstance();
        fileLog.start(context);

        if (rtcPlayer == null) {
            synchronized (RTCPlayer.class) {
                if (rtcPlayer == null) {
                    rtcPlayer = new RTCPlayer(context);
                }
            }
        }
        // create runs on every construction, including when the shared player already existed.
        rtcPlayer.create(context);

        rtcPlayer.setOnMessageHandler(new RTCPlayer.OnMessageHandler() {

            @Override
            public void onMessage(int what, int arg1, int arg2, byte[] data) {
                AVLogger.d(TAG, "OnMessageHandler, what=" + what + ",arg1=" + arg1 + ",arg2=" + arg2);
                switch (what) {
                    case RTCPlayer.kRTCMsgAVConnectSuccess:
                        AVLogger.d(TAG, "kRTCMsgAVConnectSuccess");
                        FileLog.d(LivePlayer.class, TAG, "onMessage: streamId=" + arg1 + " kRTCMsgAVConnectSuccess.");
                        if (livePlayerListener != null) {
                            livePlayerListener.onAVConnectSuccess(arg1);
                        }
                        break;
                    case RTCPlayer.kRTCMsgAVConnectFail:
                        AVLogger.d(TAG, "kRTCMsgAVConnectFail");
                        FileLog.d(LivePlayer.class, TAG, "onMessage: streamId=" + arg1 + " kRTCMsgAVConnectFail.");
                        if (livePlayerListener != null) {
                            // Throttle example: a failure at t=0 is delivered, one at 600 ms is
                            // dropped, and one at 1200 ms is delivered because 1200 - 0 > 1000.
                            // Only a delivery moves the timestamp.
                            if (System.currentTimeMillis() - mLastTimeofMsgAVConnectFail > 1000) {
                                livePlayerListener.onAVConnectFailed(arg1);
                                mLastTimeofMsgAVConnectFail = System.currentTimeMillis();
                            }
                        }
                        break;
                    case RTCPlayer.kRTCMsgAVPlaySuccess:
                        AVLogger.d(TAG, "kRTCMsgAVPlaySuccess");
                        FileLog.d(LivePlayer.class, TAG, "onMessage: streamId=" + arg1 + " kRTCMsgAVPlaySuccess.");
                        if (livePlayerListener != null) {
                            livePlayerListener.onAVPlaySuccess(arg1);
                        }
                        break;
                    case RTCPlayer.kRTCMsgAVPlayFail:
                        AVLogger.d(TAG, "kRTCMsgAVPlayFail");
                        FileLog.d(LivePlayer.class, TAG, "onMessage: streamId=" + arg1 + " kRTCMsgAVPlayFail.");
                        if (livePlayerListener != null) {
                            livePlayerListener.onAVPlayFailed(arg1);
                        }
                        break;
                    case RTCPlayer.kRTCMsgAVPlayLag:
                        AVLogger.d(TAG, "kRTCMsgAVPlayLag");
                        FileLog.d(LivePlayer.class, TAG, "onMessage: streamId=" + arg1 + " kRTCMsgAVPlayLag.");
                        if (livePlayerListener != null) {
                            livePlayerListener.onAVPlayLag(arg1, arg2);
                        }
                        break;
                    case RTCPlayer.kRTCMsgAVPlaySwitch:
                        AVLogger.d(TAG, "kRTCMsgAVPlaySwitch");
                        FileLog.d(LivePlayer.class, TAG, "onMessage: streamId=" + arg1 + " kRTCMsgAVPlaySwitch.");
                        if (livePlayerListener != null) {
                            livePlayerListener.onAVPlaySwitch(arg1);
                        }
                        break;
                    case RTCPlayer.kRTCMsgAVSpeechLevel:
                        // Only a change is reported. lastSpeechLevel is updated only when a
                        // listener is present, so a level seen while no listener is set is
                        // reported later.
                        if (lastSpeechLevel != arg1) {
                            if (livePlayerListener != null) {
                                AVLogger.d(TAG, "OnMessage: kRTCMsgAVSpeechLevel lastSpeechLevel="
                                        + lastSpeechLevel + ",currentSpeechLevel=" + arg1);
                                livePlayerListener.onAVSpeechLevelReport(arg1);
                                lastSpeechLevel = arg1;
                            }
                        }
                        break;
                    case RTCPlayer.kRTCMsgUpserverDisconnect:
                        AVLogger.d(TAG, "kRTCMsgUpserverDisconnect");
                        FileLog.d(LivePlayer.class, TAG, "onMessage: streamId=" + arg1 + " kRTCMsgUpserverDisconnect.");
                        if (livePlayerListener != null) {
                            if (System.currentTimeMillis() - mLastTimeofMsgUpserverDisconnect > 1000) {
                                livePlayerListener.onUpserverDisconnect(arg1);
                                mLastTimeofMsgUpserverDisconnect = System.currentTimeMillis();
                            }
                        }
                        break;
                    case RTCPlayer.kRTCMsgDownserverDisconnect:
                        AVLogger.d(TAG, "kRTCMsgDownserverDisconnect");
                        FileLog.d(LivePlayer.class, TAG, "onMessage: streamId=" + arg1 + " kRTCMsgDownserverDisconnect.");
                        if (livePlayerListener != null) {
                            if (System.currentTimeMillis() - mLastTimeofMsgDownserverDisconnect > 1000) {
                                livePlayerListener.onDownserverDisconnect(arg1);
                                mLastTimeofMsgDownserverDisconnect = System.currentTimeMillis();
                            }
                        }
                        break;
                    // Width and height are read from the player again for each log line and for
                    // the callback, so the three reads may differ if the size changes in between.
                    case RTCPlayer.kRTCMsgStreamVideoSizeChanged:
                        if (livePlayerListener != null) {
                            AVLogger.d(TAG, "onMessage: kRTCMsgStreamVideoSizeChanged " + arg1 + "-"
                                    + getStreamVideoWidth(arg1) + "*" + getStreamVideoHeight(arg1));
                            FileLog.d(LivePlayer.class, TAG, "onMessage: kRTCMsgStreamVideoSizeChanged streamId=" + arg1
                                    + "-" + getStreamVideoWidth(arg1) + "*" + getStreamVideoHeight(arg1));
                            livePlayerListener.onStreamVideoSizeChanged(arg1, getStreamVideoWidth(arg1), getStreamVideoHeight(arg1));
                        }
                        break;
                    case RTCPlayer.kRTCMsgAudioPCMData:
                        // audio buffer
                        if (livePlayerListener != null) {
                            livePlayerListener.onAVAudioData(data);
                        }
                        break;
                    case RTCPlayer.kRTCMsgOpenAudioRecordFailed:
                        AVLogger.d(TAG, "kRTCMsgOpenAudioRecordFailed");
                        FileLog.d(LivePlayer.class, TAG, "onMessage: streamId=" + arg1 + " kRTCMsgOpenAudioRecordFailed.");
                        if (livePlayerListener != null) {
                            livePlayerListener.onOpenAudioRecordFailed(true);
                        }
                        break;
                    case RTCPlayer.kRTCMsgOpenCameraFailed:
                        AVLogger.d(TAG, "kRTCMsgOpenCameraFailed");
                        FileLog.d(LivePlayer.class, TAG, "onMessage: streamId=" + arg1 + " kRTCMsgOpenCameraFailed.");
                        if (livePlayerListener != null) {
                            livePlayerListener.onOpenCameraFailed(false);
                        }
                        break;
                    case RTCPlayer.kRTCMsgSwitchVideoRate:
                        AVLogger.d(TAG, "kRTCMsgSwitchVideoRate");
                        FileLog.d(LivePlayer.class, TAG, "onMessage: streamId=" + arg1 + " kRTCMsgSwitchVideoRate.");
                        // arg2 of 0 asks for the reduced profile, and any other value asks for the
                        // normal one; switchVideoRate ignores a request that matches the current
                        // state.
                        boolean isReduce = (arg2 == 0) ? true : false;
                        switchVideoRate(isReduce);
                        break;
                    default:
                        break;
                }
            }
        });

        WebRtcAudioRecord.setAudioDataLisenter(audioDataLisenter);

        oldMode = audioManager.getMode();
        // One device model skips communication mode; release still restores oldMode for every
        // model.
        if (!Build.MODEL.equals("MI 5")) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
        // The microphone is the default source, and setAudioSource accepts only values 0 to 7.
        setAudioSource(MediaRecorder.AudioSource.MIC);

        AVLogger.d(TAG, "AVSDK version number:1.1.249");
        FileLog.d(LivePlayer.class, TAG, "AVSDK version number:1.1.249");
        AVLogger.d(TAG, "device Build.BOARD:" + BuildInfo.getBoard()
                + "\n"
                + "CPU ABI:" + BuildInfo.getCPUABI()
                + "\n"
                + "sdk:" + BuildInfo.getSdkVersion()
                + "\n"
                + "Release:" + BuildInfo.getBuildRelease());
        FileLog.d(LivePlayer.class, TAG, "device Build.BOARD:" + BuildInfo.getBoard()
                + "\n"
                + "CPU ABI:" + BuildInfo.getCPUABI()
                + "\n"
                + "sdk:" + BuildInfo.getSdkVersion()
                + "\n"
                + "Release:" + BuildInfo.getBuildRelease());
        // The initial route is chosen once from the wired-headset state; later changes are handled
        // by the receivers.
        if (audioManager.isWiredHeadsetOn()) {
            FileLog.d(LivePlayer.class, TAG, "set speaker phone off.");
            audioManager.setSpeakerphoneOn(false);
            setAecParameters(4, 2, 5);
        } else {
            FileLog.d(LivePlayer.class, TAG, "set speaker phone on.");
            audioManager.setSpeakerphoneOn(true);
            setAecParameters(4, 4, 5);
        }
        // On these boards the mode is forced back to normal after the earlier switch; the board
        // names are compared case-insensitively.
        if (BuildInfo.getBoard().equalsIgnoreCase("M5 Note")
                || BuildInfo.getBoard().equalsIgnoreCase("cepheus")
                || BuildInfo.getBoard().equalsIgnoreCase("sdm660")) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
        // With A2DP active at start, SCO is turned on as well.
        if (audioManager.isBluetoothA2dpOn()) {
            audioManager.setBluetoothScoOn(true);
            audioManager.startBluetoothSco();
        }
        mRemoteDisplayModeMap = new HashMap<>();
        // Registering for ACTION_HEADSET_PLUG, a sticky broadcast, delivers the last plug state at
        // once, so headsetPlugReceiver runs right away and may redo the routing chosen above.
        registerHeadsetPlugReceiver();
        viewMap = new HashMap<>();
        initPhoneListener();
    }

    /**
     * Reapplies Bluetooth routing on demand. Without A2DP it only logs and leaves the routing as
     * it is.
     */
    public void setAudioDevice() {
        if (audioManager != null) {
            if (audioManager.isBluetoothA2dpOn()) {
                FileLog.d(LivePlayer.class, TAG, "bluetooth is on again.");
                audioManager.startBluetoothSco();
                audioManager.setBluetoothScoOn(true);
                audioManager.setSpeakerphoneOn(false);
            } else {
                FileLog.d(LivePlayer.class, TAG, "bluetooth is off in fact.");
            }
        }
    }

    /**
     * 0 selects the voice-call stream and 1 the music stream for the headset volume change. Other
     * values still reach WebRtcAudioTrack but leave audioMode unchanged.
     */
    public void setAudioMode(int playMode) {
        FileLog.d(LivePlayer.class,TAG,"set audio play mode:" + playMode);
        WebRtcAudioTrack.setAudioPlayMode(playMode);
        if(playMode == 0) {
            audioMode = AudioManager.STREAM_VOICE_CALL;
        } else if(playMode == 1) {
            audioMode = AudioManager.STREAM_MUSIC;
        }
        // Unregistering first avoids registering the same receivers twice. The sticky headset
        // broadcast then fires again and reroutes with the new stream type.
        unregisterHeadsetPlugReceiver();
        registerHeadsetPlugReceiver();
    }

    private void setStopPlayout() {
        // Called only from release, before the pulled streams are closed.
        WebRtcAudioTrack.setStopPlay();
    }
    /**
     * Both registrations share one try, so an IllegalArgumentException on the first skips the
     * Bluetooth one.
     */
    private void registerHeadsetPlugReceiver() {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            context.registerReceiver(headsetPlugReceiver, filter);
            IntentFilter bluetoothFilter = new IntentFilter();
            bluetoothFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
            context.registerReceiver(bluetoothPlugReceiver, bluetoothFilter);
        } catch (IllegalArgumentException e) {
            AVLogger.e(TAG, e);
        }
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException. Since both
     * calls share one try, a failure on the headset receiver leaves the Bluetooth receiver
     * registered.
     */
    private void unregisterHeadsetPlugReceiver() {
        try {
            if (headsetPlugReceiver != null) {
                context.unregisterReceiver(headsetPlugReceiver);
            }
            if (bluetoothPlugReceiver != null) {
                context.unregisterReceiver(bluetoothPlugReceiver);
            }
        } catch (IllegalArgumentException e) {
            AVLogger.e(TAG, e);
        }
    }

    /**
     * Creates the listener only once per instance. Release stops the telephony callbacks with
     * LISTEN_NONE but keeps the field, so calling this again after release does not listen again.
     */
    private void initPhoneListener() {
        if (rtcPhoneListener == null) {
            Log.d(TAG, "create phone state listener.");
            rtcPhoneStateListener = new RtcPhoneListener.PhoneStateListener() {
                @Override
                public void onPhoneStateChanged(RtcPhoneListener.PHONESTATE state) {
                    Log.d(TAG, "phone state changed:" + state.name());
                    // Hang-up unmutes playback and picks a route; any other state mutes playback.
                    if (state == RtcPhoneListener.PHONESTATE.PHONE_STATE_HANGUP) {
                        Log.d(TAG, "phone hang up.");
                        setOutputMute(false);
                        // The speaker stays off while a wired headset or A2DP is active, which
                        // matches the routing rules in the constructor.
                        if (audioManager.isWiredHeadsetOn() || audioManager.isBluetoothA2dpOn()) {
                            audioManager.setSpeakerphoneOn(false);
                        } else {
                            audioManager.setSpeakerphoneOn(true);
                        }
                    } else {
                        Log.d(TAG, "phone is calling.");
                        setOutputMute(true);
                    }
                }
            };
            rtcPhoneListener = new RtcPhoneListener(context, rtcPhoneStateListener);
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null)
                tm.listen(rtcPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }
    /**
     * Forwards to the shared FileLog, as does the next setter.
     */
    public void setMaxLogFileLength(long totalLogLength) {
        fileLog.setMaxLogFileLength(totalLogLength);
    }

    public void setMaxLogFileLong(long fileLogLong) {
        fileLog.setMaxLogFileLong(fileLogLong);
    }

    public String getLogFilePath() {
        return fileLog.getLogFilePath();
    }

    /**
     * Only streams in viewMap are closed, so audio-only plays and plays without a container stay
     * open.
     */
    public void closeAllPullStream() {
        AVLogger.d(TAG, "close all pull stream");
        FileLog.d(LivePlayer.class, TAG, "closeAllPullStream: close all pull stream.");
        if ((rtcPlayer != null) && (viewMap != null)) {
            // Keys are copied first because playAVClose removes entries from viewMap, and removing
            // during a keySet iteration would throw ConcurrentModificationException.
            List<Integer> idList = new ArrayList<Integer>();

            for (Integer key : viewMap.keySet()) {
                idList.add(key);
            }

            for (Integer id : idList) {
                playAVClose(id);
            }
        }
    }

    /**
     * Teardown order: stop playout, close pulled streams, stop the file log, restore the audio
     * mode saved in the constructor, stop SCO, drop the receivers and the phone listener, then
     * stop capture and publishing. The shared native player is destroyed last, which ends playback for every
     * instance.
     */
    public void release() {
        AVLogger.d(TAG, "liveplayer release");
        FileLog.d(LivePlayer.class, TAG, "liveplayer release.");
        // The map is cleared and dropped only when it has entries; an empty map stays allocated.
        if (mRemoteDisplayModeMap != null && mRemoteDisplayModeMap.size() > 0) {
            mRemoteDisplayModeMap.clear();
            mRemoteDisplayModeMap = null;
        }

        setStopPlayout();
        closeAllPullStream();
        if (fileLog != null) {
            fileLog.stop();
        }

        // Restores the mode saved in the constructor, which also undoes the mode the Bluetooth
        // callbacks set.
        audioManager.setMode(oldMode);
        if (audioManager.isBluetoothScoOn() || audioManager.isBluetoothA2dpOn()) {
            audioManager.stopBluetoothSco();
        }

        unregisterHeadsetPlugReceiver();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
            tm.listen(rtcPhoneListener, PhoneStateListener.LISTEN_NONE);

        // The capture and publish flags are reset here, so a later call to the matching attach or
        // publish method on this instance starts again from scratch.
        if (rtcPlayer != null) {
            if (isAudioCapturing) {
                detachAudio();
                isAudioCapturing = false;
            }
            if (isVideoCapturing) {
                detachVideo();
                isVideoCapturing = false;
            }
            if (publishing) {
                publishAVClose();
                publishing = false;
            }
            if (rtcPlayer != null) {
                // Destroying the shared player ends playback and capture for every instance, not
                // just this one.
                rtcPlayer.destroy();
                rtcPlayer = null;
            }
        }
    }

    /**
     * Detaches only when video is capturing and not already paused, so a repeated onPause does
     * nothing.
     */
    public void onPause() {
        if (isVideoCapturing && !pauseOnCapturing) {
            detachVideo();
            pauseOnCapturing = true;
        }
    }

    /**
     * Reattaches only if onPause detached capture; attachVideo checks the camera permission again.
     */
    public void onResume() {
        if (pauseOnCapturing) {
            attachVideo();
            pauseOnCapturing = false;
        }
    }

    /**
     * Linear scan comparing by reference identity. It returns -1 when nothing matches, and since
     * only positive ids are stored, -1 never clashes with a real stream.
     */
    private int getStreamIDByView(View view) {
        if (view != null && viewMap != null) {
            for (Map.Entry<Integer, View> entry : viewMap.entrySet()) {
                if (view == entry.getValue()) {
                    return entry.getKey();
                }
            }
        }
        return -1;
    }

    /**
     * Only stores the view; the playAV overloads without a container use it at their next call.
     */
    public void setVideoView(SurfaceView view) {
        AVLogger.d(TAG, "setVideoView surfaceview");
        FileLog.d(LivePlayer.class, TAG, "setVideoView surfaceview.");
        this.videoView = view;

    }
    public void setVideoView(TextureView view) {
        AVLogger.d(TAG, "setVideoView textureview");
        FileLog.d(LivePlayer.class, TAG, "setVideoView textureview.");
        this.videoView = view;
    }

    /**
     * A null preview is ignored, so the previous preview stays in use.
     */
    public void setLocalPreview(CameraGLSurfaceView preview) {
        AVLogger.d(TAG, "setLocalPreview");
        FileLog.d(LivePlayer.class, TAG, "setLocalPreview.");
        if (preview != null) {
            AVLogger.d(TAG, "setLocalPreview surfaceview");
            FileLog.d(LivePlayer.class, TAG, "setLocalPreview surfaceview.");
            this.localPreview = preview;
        }
    }

    public void setLocalPreview(CameraGLTextureView preview) {
        AVLogger.d(TAG, "setLocalPreview");
        FileLog.d(LivePlayer.class, TAG, "setLocalPreview.");
        if (preview != null) {
            AVLogger.d(TAG, "setLocalPreview textureview");
            FileLog.d(LivePlayer.class, TAG, "setLocalPreview textureview.");
            this.localPreview = preview;
        }
    }

    public void setLocalUserId(int userId) {
        AVLogger.d(TAG, "setLocalUserId, userId=" + userId);
        FileLog.d(LivePlayer.class, TAG, "setLocalUserId, userId=" + userId + ".");
        if (rtcPlayer != null) {
            rtcPlayer.setLocalUserId(userId);
        }
    }

    public boolean isPublishing() {
        return publishing;
    }

    /**
     * Updates the buffer time used by later playAV overload calls, and also sends it to the player
     * as its buffering time.
     */
    @Deprecated
    public void playSetBufferingTime(long time) {
        curBufferTime = time;
        if (rtcPlayer != null) {
            rtcPlayer.playSetBufferingTime(curBufferTime);
        }
    }

    @Deprecated
    public void playSetStreamBufferTime(long time, int streamID) {
        if (rtcPlayer != null) {
            rtcPlayer.playSetStreamBufferTime(time, streamID);
        }
    }

    public void playSetSwitchParams(int autoSwitch, int threshold, int upRate, int downRate) {
        if (rtcPlayer != null) {
            rtcPlayer.playSetSwitchParams(autoSwitch, threshold, upRate, downRate);
        }
    }

    /**
     * The mode is stored before the null check, so playAV reapplies it later even if the player is
     * absent now.
     */
    public void playDisplayFullRect(int mode, int remoteUserId) {
        AVLogger.d(TAG, "playDisplayFullRect, remoteUserId=" + remoteUserId);
        FileLog.d(LivePlayer.class, TAG, "playDisplayFullRect, remoteUserId=" + remoteUserId + ".");
        mRemoteDisplayModeMap.put(remoteUserId, mode);
        if (rtcPlayer != null) {
            // FIT and FILL pass through unchanged, and any other value is sent as FIT. The map
            // keeps the raw value, so it is normalized again each time it is reapplied.
            switch(mode) {
                case RTCPlayer.RTC_VIDEO_DISPLAY_MODE_FIT:
                    break;
                case RTCPlayer.RTC_VIDEO_DISPLAY_MODE_FILL:
                    mode = RTCPlayer.RTC_VIDEO_DISPLAY_MODE_FILL;
                    break;
                default:
                    mode = RTCPlayer.RTC_VIDEO_DISPLAY_MODE_FIT;
                    break;
            }
            // remoteUserId is what is passed to the player as the id for the display mode.
            rtcPlayer.playSetVideoDisplayMode(remoteUserId, mode);
        }
    }

    /**
     * Deprecated overloads fill in the curBufferTime buffer and an offIndex of 0.
     */
    @Deprecated
    public int playAV(String streamUrl, boolean audioOnly, int userId, String ssrcip, int port,
                      View viewContainer) {
        AVLogger.d(TAG, "playAV, playUrl=" + streamUrl + " audioOnly="+audioOnly+" remoteUserId="+userId+" publishIp="+ssrcip+" publishPort=" +port+ " view=true");
        FileLog.d(LivePlayer.class, TAG, "playAV, playUrl=" + streamUrl + " audioOnly="+audioOnly+" remoteUserId="+userId+" publishIp="+ssrcip+" publishPort=" +port+ " view=true.");
        return playAV(streamUrl, audioOnly, userId, ssrcip, port, viewContainer, Integer.parseInt(String.valueOf(curBufferTime)), 0);
    }

    @Deprecated
    public int playAV(String streamUrl, boolean audioOnly, int userId, String ssrcip, int port) {
        AVLogger.d(TAG, "playAV, playUrl=" + streamUrl + " audioOnly="+audioOnly+" remoteUserId="+userId+" publishIp="+ssrcip+" publishPort=" +port);
        FileLog.d(LivePlayer.class, TAG, "playAV, playUrl=" + streamUrl + " audioOnly="+audioOnly+" remoteUserId="+userId+" publishIp="+ssrcip+" publishPort=" +port+ ".");
        // Uses videoView as the container; if it is null, the stream plays but no view is
        // registered.
        return playAV(streamUrl, audioOnly, userId, ssrcip, port, videoView, Integer.parseInt(String.valueOf(curBufferTime)), 0);
    }
    public int playAVStart(String streamUrl, boolean audioOnly, int userId, String ssrcip, int port,
                      View viewContainer, int offIndex) {
        AVLogger.d(TAG, "playAVStart, playUrl=" + streamUrl + " audioOnly="+audioOnly+" remoteUserId="+userId+" publishIp="+ssrcip+" publishPort=" +port+ " view=true offIndex=" + offIndex);
        FileLog.d(LivePlayer.class, TAG, "playAVStart, playUrl=" + streamUrl + " audioOnly="+audioOnly+" remoteUserId="+userId+" publishIp="+ssrcip+" publishPort=" +port+ " view=true offIndex=" + offIndex + ".");
        return playAV(streamUrl, audioOnly, userId, ssrcip, port, viewContainer, Integer.parseInt(String.valueOf(curBufferTime)), offIndex);
    }

    public int playAVStart(String streamUrl, boolean audioOnly, int userId, String ssrcip, int port, int offIndex) {
        AVLogger.d(TAG, "playAVStart, playUrl=" + streamUrl + " audioOnly="+audioOnly+" remoteUserId="+userId+" publishIp="+ssrcip+" publishPort=" +port+" offIndex=" + offIndex);
        FileLog.d(LivePlayer.class, TAG, "playAVStart, playUrl=" + streamUrl + " audioOnly="+audioOnly+" remoteUserId="+userId+" publishIp="+ssrcip+" publishPort=" +port+" offIndex=" + offIndex + ".");
        return playAV(streamUrl, audioOnly, userId, ssrcip, port, videoView, Integer.parseInt(String.valueOf(curBufferTime)), offIndex);
    }
    /**
     * Returns the native stream id. Only a positive id counts as success for registering a view,
     * and the return is 0 when there is no player.
     */
    public int playAV(String streamUrl, boolean audioOnly, int userId, String ssrcip, int port,
                      View viewContainer, int bufferTime, int offIndex) {
        AVLogger.d(TAG, "playAV, playUrl=" + streamUrl + " audioOnly="+audioOnly+" remoteUserId="+userId+" publishIp="+ssrcip+" publishPort=" +port+" bufferTime=" +bufferTime);
        FileLog.d(LivePlayer.class, TAG, "playAV, playUrl=" + streamUrl + " audioOnly="+audioOnly+" remoteUserId="+userId+" publishIp="+ssrcip+" publishPort=" +port+" bufferTime=" +bufferTime+ ".");
        if (rtcPlayer == null) {
            return 0;
        }

        // type flags: 1 = audio, 2 = video
        int type = RTCPlayer.kRTCMediaTypeAudio;
        if (!audioOnly) {
            type = RTCPlayer.kRTCMediaTypeAudio | RTCPlayer.kRTCMediaTypeVideo;
            // Records the last URL that was played with video.
            streamHasVideo = streamUrl;
        }

        boolean textureType = false;
        // Tells the native side to render into a texture view (1) or not (0).
        if (viewContainer instanceof ViEAndroidTextureView) {
            textureType = true;
        }
        // RTMP plays take the given buffer time, and other streams the UDP default from
        // setParameter, or the given time while setParameter has set none.
        int playTime = streamUrl.startsWith("rtmp://")? bufferTime : (udpBufferTime > 0 ? Integer.parseInt(String.valueOf(udpBufferTime)) : bufferTime);
        int streamID = rtcPlayer.playMediaStart(streamUrl, type, userId, ssrcip, port,
                playTime, textureType? 1 : 0, offIndex);
        AVLogger.d(TAG, "playAV, remoteUserId:" + userId + " type:" + type + " streamId:" + streamID + " bufferTime:" + playTime + " play success");
        FileLog.d(LivePlayer.class, TAG, "playAV, remoteUserId:" + userId + " streamId:" + streamID + " bufferTime:" + playTime + " play success.");
        if ((streamID > 0) && ((type & RTCPlayer.kRTCMediaTypeVideo) != 0)) {
            if (viewContainer != null) {
                // Any container that is not a ViEAndroidSurfaceView is cast to
                // ViEAndroidTextureView, so a plain View throws ClassCastException; video
                // containers must be one of the two.
                if (viewContainer instanceof ViEAndroidSurfaceView) {
                    ((ViEAndroidSurfaceView)viewContainer).setVideoViewRenderListener(videoViewRenderListener);
                } else {
                    ((ViEAndroidTextureView)viewContainer).setVideoViewRenderListener(videoViewRenderListener);
                }
                viewMap.put(streamID, viewContainer);
                // The first window uses the view's current size, which is 0x0 before layout. The
                // render listener updates it when the size changes.
                rtcPlayer.playSetVideoDisplayWindow(streamID, viewContainer, 0, 0,
                        viewContainer.getWidth(), viewContainer.getHeight());
                // Reapplies a display mode stored earlier for this remote user.
                if (mRemoteDisplayModeMap != null && mRemoteDisplayModeMap.size() > 0
                        && mRemoteDisplayModeMap.containsKey(userId)) {
                    playDisplayFullRect(mRemoteDisplayModeMap.get(userId), userId);
                }
            }
        }
        return streamID;
    }

    /**
     * The native stop runs only for positive ids, but a view registered under the id is removed
     * either way.
     */
    public void playAVClose(int streamID) {
        AVLogger.d(TAG, "playAVClose, streamId = " + streamID);
        FileLog.d(LivePlayer.class, TAG, "playAVClose, streamId = " + streamID);
        if (rtcPlayer == null) {
            return;
        }

        if (streamID > 0) {
            rtcPlayer.playMediaStop(streamID);
        }

        View view = viewMap.get(streamID);
        if (view != null) {
            viewMap.remove(streamID);
        }

        AVLogger.d(TAG, "playAVClose end");
        FileLog.d(LivePlayer.class, TAG, "playAVClose end.");
    }

    /**
     * type is passed straight to pushMediaStart. A null or empty URL starts nothing, leaves
     * publishing unchanged and returns the previous publishStreamId (0 if nothing was ever
     * published).
     */
    public int publishAV(String urlpath, int type, String ssrcip) {
        AVLogger.d(TAG, "publishAV, publishUrl = " + urlpath);
        FileLog.d(LivePlayer.class, TAG, "publishAV, publishUrl = " + urlpath + ".");
        if (rtcPlayer == null) {
            return -1;
        }

        if (urlpath != null && !urlpath.isEmpty()) {
            publishStreamId = rtcPlayer.pushMediaStart(urlpath, type, ssrcip);
            publishUrl = urlpath;
            publishing = true;
        }

        // The buffering time is sent to the player even when no push was started.
        if (rtcPlayer != null) {
            rtcPlayer.playSetBufferingTime(curBufferTime);
        }

        return publishStreamId;
    }

    /**
     * Clears the URL and the publishing flag even when there is no stream id; the native stop runs
     * only for a positive id.
     */
    public void publishAVClose() {
        AVLogger.d(TAG, "publishAVClose, streamid=" + publishStreamId);
        FileLog.d(LivePlayer.class, TAG, "publishAVClose, streamid=" + publishStreamId + ".");
        if (rtcPlayer == null) {
            return;
        }

        publishUrl = null;
        if (publishStreamId > 0) {
            rtcPlayer.pushMediaStop(publishStreamId);
            publishStreamId = 0;
        }
        publishing = false;
    }

    public boolean isAudioAttached() {
        return isAudioCapturing;
    }

    /**
     * When the permission is missing on API 23 or higher, this only logs: no callback fires and no
     * capture starts, so the caller has to obtain the permission and call again.
     */
    public void attachAudio() {
        AVLogger.d(TAG, "attachAudio");
        FileLog.d(LivePlayer.class, TAG, "attachAudio.");
        if (rtcPlayer == null) {
            return;
        }

        boolean hasPermission = WebRtcAudioUtils.hasPermission(context, Manifest.permission.RECORD_AUDIO);
        if (!hasPermission) {
            AVLogger.e(TAG, "RECORD_AUDIO permission is missing, try to request");
            FileLog.e(LivePlayer.class, TAG, "RECORD_AUDIO permission is missing, try to request.");
            if (Build.VERSION.SDK_INT >= 23) {
                AVLogger.w(TAG, "Error: RECORD_AUDIO permission should be confirmed");
                FileLog.w(LivePlayer.class, TAG, "Error: RECORD_AUDIO permission should be confirmed.");
            } else {
                if (livePlayerListener != null) {
                    livePlayerListener.onOpenAudioRecordFailed(true);
                }
                AVLogger.e(TAG, "Error: no RECORD_AUDIO permission");
            }
        } else {
            AVLogger.v(TAG, "RECORD_AUDIO permission already granted");
            FileLog.d(LivePlayer.class, TAG, "RECORD_AUDIO permission already granted.");
            attachAudioInternal();
        }
    }

    /**
     * Calling this twice does nothing the second time. The speech level is reset so that the first
     * non-zero report after the start is forwarded.
     */
    private void attachAudioInternal() {
        AVLogger.d(TAG, "attachAudioInternal, attach audio");
        FileLog.d(LivePlayer.class, TAG, "attachAudioInternal, attach audio.");
        if (isAudioCapturing) {
            AVLogger.d(TAG, "audio is already capturing");
            FileLog.d(LivePlayer.class, TAG, "audio is already capturing.");
            return;
        }

        rtcPlayer.captureAudioStart();
        isAudioCapturing = true;
        lastSpeechLevel = 0;
    }

    /**
     * Does nothing unless audio is capturing.
     */
    public void detachAudio() {
        AVLogger.d(TAG, "detachAudio, isAudioCapturing=" + isAudioCapturing);
        FileLog.d(LivePlayer.class, TAG, "detachAudio, isAudioCapturing=" + isAudioCapturing);
        if (rtcPlayer != null) {
            if (isAudioCapturing) {
                rtcPlayer.captureAudioStop();
                AVLogger.d(TAG, "detachAudio, capture audio stop");
                FileLog.d(LivePlayer.class, TAG, "detachAudio, capture audio stop.");
                isAudioCapturing = false;
                lastSpeechLevel = 0;
            }
        }
    }

    /**
     * Takes effect only while audio is capturing; a call made before attachAudio is ignored and
     * not remembered, and the same holds for unmuteAudio.
     */
    public void muteAudio() {
        AVLogger.d(TAG, "muteAudio");
        FileLog.d(LivePlayer.class, TAG, "muteAudio.");
        if (rtcPlayer != null) {
            if (isAudioCapturing) {
                rtcPlayer.captureAudioMute();
            }
        }
    }

    public void unmuteAudio() {
        AVLogger.d(TAG, "unmuteAudio");
        FileLog.d(LivePlayer.class, TAG, "unmuteAudio.");
        if (rtcPlayer != null) {
            if (isAudioCapturing) {
                rtcPlayer.captureAudioUnmute();
            }
        }
    }

    public boolean isVideoAttached() {
        return isVideoCapturing;
    }

    /**
     * True only if the current camera lists a 320x240 format. An empty or null format list, or any
     * exception from the query, gives false.
     */
    private boolean supportBaseDefinition() {
        boolean support = false;
        try {
            List<CameraEnumerationAndroid.CaptureFormat> formats = CameraEnumerationAndroid.getSupportedFormats(curCameraId);
            int size = (formats != null) ? formats.size() : 0;
            if (size < 1) {
                return support;
            }

            for (CameraEnumerationAndroid.CaptureFormat format : formats) {
                AVLogger.d(TAG, "support format width=" + format.width + ", height=" + format.height);
                if (format.width == 320 && format.height == 240) {
                    support = true;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return support;
    }

    /**
     * Same query as supportBaseDefinition, but for any given size; it matches only on exact width
     * and height.
     */
    private boolean checkSupportDefinition(int width, int height) {
        boolean support = false;
        try {
            List<CameraEnumerationAndroid.CaptureFormat> formats = CameraEnumerationAndroid.getSupportedFormats(curCameraId);
            int size = (formats != null) ? formats.size() : 0;
            if (size < 1) {
                return support;
            }

            for (CameraEnumerationAndroid.CaptureFormat format : formats) {
                AVLogger.d(TAG, "support format width=" + format.width + ", height=" + format.height);
                if (format.width == width && format.height == height) {
                    support = true;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return support;
    }

    public int getCaptureVideoDefinition() {
        return captureVideoDefinition;
    }

    /**
     * Examples: with 320x240 supported, a request of 3 stays 3 and a request of 5 is clamped to 1.
     * Without 320x240, the result is 720p whatever was requested.
     */
    public void setCaptureVideoDefinition(int definition) {
        if (supportBaseDefinition()) {
            Log.d(TAG, "camera support current definition");
            FileLog.d(LivePlayer.class, TAG, "camera support current definition.");
            captureVideoDefinition = definition;
        } else {
            Log.d(TAG, "camera not support current definition");
            FileLog.d(LivePlayer.class, TAG, "camera not support current definition.");
            captureVideoDefinition = kCaptureVideoDefinition_720p;
        }

        if (captureVideoDefinition < kCaptureVideoDefinition_min
                || captureVideoDefinition > kCaptureVideoDefinition_max) {
            captureVideoDefinition = kCaptureVideoDefinition_min;
        }
    }

    public void attachVideo() {
        AVLogger.d(TAG, "attachVideo");
        FileLog.d(LivePlayer.class, TAG, "attachVideo.");
        boolean hasPermission = WebRtcAudioUtils.hasPermission(context, Manifest.permission.CAMERA);
        if (!hasPermission) {
            AVLogger.e(TAG, "CAMERA permission is missing, try to request");
            FileLog.e(LivePlayer.class, TAG, "CAMERA permission is missing, try to request.");
            if (Build.VERSION.SDK_INT >= 23) {
                AVLogger.w(TAG, "Error: CAMERA permission should be confirmed");
                FileLog.w(LivePlayer.class, TAG, "Error: CAMERA permission should be confirmed.");
            } else {
                if (livePlayerListener != null) {
                    livePlayerListener.onOpenCameraFailed(true);
                }
                AVLogger.d(TAG, "Error: no CAMERA permission");
            }
        } else {
            AVLogger.v(TAG, "CAMERA permission already granted");
            FileLog.d(LivePlayer.class, TAG, "CAMERA permission already granted.");
            attachVideoInternal();
        }
    }

    @Deprecated
    public void setCropCaptureFrame(boolean enable) {
    }

    /**
     * Example: at 480p with a server high tier of 640x480, 15 fps and 500 kbps, those values are
     * used; if the server fps were 0, the built-in 640x480, 15 fps and 400 kbps would be used
     * instead.
     */
    private void setCaptureInfo(){
        if (captureVideoDefinition == kCaptureVideoDefinition_240p) {
            if ((stdCaptureVideoWidth != 0) && (stdCaptureVideoHeight != 0)
                    && (stdCaptureVideoBitrate != 0) && (stdCaptureVideoFps != 0)) {
                captureVideoWidth = stdCaptureVideoWidth;
                captureVideoHeight = stdCaptureVideoHeight;
                captureVideoMaxFps = stdCaptureVideoFps;
                captureVideoKbps = stdCaptureVideoBitrate;
            } else {
                captureVideoWidth = 320;
                captureVideoHeight = 240;
                captureVideoMaxFps = 15;
                captureVideoKbps = 200;
            }
        } else if (captureVideoDefinition == kCaptureVideoDefinition_480p){
            if ((highCaptureVideoWidth != 0) && (highCaptureVideoHeight != 0)
                    && (highCaptureVideoBitrate != 0) && (highCaptureVideoFps != 0)) {
                captureVideoWidth = highCaptureVideoWidth;
                captureVideoHeight = highCaptureVideoHeight;
                captureVideoMaxFps = highCaptureVideoFps;
                captureVideoKbps = highCaptureVideoBitrate;
            } else {
                captureVideoWidth = 640;
                captureVideoHeight = 480;
                captureVideoMaxFps = 15;
                captureVideoKbps = 400;
            }
        } else if (captureVideoDefinition == kCaptureVideoDefinition_720p){
            if ((_720pCaptureVideoWidth != 0) && (_720pCaptureVideoHeight != 0)
                    && (_720pCaptureVideoBitrate != 0) && (_720pCaptureVideoFps != 0)) {
                captureVideoWidth = _720pCaptureVideoWidth;
                captureVideoHeight = _720pCaptureVideoHeight;
                captureVideoMaxFps = _720pCaptureVideoFps;
                captureVideoKbps = _720pCaptureVideoBitrate;
            } else {
                captureVideoWidth = 1280;
                captureVideoHeight = 720;
                captureVideoMaxFps = 25;
                captureVideoKbps = 1000;
            }
        }else if (captureVideoDefinition == kCaptureVideoDefinition_1080p){
            if ((superCaptureVideoWidth != 0) && (superCaptureVideoHeight != 0)
                    && (superCaptureVideoBitrate != 0) && (superCaptureVideoFps != 0)) {
                captureVideoWidth = superCaptureVideoWidth;
                captureVideoHeight = superCaptureVideoHeight;
                captureVideoMaxFps = superCaptureVideoFps;
                captureVideoKbps = superCaptureVideoBitrate;
            } else {
                captureVideoWidth = 1920;
                captureVideoHeight = 1080;
                captureVideoMaxFps = 25;
                captureVideoKbps = 2000;
            }
        } else {
            captureVideoWidth = 320;
            captureVideoHeight = 240;
            captureVideoMaxFps = 15;
            captureVideoKbps = 200;
        }
    }

    /**
     * Starts capture before reading the format, so the result is the format the capturer chose for
     * the current settings. It returns null without a player or a capturer.
     */
    private CameraEnumerationAndroid.CaptureFormat getCaptureFormat() {
        CameraEnumerationAndroid.CaptureFormat captureFormat = null;
        if (rtcPlayer != null && videoCapturer != null) {
            videoCapturer.startCapture(captureVideoWidth, captureVideoHeight,
                    captureVideoMaxFps, captureVideoKbps * 1000, beautyLevel, context);
            captureFormat = videoCapturer.getCaptureFormat();
        }

        return captureFormat;
    }

    private void attachVideoInternal() {
        AVLogger.d(TAG, "attachVideoInternal, isVideoCapturing=" + isVideoCapturing);
        FileLog.d(LivePlayer.class, TAG, "attachVideoInternal, isVideoCapturing=" + isVideoCapturing + ".");
        if (isVideoCapturing) {
            AVLogger.d(TAG, "video is already capturing");
            FileLog.d(LivePlayer.class, TAG, "video is already capturing.");
            return;
        }

        if (rtcPlayer == null || isVideoCapturing) {
            return;
        }

        // The capturer is created once and reused, and its callbacks are wired only at creation.
        if (videoCapturer == null) {
            videoCapturer = new VideoCapturerAndroid(cameraEventsHandler);
            videoCapturer.setOnFrameEncodeCompleteCallback(onFrameEncodeCompleteCallback);
            videoCapturer.setOnFrameCapturedCallback(onFrameCapturedCallback);
            videoCapturer.setOnPortraitVideoSizeCallback(onPortraitVideoSizeCallback);
            videoCapturer.setOnLandscapeVideoSizeCallback(onLandscapeVideoSizeCallback);
        }

        // The preview is set again on each attach, but only when one exists.
        if (localPreview != null) {
            videoCapturer.setLocalPreview(localPreview);
        }

        // The reduced profile bypasses the definition tiers: 320x240 at 10 fps and 100 kbps.
        if (!isReduceRate) {
            AVLogger.d(TAG, "attachVideoInternal, isReduceRate is false");
            FileLog.d(LivePlayer.class, TAG, "attachVideoInternal, isReduceRate is false.");
            setCaptureInfo();
        } else {
            AVLogger.d(TAG, "attachVideoInternal, isReduceRate is true");
            FileLog.d(LivePlayer.class, TAG, "attachVideoInternal, isReduceRate is true.");
            captureVideoWidth = 320;
            captureVideoHeight = 240;
            captureVideoMaxFps = 10;
            captureVideoKbps = 100;
        }

        AVLogger.d(TAG, "capture video width=" + captureVideoWidth + ", height=" + captureVideoHeight);
        // The capability is set before the capturer starts and before native capture starts; kbps
        // is converted to bps, so 100 becomes 100000.
        rtcPlayer.setVideoCaptureCapability(captureVideoWidth, captureVideoHeight,
                captureVideoMaxFps, captureVideoKbps * 1000, caputreVideoKeyFrameInterval);
        videoCapturer.setPortraitMode(portraitMode);
        videoCapturer.setLandscapeMode(landscapeMode);
        videoCapturer.setSendBlackFrame(isSendBlackFrame);
        videoCapturer.startCapture(captureVideoWidth, captureVideoHeight,
                captureVideoMaxFps, captureVideoKbps * 1000, this.beautyLevel, context);
        rtcPlayer.captureVideoStart();
        isVideoCapturing = true;
        // Reapplies a positive beauty level to the preview after capture starts.
        if (beautyLevel > 0 && localPreview != null) {
            if (localPreview instanceof CameraGLSurfaceView) {
                ((CameraGLSurfaceView)localPreview).setBeautyLevel(beautyLevel);
            } else {
                ((CameraGLTextureView)localPreview).setBeautyLevel(beautyLevel);
            }
        }
    }

    /**
     * Stops the capturer before native capture and resets the camera retry count. It does nothing
     * without a capturer or while video is not capturing.
     */
    public void detachVideo() {
        AVLogger.d(TAG, "detachVideo, isVideoCapturing=" + isVideoCapturing);
        FileLog.d(LivePlayer.class, TAG, "detachVideo, isVideoCapturing=" + isVideoCapturing);
        if (rtcPlayer != null) {
            if (videoCapturer != null) {
                if (isVideoCapturing) {
                    try {
                        videoCapturer.stopCapture();
                    } catch (InterruptedException e) {
                        AVLogger.e(TAG, e);
                    }
                    rtcPlayer.captureVideoStop();
                    AVLogger.d(TAG, "detachVideo, capture video stop");
                    FileLog.d(LivePlayer.class, TAG, "detachVideo, capture video stop.");
                    isVideoCapturing = false;
                    retryCameraCount = 0;
                }
            }
        }
    }

    /**
     * Switches only while video is capturing, and passes no completion handler.
     */
    public void switchCamera() {
        AVLogger.d(TAG, "switchCamera");
        FileLog.d(LivePlayer.class, TAG, "switchCamera.");
        if (rtcPlayer != null) {
            if (videoCapturer != null) {
                if (isVideoCapturing) {
                    videoCapturer.switchCamera(null);
                }
            }
        }
    }

    /**
     * Returns null without a player or for a non-positive id; otherwise it casts the native result
     * to LivePlayerInfo.
     */
    public LivePlayerInfo getStreamInfo(int streamId) {
        AVLogger.d(TAG, "getStreamInfo streamId=" + streamId);
        FileLog.d(LivePlayer.class, TAG, "getStreamInfo streamId=" + streamId);
        if (rtcPlayer == null)
            return null;
        LivePlayerInfo playerInfo = null;
        if (streamId > 0) {
            playerInfo = (LivePlayerInfo)rtcPlayer.getLivePlayInfo(streamId);
        }

        return playerInfo;
    }

    public void setBeautyLevel(int level) {
        AVLogger.i(TAG, "setBeautyLevel:" + level);
        FileLog.i(LivePlayer.class, TAG, "setBeautyLevel:" + level);
        // The post-increment means only the seventh call finds 6 and turns Java and native logging
        // on. Every other call, including the eighth and later, turns logging off.
        if ((mEnableLog++) == 6) {
            Log.d(TAG, "try enable log for debug...");
            AVLogger.setLogEnable(true);
            AVLogger.d(TAG, "Congratulations java log is enabled...");
            enableAndroidLog(true);
        } else {
            AVLogger.setLogEnable(false);
            enableAndroidLog(false);
        }

        // set beauty level
        if(!sSupportHardwareFilter)
            return;
        // Stored so that attachVideoInternal and camera restarts use it; it is pushed to the
        // preview at once if one exists.
        beautyLevel = level;
        if (localPreview != null) {
            if (localPreview instanceof CameraGLSurfaceView) {
                ((CameraGLSurfaceView) localPreview).setBeautyLevel(beautyLevel);
                AVLogger.i(TAG, "surfaceView setBeautyLevel:" + level + " end");
                FileLog.i(LivePlayer.class, TAG, "surfaceView setBeautyLevel:" + level + " end.");
            } else {
                ((CameraGLTextureView) localPreview).setBeautyLevel(beautyLevel);
                AVLogger.i(TAG, "textureView setBeautyLevel:" + level + " end");
                FileLog.i(LivePlayer.class, TAG, "textureView setBeautyLevel:" + level + " end.");
            }
        }

    }

    /**
     * Sent to the player as 1 for mute and 0 for unmute; the call-state listener uses this while a
     * phone call is active.
     */
    public void setOutputMute(boolean mute) {
        if (rtcPlayer == null)
            return;
        if (mute) {
            rtcPlayer.setOutputMute(1);
        } else {
            rtcPlayer.setOutputMute(0);
        }
    }

    /**
     * Static utility call that affects audio processing for all instances.
     */
    public void setAudioEffects(boolean enableAEC, boolean enableNS, boolean enableDumpRecord,
                                boolean enableDumpPlay) {
        WebRtcAudioUtils.setEffects(enableAEC, enableNS, enableDumpRecord, enableDumpPlay);
    }

    /**
     * Returns early when the state is unchanged. It creates the capturer if needed, so the flash
     * setting is stored before capture starts.
     */
    public void setFlashLightStatus(boolean on) {
        if (isFlashLightOpen == on) {
            return ;
        }

        isFlashLightOpen = on;
        if (videoCapturer == null) {
            videoCapturer = new VideoCapturerAndroid(cameraEventsHandler);
            videoCapturer.setOnFrameEncodeCompleteCallback(onFrameEncodeCompleteCallback);
            videoCapturer.setOnFrameCapturedCallback(onFrameCapturedCallback);
            videoCapturer.setOnPortraitVideoSizeCallback(onPortraitVideoSizeCallback);
            videoCapturer.setOnLandscapeVideoSizeCallback(onLandscapeVideoSizeCallback);
        }

        videoCapturer.setFlashLight(on);

        // A null flash mode, or video not attached, stops here; otherwise capture is restarted so
        // that the new flash setting takes effect.
        if (videoCapturer.getFlashMode() == null) {
            return ;
        }

        if (!isVideoAttached()) {
            return;
        }

        detachVideo();
        attachVideo();
    }
    /**
     * Returns the last applied capture width, which may be the reduced-rate 320 rather than the
     * tier width; the same applies to getVideoHeight.
     */
    public int getVideoWidth(){
        return captureVideoWidth;
    }

    public int getVideoHeight() {
        return captureVideoHeight;
    }

    /**
     * Returns 0 without a player; the height getter behaves the same way.
     */
    public int getStreamVideoWidth(int streamId) {
        int width = 0;
        if (rtcPlayer != null) {
            width = rtcPlayer.getStreamVideoWidth(streamId);
        }
        return width;
    }

    public int getStreamVideoHeight(int streamId) {
        int height = 0;
        if (rtcPlayer != null) {
            height = rtcPlayer.getStreamVideoHeight(streamId);
        }
        return height;
    }

    /**
     * The receivers and the constructor call this with fixed value sets when the route changes.
     */
    public void setAecParameters(int clipLevel, int calculateDelay, int postDelay) {
        if (rtcPlayer != null) {
            rtcPlayer.setAECParameters(clipLevel, calculateDelay, postDelay);
        }
    }

    public static void setUpstreamSupportUdp(boolean support) {

    }


    public void setVolumeLevel(float level) {
        if (rtcPlayer != null) {
            rtcPlayer.setVolumeLevel(level);
        }
    }
    /**
     * Ignores a request that matches the current state. Otherwise it detaches, flips the flag and
     * reattaches; the reattach checks the camera permission again, so a revoked permission leaves
     * video detached.
     */
    public void switchVideoRate(boolean isReduce) {
        AVLogger.d(TAG, "switchVideoRate, isReduce=" + isReduce);
        FileLog.d(LivePlayer.class, TAG, "switchVideoRate, isReduce=" + isReduce);
        if (isReduce == isReduceRate) {
            return;
        }

        detachVideo();
        isReduceRate = isReduce;
        attachVideo();
    }

    /**
     * Values outside 0 to 7 are ignored without any notice.
     */
    public void setAudioSource(int audioSource) {
        if (audioSource >= 0 && audioSource <= 7) {
            WebRtcAudioRecord.setAudioSource(audioSource);
        }
    }

    /**
     * Takes effect at the next attachVideo.
     */
    public void setPortraitMode(int mode) {
        portraitMode = mode;
    }

    /**
     * Encoded packets pick this up at once through the callback, while the capturer receives it
     * only at the next attach.
     */
    public void setSendBlackFrame(boolean send) {
        isSendBlackFrame = send;
    }

    /**
     * Has no effect before the capturer exists, and the value is not remembered for later.
     */
    public void setLocalDisplayMode(int mode){
        if(videoCapturer != null){
            videoCapturer.setDisplayMode(mode);
        }
    }

    public void setStreamType(int streamType, int pullStreamId){
        if(rtcPlayer != null){
            rtcPlayer.setStreamType(streamType,pullStreamId);
        }
    }
    /**
     * Overwrites the shared threshold fields with fixed values before passing them to the player;
     * it does nothing without a player.
     */
    private void setThresholdParameters() {
        if (rtcPlayer != null) {
            thresholdInfo.setCameraStreamFps(11);
            thresholdInfo.setScreenStreamFps(12);
            thresholdInfo.setMediaFileStreamFps(13);
            thresholdInfo.setAudioAveLost(14);
            thresholdInfo.setVideoAveLost(15);
            RTCPlayer.setThresholdParams(thresholdInfo);
        }
    }
    /**
     * Passes 1 or 0 through the static call, but only while the shared player exists.
     */
    private void enableAndroidLog(boolean enable) {
        if (rtcPlayer != null) {
            RTCPlayer.enableAndroidLog(enable ? 1 : 0);
        }
    }
    /**
     * Forwards the gain settings only while the shared player exists.
     */
    private void setAgcCompressdB(int targetLevelDbfs, int compressionGain, int limiterEnable) {
        if (rtcPlayer != null) {
            rtcPlayer.setAgcCompressdB(targetLevelDbfs, compressionGain, limiterEnable);
        }
    }
}
