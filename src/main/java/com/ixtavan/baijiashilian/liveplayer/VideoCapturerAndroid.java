/*
 * Drives one Android camera on its own HandlerThread and feeds the preview into a GL preview view
 * and, on the software encoder path, into a YV12 byte-array callback. Most public methods post
 * work to that thread's Handler. The *OnCameraThread methods check that they run there, and they
 * own the camera, info and captureFormat fields. startCapture opens the camera chosen by id and
 * derives a frame rotation from the screen configuration; startPreviewOnCameraThread then picks
 * the closest supported size and fps range, sets up the view and waits for its SurfaceTexture
 * before starting the preview. stopCapture and switchCamera tear down through
 * stopCaptureOnCameraThread, and a switch reopens the next camera index with the values saved by
 * startCapture.
 */
package com.ixtavan.baijiashilian.liveplayer;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.ixtavan.baijiashilian.liveplayer.camera.CameraEnumerationAndroid;
import com.ixtavan.baijiashilian.liveplayer.camera.CameraGLSurfaceView;
import com.ixtavan.baijiashilian.liveplayer.camera.CameraGLTextureView;
import com.ixtavan.baijiashilian.liveplayer.render.RendererCommon;
import com.ixtavan.baijiashilian.liveplayer.tools.AVLogger;
import com.ixtavan.baijiashilian.liveplayer.tools.FileLog;
import com.ixtavan.baijiashilian.liveplayer.tools.ThreadUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class VideoCapturerAndroid implements Camera.PreviewCallback {
    /**
     * Guards id, which the camera thread changes on a switch and caller threads read through
     * getCurrentCameraId and getSupportedFormats.
     */
    private final Object cameraIdLock = new Object();
    private static final String TAG = "VideoCapturerAndroid";
    /**
     * Period of the cameraObserver check, and also the divisor for its fps average.
     */
    private final static int CAMERA_OBSERVER_PERIOD_MS = 2000;
    /**
     * Frames are added in onTextureFrameAvailable; cameraObserver reads and resets the count on
     * each tick.
     */
    private final CameraStatistics cameraStatistics = new CameraStatistics();
    private final Object pendingCameraSwitchLock = new Object();
    /**
     * Set under pendingCameraSwitchLock in switchCamera and cleared by the posted task, so a
     * second switch requested before the first finishes gets an error instead of being queued.
     */
    private volatile boolean pendingCameraSwitch;
    /**
     * The requested values are kept so switchCameraOnCameraThread can reopen the next camera with
     * the same size, rate, bitrate and beauty level; bitrate and beauty level also go to the
     * preview view in startPreviewOnCameraThread.
     */
    private int requestedWidth; // 配置分辨率宽
    private int requestedHeight; // 配置分辨率高
    private int requestedFramerate; // 配置帧率
    private int requestedBitrate; // 配置码率
    private int requestedBeautyLevel; // 配置美颜等级
    private Context applicationContext;
    private final CameraEventsHandler eventsHandler;
    private OnFrameEncodeCompleteCallback onFrameEncodeCompleteCallback;
    private OnFrameCapturedCallback onFrameCapturedCallback;
    private OnPortraitVideoSizeCallback onPortraitVideoSizeCallback;
    private OnLandscapeVideoSizeCallback onLandscapeVideoSizeCallback;

    private Camera camera; // Only non-null while capturing.
    /**
     * Filled by getCameraInfo on each open; its facing and orientation drive getFrameRotation, the
     * front-camera flags and mirroring.
     */
    private Camera.CameraInfo info;
    /**
     * Index of the camera to open; it starts at getDefaultCameraId and advances by one on each
     * switch.
     */
    private int id;
    /**
     * Every branch that uses this checks for CameraGLSurfaceView and casts anything else to
     * CameraGLTextureView, so it has to be one of those two types.
     */
    private View cameraPreview;
    /**
     * Null while stopped. startPreviewOnCameraThread compares a new format against it to skip a
     * restart, and stopCaptureOnCameraThread clears it so the next start always configures the
     * camera.
     */
    private CameraEnumerationAndroid.CaptureFormat captureFormat; // 配置分辨率和帧率

    private HandlerThread cameraThread;
    private final Handler cameraThreadHandler;


    /**
     * Reset on each open, so onFirstFrameAvailable fires once per opened camera, on the first
     * non-blank preview frame.
     */
    private boolean firstFrameReported;

    /**
     * Set when the preview restarts or the camera switches; onTextureFrameAvailable skips exactly
     * one frame and then clears it.
     */
    private boolean dropNextFrame = false;
    /**
     * Volatile because stopCapture sets it on the caller's thread while the camera thread polls it
     * during the wait for the preview SurfaceTexture.
     */
    private volatile boolean stopped = false;
    private int currentFrameRotation = 0;//最后给帧图像的旋转角度
    private boolean bSendBlackFrame = false;//发送黑色帧图像的标记
    /**
     * Applied as torch or off only when startPreviewOnCameraThread configures the camera, so a
     * change made through setFlashLight takes effect at the next preview configuration.
     */
    private boolean flashLightOpen = false;

    /**
     * A value of 1 turns on the portrait crop path in onPreviewFrame and the portrait size
     * callback at open; landscapeMode does the same for the landscape path and callback.
     */
    private int portraitMode = 0;
    private int landscapeMode = 0;
    /**
     * Passed to the preview view each time the preview is configured, and right away by
     * setDisplayMode.
     */
    private int mVideoDisplayMode = 0;

    /**
     * Registered on every opened camera. It forwards the Camera error code with a readable message
     * to eventsHandler, which is null when the no-argument constructor was used.
     */
    private final Camera.ErrorCallback cameraErrorCallback = new Camera.ErrorCallback() {
        @Override
        public void onError(int error, Camera camera) {
            String errorMessage;
            if (error == Camera.CAMERA_ERROR_SERVER_DIED) {
                errorMessage = "Camera server died!";
            } else {
                errorMessage = "Camera error: " + error;
            }
            AVLogger.e(TAG, errorMessage);
            if (eventsHandler != null) {
                eventsHandler.onCameraError(error, errorMessage);
            }
        }
    };

    /**
     * Tracks the frames delivered since the last observer tick and the timestamps of frames not
     * yet returned, with every call checked against one thread.
     */
    private static class CameraStatistics {
        private final ThreadUtils.ThreadChecker threadChecker = new ThreadUtils.ThreadChecker();
        private int frameCount = 0;
        private final Set<Long> timeStampsNs = new HashSet<Long>();

        CameraStatistics() {
            threadChecker.detachThread();
        }

        public void addPendingFrame(long timestamp) {
            threadChecker.checkIsOnValidThread();
            // frameCount is cleared by each observer tick. timeStampsNs is a set, so a repeated
            // timestamp is counted twice here but stored only once.
            ++frameCount;
            timeStampsNs.add(timestamp);
        }

        public void frameReturned(long timestamp) {
            threadChecker.checkIsOnValidThread();
            // A timestamp that was never added, or was already returned, throws instead of being
            // ignored.
            if (!timeStampsNs.contains(timestamp)) {
                throw new IllegalStateException(
                        "CameraStatistics.frameReturned called with unknown timestamp " + timestamp);
            }
            timeStampsNs.remove(timestamp);
        }

        /**
         * Reads and clears the count, so each call returns the frames seen since the previous
         * call; both the observer and the stop path use it.
         */
        public int getAndResetFrameCount() {
            threadChecker.checkIsOnValidThread();
            int count = frameCount;
            frameCount = 0;
            return count;
        }

        // Return number of pending frames that have not been returned.
        public int pendingFramesCount() {
            threadChecker.checkIsOnValidThread();
            return timeStampsNs.size();
        }

        /**
         * Converts each pending nanosecond timestamp to milliseconds for the log, e.g. 1500000000
         * ns becomes 1500. The list follows HashSet iteration order, so it is not sorted.
         */
        public String pendingFramesTimeStamps() {
            threadChecker.checkIsOnValidThread();
            List<Long> timeStampsMs = new ArrayList<Long>();
            for (long ts : timeStampsNs) {
                timeStampsMs.add(TimeUnit.NANOSECONDS.toMillis(ts));
            }
            return timeStampsMs.toString();
        }
    }

    /**
     * Logs the average fps over the last period and reposts itself. If no frame arrived during a
     * period, it logs a freeze and stops rescheduling.
     */
    private final Runnable cameraObserver = new Runnable() {
        @Override
        public void run() {
            // For example, 59 frames over the 2000 ms period gives (59000 + 1000) / 2000 = 30;
            // adding half the period rounds to the nearest whole number.
            final int cameraFps = cameraStatistics.getAndResetFrameCount();
            // Rounded frames per second over the observer period.
            int averageFps = (cameraFps * 1000 + CAMERA_OBSERVER_PERIOD_MS / 2)
                    / CAMERA_OBSERVER_PERIOD_MS;
            AVLogger.d(TAG, "Camera fps: " + averageFps
                    + ". Pending buffers: " + cameraStatistics.pendingFramesTimeStamps());
            if (cameraFps == 0) {
                AVLogger.e(TAG, "Camera freezed.");
            } else {
                cameraThreadHandler.postDelayed(this, CAMERA_OBSERVER_PERIOD_MS);
            }
        }
    };

    //黑屏检测
    private int blankCount = 0;
    /**
     * Set once more than 50 consecutive preview frames are entirely zero bytes; a frame with any
     * non-zero byte clears both this flag and blankCount.
     */
    private boolean videoBlank = false;

    /**
     * Every call to these methods comes from a camera-thread task or camera callback, so a slow
     * implementation delays the camera work queued behind it.
     */
    public interface CameraEventsHandler {
        // Camera error handler - invoked when camera can not be opened
        // or any camera exception happens on camera thread.
        void onCameraError(int error, String description);

        // Called when camera is opened.
        void onCameraOpenSuccess();

        /**
         * Also used for blank video: once the blank threshold is passed, onPreviewFrame calls it
         * for every blank frame.
         */
        void onCameraOpenFailed();

        // Called when camera is disconnected.
        void onCameraClosed();

        // Invoked when camera opened but the first frame not available
        void onCameraOpening(int cameraId);

        // Invoked when the first frame available
        void onFirstFrameAvailable();
    }

    public interface CameraSwitchHandler {
        // Invoked on success. |isFrontCamera| is true if the new camera is front facing.
        void onCameraSwitchDone(boolean isFrontCamera);

        // Invoked on failure, e.g. camera is stopped or only one camera available.
        void onCameraSwitchError(String errorDescription);
    }

    public interface OnFrameEncodeCompleteCallback { // 回调编码后的数据
        void onFrameEncodeComplete(ByteBuffer encodeData, long ppts, int is_video, int encode_length);
    }

    public interface OnFrameCapturedCallback { // 回调 YUV 数据
        /**
         * In this class format is always ImageFormat.YV12; rotate is currentFrameRotation, or 0 on
         * the landscape path.
         */
        void onFrameCaptured(byte[] YUV, long ppts, int format, int rotate);
    }

    public interface OnPortraitVideoSizeCallback { // 不同竖屏(顶和底)旋转之间变换分辨率
        void onPortraitVideoSize();
        /**
         * Receives the new format each time startPreviewOnCameraThread is about to apply a format
         * that differs from the current one.
         */
        void onResetCaptureFormat(CameraEnumerationAndroid.CaptureFormat format);
    }

    public interface OnLandscapeVideoSizeCallback { // 不同横屏(左和右)旋转之间变换分辨率
        void onLandscapeVideoSize();
    }

    public void setLocalPreview(View preview){
        cameraPreview = preview;
    }

    /**
     * Also handed to VideoEncoderCore's static setter, so the encoder reports to the same
     * callback.
     */
    public void setOnFrameEncodeCompleteCallback(OnFrameEncodeCompleteCallback callback) {
        onFrameEncodeCompleteCallback = callback;
        VideoEncoderCore.setOnFrameEncodeCompleteCallback(onFrameEncodeCompleteCallback);
    }

    public void setOnFrameCapturedCallback(OnFrameCapturedCallback callback) {
        onFrameCapturedCallback = callback;
    }

    public void setOnPortraitVideoSizeCallback(OnPortraitVideoSizeCallback callback) {
        onPortraitVideoSizeCallback = callback;
    }

    public void setOnLandscapeVideoSizeCallback(OnLandscapeVideoSizeCallback callback) {
        onLandscapeVideoSizeCallback = callback;
    }

    /**
     * Fails immediately when there are fewer than two cameras or a switch is already pending.
     * Otherwise the work is queued on the camera thread, which closes the current camera and opens
     * the next index.
     */
    public void switchCamera(final CameraSwitchHandler switchEventsHandler) {
        if (Camera.getNumberOfCameras() < 2) {
            if (switchEventsHandler != null) {
                switchEventsHandler.onCameraSwitchError("No camera to switch to.");
            }
            return;
        }
        synchronized (pendingCameraSwitchLock) {
            if (pendingCameraSwitch) {
                AVLogger.w(TAG, "Ignoring camera switch request.");
                if (switchEventsHandler != null) {
                    switchEventsHandler.onCameraSwitchError("Pending camera switch already in progress.");
                }
                return;
            }
            pendingCameraSwitch = true;
        }
        cameraThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // A switch queued after stopCapture finds no camera. The flag still has to be
                // cleared here, or every later switch would be refused.
                if (camera == null) {
                    synchronized (pendingCameraSwitchLock) {
                        pendingCameraSwitch = false;
                    }
                    if (switchEventsHandler != null) {
                        switchEventsHandler.onCameraSwitchError("Camera is stopped.");
                    }
                    return;
                }
                switchCameraOnCameraThread();
                synchronized (pendingCameraSwitchLock) {
                    pendingCameraSwitch = false;
                }
                if (switchEventsHandler != null) {
                    switchEventsHandler.onCameraSwitchDone(
                            info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
                }
            }
        });
    }

    // Requests a new output format; it is only logged on the camera thread.
    public void onOutputFormatRequest(final int width, final int height, final int framerate) {
        cameraThreadHandler.post(new Runnable() {
            @Override public void run() {
                onOutputFormatRequestOnCameraThread(width, height, framerate);
            }
        });
    }

    // Restarts the preview with a new capture format on the camera thread.
    public void changeCaptureFormat(final int width, final int height, final int framerate) {
        cameraThreadHandler.post(new Runnable() {
            @Override public void run() {
                // A request that resolves to the current format returns without restarting the
                // preview.
                startPreviewOnCameraThread(width, height, framerate);
            }
        });
    }

    /**
     * Read under cameraIdLock because switchCameraOnCameraThread writes id on the camera thread.
     */
    private int getCurrentCameraId() {
        synchronized (cameraIdLock) {
            return id;
        }
    }

    public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats() {
        return CameraEnumerationAndroid.getSupportedFormats(getCurrentCameraId());
    }

    /**
     * Picks the default camera (front-facing if there is one) and starts the camera thread. Every
     * later camera operation is posted to cameraThreadHandler, which is final and bound to this
     * thread's looper.
     */
    public VideoCapturerAndroid(CameraEventsHandler eventsHandler) {
        AVLogger.d(TAG, "VideoCapturerAndroid");
        this.id = getDefaultCameraId();
        this.eventsHandler = eventsHandler;
        cameraThread = new HandlerThread(TAG);
        cameraThread.start();
        cameraThreadHandler = new Handler(cameraThread.getLooper());
    }

    public VideoCapturerAndroid() {
        this(null);
    }

    /**
     * Guards every *OnCameraThread method and the frame callbacks, throwing at once when called
     * from any other thread.
     */
    private void checkIsOnCameraThread() {
        if (Thread.currentThread() != cameraThread) {
            throw new IllegalStateException("Wrong thread");
        }
    }

    // Releases cameraThread.
    private void release() {
        AVLogger.d(TAG, "release");
        if (isReleased()) {
            return;
        }
        // Both checks run inside the camera-thread task, so capture has to be stopped and every
        // pending frame returned first, or this throws. Only then is the looper quit and the
        // thread joined. cameraThread becomes null at the very end, which is what isReleased
        // tests, so a second call returns early.
        ThreadUtils.invokeAtFrontUninterruptibly(cameraThreadHandler, new Runnable() {
            @Override
            public void run() {
                if (camera != null) {
                    throw new IllegalStateException("Release called while camera is running");
                }
                if (cameraStatistics.pendingFramesCount() != 0) {
                    throw new IllegalStateException("Release called with pending frames left");
                }

            }
        });

        cameraThread.quit();
        ThreadUtils.joinUninterruptibly(cameraThread);
        cameraThread = null;
    }

    public boolean isReleased() {
        return (cameraThread == null);
    }

    /**
     * Checks the context and records the requested values on the caller's thread, then queues the
     * open. The outcome arrives through eventsHandler, not as a return value.
     */
    public void startCapture(
            final int width, final int height, final int framerate, final int bitrate, final int beautyLevel,
            final Context applicationContext) {
        AVLogger.d(TAG, "startCapture requested: " + width + "x" + height
        + "@" + framerate + " beauty:" + beautyLevel + " codec:" + LivePlayer.sSupportHardwareCodec);
        FileLog.d(VideoCapturerAndroid.class, TAG, "startCapture requested: " + width + "x" + height
                + "@" + framerate + " beauty:" + beautyLevel + " codec:" + LivePlayer.sSupportHardwareCodec);

        // Checked here because the queued open reads resources and the window rotation from this
        // context.
        if (applicationContext == null) {
            throw new RuntimeException("applicationContext not set.");
        }
        requestedWidth = width;
        requestedHeight = height;
        requestedFramerate = framerate;
        requestedBitrate = bitrate;
        requestedBeautyLevel = beautyLevel;
        // Cleared here, before the start is queued, so that a stopCapture called after this call
        // still ends the queued start's wait for a surface texture.
        stopped = false;

        cameraThreadHandler.post(new Runnable() {
            @Override public void run() {
                startCaptureOnCameraThread(width, height, framerate, bitrate, applicationContext);
            }
        });
    }

    /**
     * Ignores a second start while a camera is open. The steps run in this order: reset blank
     * detection, open the camera and read its info under cameraIdLock, register the error
     * callback, pick a rotation from the screen configuration, then start the preview. Any
     * RuntimeException along the way releases the camera and reports onCameraOpenFailed.
     */
    private void startCaptureOnCameraThread(
            int width, int height, int framerate, int bitrate, Context applicationContext) {
        checkIsOnCameraThread();
        if (camera != null) {
            AVLogger.w(TAG, "Camera has already been started.");
            return;
        }
        blankCount = 0;
        videoBlank = false;
        this.applicationContext = applicationContext;

        try {
            // id is read under the lock, so a concurrent getSupportedFormats sees the same index
            // that is being opened.
            synchronized (cameraIdLock) {
                AVLogger.d(TAG, "Opening camera " + id);
                firstFrameReported = false;
                if (eventsHandler != null) {
                    eventsHandler.onCameraOpening(id);
                }
                camera = android.hardware.Camera.open(id);
                info = new android.hardware.Camera.CameraInfo();
                android.hardware.Camera.getCameraInfo(id, info);
            }
            AVLogger.d(TAG, "Camera orientation: " + info.orientation +
                    " .Device orientation: " + getDeviceOrientation());
            camera.setErrorCallback(cameraErrorCallback);
            try {
                // Blocks the camera thread for 500 ms after opening, before orientation is read
                // and the preview is configured; queued tasks wait behind it.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // 根据屏幕方向记录帧图像的旋转角度，相机预览方向保持不变
            if (applicationContext.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
                if(info != null) {
                    // In portrait this is 270 plus the device rotation, e.g. device rotation 0
                    // gives 270.
                    currentFrameRotation = 360 - 90 + getDeviceOrientation();
                    AVLogger.d(TAG, "portrait rotation: " + currentFrameRotation + ", device rotation: "
                            + getDeviceOrientation());
                }
                if (onPortraitVideoSizeCallback != null && portraitMode == 1) {
                    AVLogger.d(TAG, "portraitMode = 1");
                    onPortraitVideoSizeCallback.onPortraitVideoSize();
                }
            } else {
                // In landscape this is the device rotation minus 90, e.g. ROTATION_90 gives 0 and
                // ROTATION_270 gives 180, the two values that onPreviewFrame's landscape path
                // checks.
                currentFrameRotation = getDeviceOrientation() - 90;
                AVLogger.d(TAG, "landscape rotation: " + currentFrameRotation + ", device rotation: "
                        + getDeviceOrientation());
                if (onLandscapeVideoSizeCallback != null && landscapeMode == 1) {
                    AVLogger.d(TAG, "landscapeMode = 1");
                    onLandscapeVideoSizeCallback.onLandscapeVideoSize();
                }
            }

            // Preview setup can block while waiting for the view's SurfaceTexture;
            // onCameraOpenSuccess is sent only after it returns.
            startPreviewOnCameraThread(width, height, framerate);
            if (eventsHandler != null) {
                eventsHandler.onCameraOpenSuccess();
            }
        } catch (RuntimeException e) {
            AVLogger.e(TAG, e);
            AVLogger.e(TAG, "startCapture failed", e);
            // Releases whatever was opened before the failure. camera is set to null again below
            // in case the stop threw before clearing it.
            try {
                stopCaptureOnCameraThread();
            } catch (Exception ex) {
                AVLogger.e(TAG, ex);
            }
            camera = null;
            if (eventsHandler != null) {
                eventsHandler.onCameraOpenFailed();
            }
        }
    }

    /**
     * Returns without touching the camera when the chosen format equals the current one. Otherwise
     * it notifies the portrait callback and applies stabilization, fps range, size, YV12 format,
     * flash and focus. It stops a running preview first, then binds the camera to the preview
     * view's SurfaceTexture and starts it.
     */
    private void startPreviewOnCameraThread(int width, int height, int framerate) {
        checkIsOnCameraThread();
        AVLogger.d(TAG, "startPreviewOnCameraThread requested: " + width + "x" + height + "@" + framerate);
        if (camera == null) {
            AVLogger.e(TAG, "Calling startPreviewOnCameraThread on stopped camera.");
            return;
        }
        // The requested framerate is passed to getFramerateRange multiplied by 1000, because
        // Camera fps ranges are in frames per second times 1000, e.g. 15 becomes 15000.
        Camera.Parameters parameters = camera.getParameters();
        // Find closest supported format for |width| x |height| @ |framerate|.
        final int[] range = CameraEnumerationAndroid.getFramerateRange(parameters, framerate * 1000);
        final Camera.Size previewSize = CameraEnumerationAndroid.getClosestSupportedSize(
                parameters.getSupportedPreviewSizes(), width, height);
        final CameraEnumerationAndroid.CaptureFormat captureFormat = new CameraEnumerationAndroid.CaptureFormat(
                previewSize.width, previewSize.height,
                range[android.hardware.Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                range[android.hardware.Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);

        if (captureFormat.equals(this.captureFormat)) { // 避免重设
            return;
        }

        if(onPortraitVideoSizeCallback != null) {
            AVLogger.d(TAG,"callback capture format");
            onPortraitVideoSizeCallback.onResetCaptureFormat(captureFormat);
        }

        // Check if video stabilization is supported. Stabilization makes camera captures approach 30Hz
        // even in mediocre lighting.
        //API 15 以上才有，这里检查一下是否支持防抖
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            AVLogger.d(TAG, "isVideoStabilizationSupported: " + parameters.isVideoStabilizationSupported());
            if (parameters.isVideoStabilizationSupported()) {
                parameters.setVideoStabilization(true);
            }
        }
        // Newer devices often have frame rate ranges. We should use them.
        if (captureFormat.maxFramerate > 0) {
            // A range whose maximum is 0 is not applied, which leaves the camera's default range
            // in place.
            parameters.setPreviewFpsRange(captureFormat.minFramerate, captureFormat.maxFramerate);
        }
        for (Camera.Size s : parameters.getSupportedPreviewSizes()) {
            AVLogger.v(TAG, "Camera supported preview size : " + s.width + "x" + s.height);
        }
        for (Integer format : parameters.getSupportedPreviewFormats()) {
            AVLogger.d(TAG, "Camera supported (dec)color: " + format + ", (hex)color: 0x" + Long.toHexString(format).toUpperCase());
        }
        parameters.setPreviewSize(captureFormat.width, captureFormat.height);
        // onPreviewFrame relies on this format: it reports ImageFormat.YV12 and sizes its buffers
        // as width * height * 3 / 2.
        parameters.setPreviewFormat(ImageFormat.YV12);

        // A flash mode is set only on cameras that report one; a null mode means no flash support.
        if (parameters.getFlashMode() != null) {
            if (flashLightOpen) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            } else {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
        }
        // Computed before the preview restarts; it decides whether the recording texture's width
        // and height are swapped.
        final int frameRotation = getFrameRotation();
        AVLogger.d(TAG, "frameRotation = " + frameRotation);

        final Camera.Size pictureSize = CameraEnumerationAndroid.getClosestSupportedSize(
                parameters.getSupportedPictureSizes(), width, height);

        for (Camera.Size s : parameters.getSupportedPictureSizes()) {
            AVLogger.v(TAG, "Camera supported picture size : " + s.width + "x" + s.height);
        }

        // A non-null current format means a preview is running. It is stopped and its callback
        // cleared before the new parameters are applied, and the first texture frame after the
        // restart is dropped.
        if (this.captureFormat != null) {
            this.camera.stopPreview();
            dropNextFrame = true;
            this.camera.setPreviewCallbackWithBuffer(null);
        }

        AVLogger.d(TAG, "Start capturing: " + captureFormat);
        this.captureFormat = captureFormat;

        List<String> focusModes = parameters.getSupportedFocusModes();
        // Continuous video focus is set only where the camera lists it; otherwise the camera's
        // focus mode is left unchanged.
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)){
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        camera.setParameters(parameters);

        if (cameraPreview instanceof CameraGLSurfaceView) {
            int recordCaptureWidth = captureFormat.width;
            int recordCaptureHeight = captureFormat.height;

            ((CameraGLSurfaceView)cameraPreview).setDisplayMode(mVideoDisplayMode);//显示模式

            // For example, a 640x480 capture with frame rotation 90 or 270 is passed as 480x640,
            // so the recorded texture matches the rotated image.
            if (frameRotation == 90 || frameRotation == 270) {
                //旋转90度后texture的宽高需要交换。
                recordCaptureWidth = captureFormat.height;
                recordCaptureHeight = captureFormat.width;
            }
            //设置捕捉的宽高、码率
            ((CameraGLSurfaceView) cameraPreview).setCaptureInfo(recordCaptureWidth, recordCaptureHeight, requestedBitrate,
                    frameRotation, (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT), requestedBeautyLevel);

            //wait for the preview surface texture
            while (((CameraGLSurfaceView) cameraPreview).getSurfaceTexture() == null && !stopped) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // The loop above polls every 200 ms until the view has created its texture, blocking
            // the camera thread. stopCapture sets stopped from another thread to end the wait, and
            // in that case the preview is never started.
            if (stopped) {
                return;
            }
            // Both paths preview into the view's texture. Only the software path also registers
            // this object for preview byte arrays, which onPreviewFrame turns into capture
            // callbacks.
            if (LivePlayer.sSupportHardwareCodec){
                //hardware encoder
                try {
                    AVLogger.d(TAG, "use hardware encoder");
                    camera.setPreviewTexture(((CameraGLSurfaceView) cameraPreview).getSurfaceTexture());
                } catch (IOException e) {
                    AVLogger.e(TAG, "camera setPreviewTexture throw " + e);
                    // Wrapped as a RuntimeException so the handler in startCaptureOnCameraThread
                    // releases the camera and reports the failure.
                    throw new RuntimeException(e);
                }
            }
            else{
                // software encoder
                try {
                    AVLogger.d(TAG, "use software encoder");
                    camera.setPreviewTexture(((CameraGLSurfaceView) cameraPreview).getSurfaceTexture());
                } catch (IOException e) {
                    AVLogger.e(TAG, "camera setPreviewTexture throw " + e);
                    throw new RuntimeException(e);
                }
                camera.setPreviewCallback(this);
            }

            // The view is told to start recording only after the preview is running.
            camera.startPreview();
            ((CameraGLSurfaceView) cameraPreview).changeRecordingState(true);
        }
        else{
            // The same sequence for a CameraGLTextureView; any preview that is not a
            // CameraGLSurfaceView is treated as one.
            int recordCaptureWidth = captureFormat.width;
            int recordCaptureHeight = captureFormat.height;

            ((CameraGLTextureView)cameraPreview).setDisplayMode(mVideoDisplayMode);//显示模式

            if (frameRotation == 90 || frameRotation == 270) {
                //旋转90度后texture的宽高需要交换。
                recordCaptureWidth = captureFormat.height;
                recordCaptureHeight = captureFormat.width;
            }
            //设置捕捉的宽高、码率
            ((CameraGLTextureView) cameraPreview).setCaptureInfo(recordCaptureWidth, recordCaptureHeight, requestedBitrate,
                    frameRotation, (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT), requestedBeautyLevel );

            //wait for the preview surface texture
            while (((CameraGLTextureView) cameraPreview).getSurfaceTexture() == null && !stopped) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (stopped) {
                return;
            }
            if (LivePlayer.sSupportHardwareCodec){
                //hardware encoder
                try {
                    AVLogger.d(TAG, "use hardware encoder");
                    camera.setPreviewTexture(((CameraGLTextureView) cameraPreview).getSurfaceTexture());
                } catch (IOException e) {
                    AVLogger.e(TAG, "camera setPreviewTexture throw " + e);
                    throw new RuntimeException(e);
                }
            }
            else{
                // software encoder
                try {
                    AVLogger.d(TAG, "use software encoder");
                    camera.setPreviewTexture(((CameraGLTextureView) cameraPreview).getSurfaceTexture());
                } catch (IOException e) {
                    AVLogger.e(TAG, "camera setPreviewTexture throw " + e);
                    throw new RuntimeException(e);
                }
                camera.setPreviewCallback(this);
            }

            camera.startPreview();
            ((CameraGLTextureView) cameraPreview).changeRecordingState(true);
        }
    }

    // Blocks until camera is known to be stopped.
    public void stopCapture() throws InterruptedException {
        AVLogger.d(TAG, "stopCapture");
        // Set before posting, so a queued start that is still waiting for a SurfaceTexture gives
        // up and the stop task behind it can run.
        stopped = true;
        // The latch is counted down in finally, so the caller resumes even if stopping throws.
        // Calling this on the camera thread itself would wait forever, because the posted task
        // could never run.
        final CountDownLatch barrier = new CountDownLatch(1);
        cameraThreadHandler.post(new Runnable() {
            @Override public void run() {
                try {
                    stopCaptureOnCameraThread();
                } catch (Exception e) {
                    AVLogger.e(TAG, e);
                } finally {
                    barrier.countDown();
                }
            }
        });
        barrier.await();
        AVLogger.d(TAG, "stopCapture done");
    }

    /**
     * The observer is cancelled, and the preview stopped and its callback cleared, before the
     * camera is released. captureFormat is cleared so that the next preview start reconfigures the
     * camera instead of matching the old format.
     */
    private void stopCaptureOnCameraThread() {
        checkIsOnCameraThread();
        stopped = true;
        AVLogger.d(TAG, "stopCaptureOnCameraThread");
        if (camera == null) {
            AVLogger.e(TAG, "Calling stopCapture() for already stopped camera.");
            return;
        }

        cameraThreadHandler.removeCallbacks(cameraObserver);
        cameraStatistics.getAndResetFrameCount();
        AVLogger.d(TAG, "Stop preview.");
        camera.stopPreview();
        camera.setPreviewCallback(null);
        captureFormat = null;
        AVLogger.d(TAG, "Release camera.");
        camera.release();
        camera = null;
        if (cameraPreview instanceof CameraGLSurfaceView) {
            ((CameraGLSurfaceView) cameraPreview).changeRecordingState(false);
        } else {
            ((CameraGLTextureView) cameraPreview).changeRecordingState(false);
        }
        // Sent after the view has been told to stop recording.
        if (eventsHandler != null) {
            eventsHandler.onCameraClosed();
        }
    }

    /**
     * Stop errors are logged and ignored so the switch still goes ahead. The index wraps, e.g.
     * with two cameras id 1 becomes 0. stopped was just set by the stop, so it is cleared before
     * reopening with the values saved by startCapture.
     */
    private void switchCameraOnCameraThread() {
        checkIsOnCameraThread();
        AVLogger.d(TAG, "switchCameraOnCameraThread");
        try {
            stopCaptureOnCameraThread();
        } catch (Exception e) {
            AVLogger.e(TAG, e);
        }
        synchronized (cameraIdLock) {
            id = (id + 1) % android.hardware.Camera.getNumberOfCameras();
        }
        dropNextFrame = true;
        stopped = false;
        startCaptureOnCameraThread(requestedWidth, requestedHeight, requestedFramerate, requestedBitrate, applicationContext);
        AVLogger.d(TAG, "switchCameraOnCameraThread done");
    }

    /**
     * Only checks that a camera is open and logs the request; no camera setting changes.
     */
    private void onOutputFormatRequestOnCameraThread(int width, int height, int framerate) {
        checkIsOnCameraThread();
        if (camera == null) {
            AVLogger.e(TAG, "Calling onOutputFormatRequest() on stopped camera.");
            return;
        }
        AVLogger.d(TAG, "onOutputFormatRequestOnCameraThread: " + width + "x" + height + "@" + framerate);
    }

    /**
     * Maps the default display's Surface rotation constant to degrees, with anything unrecognised
     * becoming 0. It uses applicationContext, which startCaptureOnCameraThread assigns, so a start
     * has to have run first.
     */
    private int getDeviceOrientation() {
        int orientation = 0;
        WindowManager wm = (WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE);
        switch(wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                orientation = 90;
                break;
            case Surface.ROTATION_180:
                orientation = 180;
                break;
            case Surface.ROTATION_270:
                orientation = 270;
                break;
            case Surface.ROTATION_0:
            default:
                orientation = 0;
                break;
        }
        return orientation;
    }

    /**
     * Combines the camera's mounting angle with the display rotation: front cameras add the two,
     * back cameras subtract. E.g. a front camera at 270 with the display at 90 gives 0; a back
     * camera at 90 gives 0 with the display at 90 and 90 with the display at 0.
     */
    private int getFrameRotation() {
        int deviceOrientation = getDeviceOrientation();
        int rotation;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            rotation = (info.orientation + deviceOrientation) % 360;
        } else {
            rotation = (info.orientation - deviceOrientation + 360) % 360;
        }
        return rotation;
    }

    /**
     * Returns the first front-facing camera index, otherwise index 0, or -1 when there are no
     * cameras. An index whose info cannot be read is logged and skipped, and index 0 stays the
     * fallback.
     */
    private int getDefaultCameraId() {
        int defaultId = -1;
        int numberOfCameras = Camera.getNumberOfCameras();
        AVLogger.d(TAG, "");
        for (int i = 0; i < numberOfCameras; ++i) {
            if (defaultId < 0) {
                defaultId = i;
            }
            try {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    return i;
                }
            } catch (Exception ex) {
                AVLogger.e(TAG, "getCameraInfo() failed on index " + i, ex);
            }
        }
        return defaultId;
    }

    /**
     * True only when every byte is zero, so an empty array also counts as blank.
     */
    private static boolean isBlankData(byte[] yuvimage) {
        for (byte b: yuvimage) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    // Crops the centre of a planar YUV 4:2:0 frame.
    int crop_yuv(byte[] input, byte[] output, int input_width, int input_height, int output_width,
                 int output_height) {
        // Offsets are rounded down to even numbers so they land on a chroma sample. E.g. cropping
        // 640x480 to 360x480 gives start_x 140 and start_y 0.
        int start_x = (input_width - output_width) / 2;
        if (start_x % 2 != 0)
            start_x--;
        int start_y = (input_height - output_height) / 2;
        if (start_y % 2 != 0)
            start_y--;
        int y_full_size = input_height * input_width;

        int index = 0;
        for (int y = 0; y < output_height; ++y) {
            for (int x = 0; x < output_width; ++x) {
                output[index++] = input[(start_y + y) * input_width + x + start_x];
            }
        }
        // The chroma planes are read as quarter-size planes after the luma, with a row stride of
        // input_width / 2; start_cb skips start_y / 2 chroma rows. For 640x480 input, start_cb is
        // 307200 and the second plane lies 76800 further on, while output's second plane starts
        // 360 * 480 / 4 = 43200 after its first.
        int start_cb = start_y * input_width / 4 + y_full_size;
        int cr_offset = y_full_size / 4;
        int output_cr_offset = (output_width * output_height) / 4;
        int cb_pos = index;
        for (int y = 0; y < output_height / 2; ++y) {
            for (int x = 0; x < output_width / 2; ++x) {
                int src = input_width / 2 * y + start_cb + start_x / 2 + x;
                output[cb_pos] = input[src];
                output[output_cr_offset + cb_pos] = input[src + cr_offset];
                cb_pos++;
            }
        }
        // Always returns 0. output has to hold at least output_width * output_height * 3 / 2
        // bytes.
        return 0;
    }

    /**
     * Builds a new array of width * height * 3 / 2 bytes. Luma is written column by column,
     * reading each column from the bottom row up, which turns the image 90 degrees clockwise.
     * Chroma is copied in byte pairs from the end backwards, treating it as interleaved pairs with
     * row stride imageWidth.
     */
    byte[] rotateYUV420Degree90(byte[] data, int imageWidth, int imageHeight){
        byte[] yuv = new byte[imageWidth * imageHeight * 3 / 2];
        // Rotate the Y luma
        int i = 0;
        for (int x = 0; x < imageWidth; x++){
            for (int y = imageHeight - 1; y >= 0; y--){
                yuv[i] = data[y * imageWidth + x];
                i++;
            }
        }
        // Rotate the U and V color components
        i = imageWidth * imageHeight * 3 / 2 - 1;
        for (int x = imageWidth - 1; x > 0; x = x - 2){
            for (int y = 0; y < imageHeight / 2; y++){
                yuv[i] = data[(imageWidth * imageHeight) + (y * imageWidth) + x];
                i--;
                yuv[i] = data[(imageWidth * imageHeight) + (y * imageWidth) + (x - 1)];
                i--;
            }
        }
        return yuv;
    }

    /**
     * Receives YV12 preview bytes when the software encoder path has registered this object. It
     * ignores frames after a stop or from another camera, suppresses blank frames and reports the
     * first frame once. It then takes one of three paths: portrait crop, landscape pass-through,
     * or the default full frame.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera callbackCamera) {
        checkIsOnCameraThread();
        if (camera == null) {
            return;
        }
        if (camera != callbackCamera) {
            AVLogger.e(TAG, "Unexpected camera in callback!");
            return;
        }

        if (isBlankData(data)) {
            blankCount++;
            // The 51st consecutive all-zero frame marks the video blank. From then on, each blank
            // frame reports onCameraOpenFailed and is dropped until a non-zero frame arrives.
            if (blankCount > 50) {
                videoBlank = true;
            }
        } else {
            blankCount = 0;
            videoBlank = false;
        }

        if (videoBlank) {
            AVLogger.w(TAG, "blank video detected");
            if (eventsHandler != null) {
                eventsHandler.onCameraOpenFailed();
            }
            return;
        }
        if (eventsHandler != null && !firstFrameReported) {
            eventsHandler.onFirstFrameAvailable();
            firstFrameReported = true;
        }
        // Milliseconds since boot, including deep sleep, so the value keeps increasing across
        // wall-clock changes.
        long ppts = SystemClock.elapsedRealtime();

        byte[] correctFrame = data;

        // Portrait with a 90 or 270 rotation crops the preview to width height * 3 / 4, e.g.
        // 640x480 becomes 360x480, with 172800 bytes of luma and 259200 in total.
        if(portraitMode == 1 && (currentFrameRotation == 90 || currentFrameRotation == 270)){
            int width = camera.getParameters().getPreviewSize().width;
            int height = camera.getParameters().getPreviewSize().height;
            // 裁剪为 3:4 的画面
            int outputWidth = height * 3 / 4;
            int ySize = outputWidth * height;
            int totalLen = ySize * 3 / 2;
            correctFrame = new byte[totalLen];
            crop_yuv(data, correctFrame, width, height, outputWidth, height);
            // The generated frame replaces the crop: luma is set to one fixed value, and both
            // chroma planes to 0x80, the neutral chroma level.
            if(bSendBlackFrame){
                correctFrame = new byte[totalLen];
                for (int i = ySize; i < totalLen; i++) {
                    correctFrame[i] = (byte)0x80;
                }
                for (int i = 0; i < ySize; i++) {
                    correctFrame[i] = (byte)0x55;
                }
            }
            if (onFrameCapturedCallback != null) {
                onFrameCapturedCallback.onFrameCaptured(correctFrame, ppts, ImageFormat.YV12, currentFrameRotation);
            }
            // Hands the array back to the camera's callback-buffer queue after the consumer's call
            // returns.
            camera.addCallbackBuffer(correctFrame);

            return;
        }
        else if(landscapeMode == 1 && (currentFrameRotation == 0 || currentFrameRotation == 180)){
            // Landscape with rotation 0 or 180 passes the frame uncropped and reports rotation 0.
            // With the black-frame flag set, it is replaced by a zero-filled array of the same
            // YV12 size.
            int width = camera.getParameters().getPreviewSize().width;
            int height = camera.getParameters().getPreviewSize().height;
            if(bSendBlackFrame){
                int totalLen = (int)(width * height * 3 * 0.5);
                correctFrame = new byte[totalLen];
            }

            if (onFrameCapturedCallback != null) {
                onFrameCapturedCallback.onFrameCaptured(correctFrame, ppts, ImageFormat.YV12, 0);
            }
            camera.addCallbackBuffer(correctFrame);

            return;
        }

        // Default path: the full frame at currentFrameRotation. The black-frame flag swaps in a
        // fixed-luma, neutral-chroma frame of width * height * 3 / 2 bytes, e.g. 460800 for
        // 640x480.
        if(bSendBlackFrame){
            int width = camera.getParameters().getPreviewSize().width;
            int height = camera.getParameters().getPreviewSize().height;
            int totalLen = (int)(width * height * 3 * 0.5);
            correctFrame = new byte[totalLen];
            for (int i = width * height; i < totalLen; i++) {
                correctFrame[i] = (byte)0x80;
            }
            for (int i = 0; i < width * height; i++) {
                correctFrame[i] = (byte)0x55;
            }
        }
        //If true, the camera is facing front.
        AVLogger.d(TAG, "camera facing front=" + (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) +
                ", current rotation=" + this.currentFrameRotation +
                ", portrait=" + (applicationContext.getResources().getConfiguration().orientation) +
                ", rotation=" + getDeviceOrientation());

        if (onFrameCapturedCallback != null) {
            onFrameCapturedCallback.onFrameCaptured(correctFrame, ppts, ImageFormat.YV12, currentFrameRotation);
        }
        // 把用完的数据重新丢到缓冲区再次使用
        camera.addCallbackBuffer(correctFrame);
    }

    /**
     * The texture-frame counterpart. It drops the single frame flagged after a restart or switch,
     * adjusts the texture matrix for front-camera mirroring and rotation, and records the
     * timestamp as a pending frame.
     */
    public void onTextureFrameAvailable(
            int oesTextureId, float[] transformMatrix, long timestampNs) {
        checkIsOnCameraThread();
        if (camera == null)
            return;
        if (dropNextFrame) {
            dropNextFrame = false;
            return;
        }

        final int frameRotation = getFrameRotation();

        // Undo the mirror that the OS "helps" us with.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            transformMatrix =
                    RendererCommon.multiplyMatrices(transformMatrix, RendererCommon.horizontalFlipMatrix());
        }
        // Undo camera orientation - we report it as rotation instead.
        transformMatrix = RendererCommon.rotateTextureMatrix(transformMatrix, frameRotation);

        cameraStatistics.addPendingFrame(timestampNs);
    }

    /**
     * While this is true, onPreviewFrame replaces the camera image with a generated frame on all
     * three paths.
     */
    public void setSendBlackFrame(boolean isStop) {
        bSendBlackFrame = isStop;
    }

    /**
     * Read on the camera thread at open and for each frame; only the value 1 has an effect.
     */
    public void setPortraitMode(int mode) {
        portraitMode = mode;
    }

    public void setLandscapeMode(int mode) {
        landscapeMode = mode;
    }

    /**
     * Applies right away to the preview view and is kept for the next preview configuration.
     * cameraPreview has to be one of the two view types already.
     */
    public void setDisplayMode(int mode) {
        mVideoDisplayMode = mode;
        if (cameraPreview instanceof CameraGLSurfaceView) {
            ((CameraGLSurfaceView)cameraPreview).setDisplayMode(mode);
        } else {
            ((CameraGLTextureView)cameraPreview).setDisplayMode(mode);
        }
    }

    public void setFlashLight(boolean isOpen) {
        flashLightOpen = isOpen;
    }

    /**
     * If no capture is running, opens camera id just to read its flash mode and releases it again.
     * This runs on the caller's thread, so that camera is kept out of the camera thread's field.
     */
    public String getFlashMode(){
        if(camera!=null){
            return camera.getParameters().getFlashMode();
        }
        Camera flashCamera = Camera.open(id);
        try {
            return flashCamera.getParameters().getFlashMode();
        } finally {
            flashCamera.release();
        }
    }

    /**
     * Null until a preview has been configured, and null again after a stop.
     */
    public CameraEnumerationAndroid.CaptureFormat getCaptureFormat() {
        return this.captureFormat;
    }
}
