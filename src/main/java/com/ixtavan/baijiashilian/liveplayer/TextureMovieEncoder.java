/*
 * Drives a hardware video encoder from a dedicated HandlerThread. The public methods run on the
 * caller's thread and are synchronized; startRecording, stopRecording, frameAvailable and
 * updateSharedContext only post messages. The handler then runs the matching handle method on the
 * encoder thread, which alone touches EGL, the filters and VideoEncoderCore. Plain settings
 * (texture id, beauty level, preview size) reach that thread through volatile fields. The
 * frameFence lock and the pendingFrames count let waitEncoder block the caller until every posted
 * frame has been drawn. startRecording must come first, because frameAvailable and
 * updateSharedContext do nothing while not running.
 */
package com.ixtavan.baijiashilian.liveplayer;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.Surface;

import com.ixtavan.baijiashilian.liveplayer.camera.CameraInputFilter;
import com.ixtavan.baijiashilian.liveplayer.render.MagicBeautyFilter;
import com.ixtavan.baijiashilian.liveplayer.render.Rotation;
import com.ixtavan.baijiashilian.liveplayer.render.TextureRotationUtil;
import com.ixtavan.baijiashilian.liveplayer.tools.AVLogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The hardware encoder behind a camera preview. On its own thread, in an EGL context shared with
 * the view's, it draws the texture it is given into the input surface of a VideoEncoderCore and
 * drains it, so encoded frames reach VideoEncoderCore's OnFrameEncodeCompleteCallback. The texture
 * is the camera's OES texture, or with beauty on the 2D texture the view drew the camera picture
 * into, which it smooths with its own beauty filter.
 */
@TargetApi(18)
public class TextureMovieEncoder {

    /**
     * Also the name given to the encoder thread.
     */
    private static final String TAG = "TextureMovieEncoder";

    /**
     * Message codes for the encoder thread's handler; they only need to differ from one another.
     */
    private static final int MSG_START_RECORDING = 0;
    private static final int MSG_STOP_RECORDING = 1;
    private static final int MSG_FRAME_AVAILABLE = 2;
    private static final int MSG_UPDATE_SHARED_CONTEXT = 3;

    /**
     * Attribute of the EGL_ANDROID_recordable extension, which EGL14 has no constant for.
     * prepareEgl sets it to 1 so that the chosen config can render into a MediaCodec input
     * surface.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    /**
     * Settings for one recording, carried to the encoder thread as the MSG_START_RECORDING
     * payload. A null sharedContext makes prepareEgl create an unshared context.
     */
    public static class EncoderConfig {
        final int width;
        final int height;
        final int bitrate;
        final int rotation;
        final EGLContext sharedContext;

        public EncoderConfig(int width, int height, int bitrate, int rotation, EGLContext sharedContext) {
            this.width = width;
            this.height = height;
            this.bitrate = bitrate;
            this.rotation = rotation;
            this.sharedContext = sharedContext;
        }
    }

    private final Context context;
    /**
     * Vertex and texture coordinates passed to both filters. adjustSizeEncoder rewrites
     * textureBuffer in place.
     */
    private final FloatBuffer cubeBuffer;
    private final FloatBuffer textureBuffer;
    /**
     * Guards pendingFrames. waitEncoder sleeps on it, and the encoder thread wakes it after each
     * frame and on stop.
     */
    private final Object frameFence = new Object();

    /**
     * Volatile because the caller's thread writes these and the encoder thread reads them on its
     * next frame.
     */
    private volatile int textureId;
    private volatile int beautyLevel;
    private volatile int previewWidth;
    private volatile int previewHeight;
    private volatile boolean running;
    /**
     * Frames posted by frameAvailable but not yet handled; read and written only while holding
     * frameFence.
     */
    private int pendingFrames;
    /**
     * A new thread and handler are made on each startRecording. stopRecording quits the thread
     * once its queued messages have run.
     */
    private HandlerThread encoderThread;
    private Handler handler;

    // Owned by the encoder thread.
    private VideoEncoderCore videoEncoder;
    /**
     * Size of the encoded picture, which both filters use as their output viewport.
     */
    private int outputWidth;
    private int outputHeight;
    /**
     * The EGL_NO_* values mean "no EGL state"; releaseEgl checks eglDisplay to decide whether
     * there is anything to tear down.
     */
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    /**
     * cameraInputFilter is rebuilt with each EGL context. beautyFilter is created lazily, on the
     * first frame that has a beauty level above 0.
     */
    private CameraInputFilter cameraInputFilter;
    private MagicBeautyFilter beautyFilter;

    public TextureMovieEncoder(Context context) {
        this.context = context;
        // GLES reads client-side attribute arrays outside the Java heap, so the buffers must be
        // direct and in native byte order, at 4 bytes per float.
        cubeBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.CUBE.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        cubeBuffer.put(TextureRotationUtil.CUBE).position(0);
        textureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        textureBuffer.put(TextureRotationUtil.TEXTURE_NO_ROTATION).position(0);
    }

    /** Starts the encoder thread and the encoder; does nothing while recording. */
    public synchronized void startRecording(EncoderConfig config) {
        if (running) {
            AVLogger.w(TAG, "encoder already running");
            return;
        }
        encoderThread = new HandlerThread(TAG);
        encoderThread.start();
        // The callback runs on the encoder thread, so every handle method and EGL call happens
        // there, one at a time, in posting order.
        handler = new Handler(encoderThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_START_RECORDING:
                        handleStartRecording((EncoderConfig) msg.obj);
                        break;
                    case MSG_STOP_RECORDING:
                        handleStopRecording();
                        break;
                    case MSG_FRAME_AVAILABLE:
                        // Rebuilds the 64-bit timestamp from its two halves. The mask stops the
                        // low half from being sign-extended. For example, 0x180000000 travels as
                        // arg1 = 1 and arg2 = (int) 0x80000000, which is negative; masking turns
                        // arg2 back into 0x80000000, and OR-ing it with 1 << 32 restores
                        // 0x180000000.
                        handleFrameAvailable((float[]) msg.obj, ((long) msg.arg1 << 32) | (msg.arg2 & 0xffffffffL));
                        break;
                    case MSG_UPDATE_SHARED_CONTEXT:
                        handleUpdateSharedContext((EGLContext) msg.obj);
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
        // running is set before the start message is posted, so frameAvailable may post right
        // away. The frames still queue behind MSG_START_RECORDING.
        running = true;
        handler.obtainMessage(MSG_START_RECORDING, config).sendToTarget();
    }

    /** Ends the stream (the last frames are drained) and the encoder thread. */
    public synchronized void stopRecording() {
        if (!running) {
            return;
        }
        // Clearing running first stops new frames from being posted and lets waitEncoder's loop
        // end.
        running = false;
        handler.obtainMessage(MSG_STOP_RECORDING).sendToTarget();
        // quitSafely still runs the messages already queued (the frames and the stop), so the
        // drain and release happen. quit would drop them.
        encoderThread.quitSafely();
        synchronized (frameFence) {
            // Wakes waiters at once; they see running false and return without waiting for the
            // encoder thread.
            frameFence.notifyAll();
        }
    }

    public boolean isRecording() {
        return running;
    }

    /** Moves the encoder to a new view context, after the view's surface was made anew. */
    public synchronized void updateSharedContext(EGLContext sharedContext) {
        // While not running the new context is dropped; the next startRecording brings its own in
        // EncoderConfig.
        if (running) {
            handler.obtainMessage(MSG_UPDATE_SHARED_CONTEXT, sharedContext).sendToTarget();
        }
    }

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    /** Hands the frame the view has just drawn from the SurfaceTexture to the encoder. */
    public synchronized void frameAvailable(SurfaceTexture surfaceTexture) {
        if (!running) {
            return;
        }
        // A fresh matrix array per frame, because the message holds on to it until the encoder
        // thread handles it.
        float[] transform = new float[16];
        // The transform and timestamp are read now, on the caller's thread, since the
        // SurfaceTexture's values change with its next update.
        surfaceTexture.getTransformMatrix(transform);
        long timestamp = surfaceTexture.getTimestamp();
        synchronized (frameFence) {
            // Counted before posting, so a waitEncoder that runs straight after cannot miss this
            // frame.
            pendingFrames++;
        }
        handler.obtainMessage(MSG_FRAME_AVAILABLE, (int) (timestamp >> 32), (int) timestamp, transform).sendToTarget();
    }

    /**
     * Waits until the encoder has drawn every frame handed to it, so the view may change the
     * texture again.
     */
    public void waitEncoder() {
        synchronized (frameFence) {
            // Ends when every frame is drawn or recording stops. An interrupt restores the
            // interrupt flag and returns early.
            while (pendingFrames > 0 && running) {
                try {
                    frameFence.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** The size of the texture it is given: the beauty filter steps over its pixels. */
    public void setPreviewSize(int width, int height) {
        // Read only when the beauty filter is created; a later change does not reach a filter that
        // already exists.
        previewWidth = width;
        previewHeight = height;
    }

    /**
     * The encoder sends the whole picture at its own size, whatever part of it the view shows, so
     * the view's size changes nothing here.
     */
    public void setViewSize(int width, int height) {
    }

    /**
     * Texture coordinates for the encoder: the picture turned by rotation and, with flip, flipped as
     * the view flips it (horizontally for a turned front camera, else vertically), so the encoded
     * picture stands as the view shows it.
     */
    public void adjustSizeEncoder(int rotation, boolean isFront, boolean flip) {
        // Example: rotation 90 with the front camera and flip set passes (true, false) as the two
        // flip arguments. Rotation 0 with flip passes (false, true). Without flip, both are false.
        boolean rotated = rotation == 90 || rotation == 270;
        float[] coordinates = TextureRotationUtil.getRotation(Rotation.fromInt(rotation),
                flip && rotated && isFront, flip && (!rotated || !isFront));
        // clear resets position and limit so put writes from index 0; position(0) then readies the
        // buffer for GL.
        textureBuffer.clear();
        textureBuffer.put(coordinates).position(0);
    }

    public void setBeautyLevel(int level) {
        // 0 turns beauty off. The encoder thread creates or destroys its filter on the next frame.
        beautyLevel = level;
    }

    private void handleStartRecording(EncoderConfig config) {
        AVLogger.d(TAG, "start recording " + config.width + "x" + config.height + ", bitrate " + config.bitrate);
        videoEncoder = new VideoEncoderCore(config.width, config.height, config.bitrate, config.rotation, true);
        // On failure videoEncoder stays null. Later frames then only lower the count, and the stop
        // only resets EGL fields that were never set.
        if (!videoEncoder.isInitialized()) {
            AVLogger.e(TAG, "encoder could not start");
            videoEncoder.release();
            videoEncoder = null;
            return;
        }
        // The output size must be stored before prepareEgl, which passes it to the new
        // cameraInputFilter.
        outputWidth = config.width;
        outputHeight = config.height;
        prepareEgl(config.sharedContext, videoEncoder.getInputSurface());
    }

    private void handleStopRecording() {
        AVLogger.d(TAG, "stop recording");
        if (videoEncoder != null) {
            // Drains with true before releasing: the last drain that the stopRecording comment
            // refers to.
            videoEncoder.drainEncoder(true);
            videoEncoder.release();
            videoEncoder = null;
        }
        releaseEgl();
        synchronized (frameFence) {
            // Clears the count and wakes any waiter, since no frame is drawn after the stop.
            pendingFrames = 0;
            frameFence.notifyAll();
        }
    }

    /**
     * Rebuilds the EGL context, the surface and the filters on the same encoder input surface, now
     * sharing with the new view context. Skipped if the encoder never started.
     */
    private void handleUpdateSharedContext(EGLContext sharedContext) {
        if (videoEncoder == null) {
            return;
        }
        releaseEgl();
        prepareEgl(sharedContext, videoEncoder.getInputSurface());
    }

    private void handleFrameAvailable(float[] transform, long timestampNs) {
        if (videoEncoder != null) {
            // Pulls already-encoded output before the next frame is drawn into the input surface.
            videoEncoder.drainEncoder(false);
            // The beauty filter takes the preview size as input and the encoder size as output.
            // Dropping back to level 0 destroys it, and frames return to the camera filter.
            if (beautyLevel > 0 && beautyFilter == null) {
                beautyFilter = new MagicBeautyFilter(context);
                beautyFilter.init();
                beautyFilter.onInputSizeChanged(previewWidth, previewHeight);
                beautyFilter.onOutputSizeChanged(outputWidth, outputHeight);
            } else if (beautyLevel == 0 && beautyFilter != null) {
                beautyFilter.destroy();
                beautyFilter = null;
            }
            // The beauty path samples textureId as the view's 2D picture, so the SurfaceTexture
            // transform is not used. The camera path applies that transform to the OES texture.
            if (beautyFilter != null) {
                beautyFilter.setBeautyLevel(beautyLevel);
                beautyFilter.onDrawFrame(textureId, cubeBuffer, textureBuffer);
            } else {
                cameraInputFilter.setTextureTransformMatrix(transform);
                cameraInputFilter.onDrawFrame(textureId, cubeBuffer, textureBuffer);
            }
            // Sets the presentation time before the swap, so the encoder stamps this frame with
            // the camera timestamp in nanoseconds.
            EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, timestampNs);
            EGL14.eglSwapBuffers(eglDisplay, eglSurface);
        }
        synchronized (frameFence) {
            // Runs even when videoEncoder is null, so waitEncoder is never left waiting on a frame
            // that will not be drawn.
            pendingFrames--;
            frameFence.notifyAll();
        }
    }

    /**
     * Makes an ES 2.0, RGB888, recordable context that shares objects with the view's context, so
     * the view's texture id is valid here. Then makes it current on a window surface over the
     * encoder's input surface. The camera filter is built last because its init compiles shaders
     * in the current context.
     */
    private void prepareEgl(EGLContext sharedContext, Surface surface) {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // The version array receives the major and minor EGL version at indices 0 and 1.
        EGL14.eglInitialize(eglDisplay, version, 0, version, 1);
        int[] configAttributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] configCount = new int[1];
        // Asks for at most one matching config and uses configs[0].
        EGL14.eglChooseConfig(eglDisplay, configAttributes, 0, configs, 0, 1, configCount, 0);
        int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0],
                sharedContext == null ? EGL14.EGL_NO_CONTEXT : sharedContext, contextAttributes, 0);
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], surface, new int[] {EGL14.EGL_NONE}, 0);
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);

        cameraInputFilter = new CameraInputFilter();
        cameraInputFilter.init();
        cameraInputFilter.onOutputSizeChanged(outputWidth, outputHeight);
    }

    private void releaseEgl() {
        // The beauty filter is destroyed while its context is still current, since deleting GL
        // objects needs that context.
        if (beautyFilter != null) {
            beautyFilter.destroy();
            beautyFilter = null;
        }
        cameraInputFilter = null;
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            // Unbinding first lets the surface and the context be freed now; EGL defers destroying
            // them while they are current.
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglReleaseThread();
        }
        // Resetting the fields makes a second call a no-op.
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
    }
}
