/*
 * Shows the camera preview in a GL texture view and hands the same rendered texture to a video
 * encoder. Camera frames land in a SurfaceTexture backed by an external OES texture; each frame
 * callback requests a render, and onDrawFrame latches the frame, advances the recording state,
 * draws through the camera input filter and an optional beauty filter, then passes the result to
 * the encoder. setCaptureInfo, onSurfaceChanged and setDisplayMode all rebuild the vertex and
 * texture coordinates in adjustSize. Beauty changes are stored as a flag and applied on the next
 * drawn frame.
 */
package com.ixtavan.baijiashilian.liveplayer.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.os.Build;
import android.util.AttributeSet;

import com.ixtavan.baijiashilian.liveplayer.LivePlayer;
import com.ixtavan.baijiashilian.liveplayer.TextureMovieEncoder;
import com.ixtavan.baijiashilian.liveplayer.render.GLTextureView;
import com.ixtavan.baijiashilian.liveplayer.render.MagicBeautyFilter;
import com.ixtavan.baijiashilian.liveplayer.render.OpenGlUtils;
import com.ixtavan.baijiashilian.liveplayer.render.Rotation;
import com.ixtavan.baijiashilian.liveplayer.render.TextureRotationUtil;
import com.ixtavan.baijiashilian.liveplayer.tools.AVLogger;
import com.ixtavan.baijiashilian.liveplayer.tools.FileLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Serves as its own renderer, and draws only when a new camera frame asks for it.
 */
public class CameraGLTextureView extends GLTextureView implements GLTextureView.Renderer {

    private static final String TAG = "CameraGLTextureView";

    /**
     * -1 means no OES texture exists yet; it also marks a failed texture creation, which leaves
     * surfaceTexture null.
     */
    private int textureId = -1;
    /**
     * Set by both surface callbacks and cleared in onSurfaceDestroyed; onDrawFrame draws nothing
     * while it is false.
     */
    private boolean surfaceCreated = false;
    private CameraInputFilter cameraInputFilter;
    private SurfaceTexture surfaceTexture;
    private TextureMovieEncoder videoEncoder;
    private Context context;

    // render size
    private int surfaceWidth;
    private int surfaceHeight;

    // capture size
    private int imageWidth;
    private int imageHeight;
    /**
     * In degrees; only 90 and 270 count as rotated when the flip and clip flags are derived.
     */
    private int rotation;
    private boolean isFront;

    // 编码
    private int bitrate;
    /**
     * recordingEnabled is the requested state, while recordingStatus is what the render thread has
     * actually done with the encoder.
     */
    private boolean recordingEnabled = false;
    private static final int RECORDING_OFF = 0;
    private static final int RECORDING_ON = 1;
    private static final int RECORDING_RESUMED = 2;
    /**
     * Starts at -1, which both draw switches reject by throwing; when an encoder exists,
     * onSurfaceCreated replaces it with OFF or RESUMED before any frame is drawn.
     */
    private int recordingStatus = -1;

    // 美颜
    private int beautyLevel = 0;// 美颜等级 0:无美颜 >0:美颜等级
    /**
     * Consumed and cleared by checkBeautyLevel on the render thread.
     */
    private boolean beautyLevelChanged = false;

    private MagicBeautyFilter beautyFilter;

    /**
     * Recomputed from rotation and isFront in onSurfaceChanged and setCaptureInfo; setDisplayMode
     * reuses the stored values.
     */
    private boolean flipHorizontal;
    private boolean flipVertical;
    private boolean clipHorizontal;
    private boolean clipVertical;

    /**
     * Becomes true once a camera frame has arrived and is cleared on surface destruction; until
     * then the camera filter keeps its old transform matrix.
     */
    private boolean renderRequested = false;

    private SurfaceTexture.OnFrameAvailableListener onFrameAvailableListener;

    public enum DisplayMode {
        MODE_FIT, MODE_FILL
    }

    protected DisplayMode displayMode = DisplayMode.MODE_FIT;

    /**
     * Direct buffers in native byte order, 4 bytes per float, so GL can read them; adjustSize
     * overwrites them in place.
     */
    protected final FloatBuffer glCubeBuffer;
    protected final FloatBuffer glTextureBuffer;

    public CameraGLTextureView(Context context) {
        this(context, null);
    }

    public CameraGLTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        glCubeBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.CUBE.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        glCubeBuffer.put(TextureRotationUtil.CUBE).position(0);
        glTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        glTextureBuffer.put(TextureRotationUtil.TEXTURE_NO_ROTATION).position(0);

        this.context = context;
        setEGLContextClientVersion(2);
        setRenderer(this);
        // render only when requested
        setRenderMode(RENDERMODE_WHEN_DIRTY);

        // Each new camera frame schedules one render, which fits the when-dirty mode set above.
        onFrameAvailableListener = new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                requestRender();
                renderRequested = true;
            }
        };

        // Without hardware codec support no encoder is created, and every encoder step in this
        // class is skipped.
        if (videoEncoder == null && LivePlayer.sSupportHardwareCodec) {
            videoEncoder = new TextureMovieEncoder(context);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        AVLogger.d(TAG, "onSurfaceCreated");

        GLES20.glDisable(GL10.GL_DITHER);
        GLES20.glClearColor(0, 0, 0, 0);
        // If the encoder kept recording across a surface rebuild, RESUMED makes the next frame
        // only give it the new EGL context instead of starting a new recording.
        if (videoEncoder != null) {
            recordingEnabled = videoEncoder.isRecording();
            if (recordingEnabled) {
                recordingStatus = RECORDING_RESUMED;
            } else {
                recordingStatus = RECORDING_OFF;
            }
        }

        if (cameraInputFilter == null) {
            cameraInputFilter = new CameraInputFilter();
        }
        cameraInputFilter.init();
        // Capture size may already be known from setCaptureInfo before the GL surface exists.
        if (imageWidth != 0 && imageHeight != 0) {
            cameraInputFilter.onInputSizeChanged(imageWidth, imageHeight);
        }

        // Each surface comes with a new context, so the SurfaceTexture released in
        // onSurfaceDestroyed gets a new texture here: the old name belonged to the old context.
        if (textureId == -1 || surfaceTexture == null) {
            textureId = OpenGlUtils.getExternalOESTextureID();
            if (textureId != -1) {
                surfaceTexture = new SurfaceTexture(textureId);
                surfaceTexture.setOnFrameAvailableListener(onFrameAvailableListener);
            }
        }

        surfaceCreated = true;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        AVLogger.d(TAG, "onSurfaceChanged, width=" + width + ",height=" + height);
        GLES20.glViewport(0, 0, width, height);

        surfaceWidth = width;
        surfaceHeight = height;

        // Example: rotation 90 on the front camera gives flipHorizontal true, flipVertical false,
        // clipHorizontal true, clipVertical false; rotation 0 on the back camera gives false,
        // true, false, true.
        boolean isRotated = (rotation == 90 || rotation == 270) ? true : false;
        flipHorizontal = isRotated && isFront;
        flipVertical = !isRotated || !isFront;
        clipHorizontal = isRotated;
        clipVertical = !clipHorizontal;

        // Must follow the stores above, because adjustSize reads surfaceWidth and surfaceHeight.
        adjustSize(rotation, flipHorizontal, flipVertical, clipHorizontal, clipVertical);

        // Rebuilds a SurfaceTexture that is missing while the texture is kept.
        if (textureId != -1 && surfaceTexture == null) {
            surfaceTexture = new SurfaceTexture(textureId);
            surfaceTexture.setOnFrameAvailableListener(onFrameAvailableListener);
        }

        surfaceCreated = true;
        onFilterChanged();
    }

    /**
     * True once a camera frame has arrived since the last surface destruction.
     */
    public boolean getRenderRequested() {
        return renderRequested;
    }

    @Override
    public boolean onDrawFrame(GL10 gl) {
        // render thread
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        if (surfaceTexture == null) {
            return false;
        }

        // While recording with hardware filtering, the render thread blocks in waitEncoder before
        // the next camera frame is latched into the texture.
        if (null != this.videoEncoder && this.videoEncoder.isRecording() && LivePlayer.sSupportHardwareFilter) {
            this.videoEncoder.waitEncoder();
        }

        // A failed latch is only logged; drawing goes on with whatever the texture already holds.
        try {
            surfaceTexture.updateTexImage();
        } catch (RuntimeException e) {
            AVLogger.d(TAG, "updateTexImage runtimeException");
            FileLog.d(LivePlayer.class, TAG, "updateTexImage runtimeException");
        }

        // The frame is latched even when nothing can be drawn yet, so the camera keeps delivering
        // frames.
        if (imageWidth == 0 || imageHeight == 0 || !surfaceCreated) {
            return false;
        }

        if (videoEncoder != null) {
            if (recordingEnabled) {
                // OFF starts a recording sized to the capture and surface; with hardware filtering
                // the current EGL context is passed so the encoder can share this texture,
                // otherwise null. RESUMED only hands over the new context.
                switch (recordingStatus) {
                    case RECORDING_OFF:
                        videoEncoder.setPreviewSize(imageWidth, imageHeight);
                        videoEncoder.setViewSize(surfaceWidth, surfaceHeight);
                        videoEncoder.adjustSizeEncoder(rotation, isFront, true);
                        if (LivePlayer.sSupportHardwareFilter) {
                            videoEncoder.startRecording(new TextureMovieEncoder.EncoderConfig(
                                    imageWidth, imageHeight, bitrate, rotation,
                                    EGL14.eglGetCurrentContext()));
                        } else {
                            videoEncoder.startRecording(new TextureMovieEncoder.EncoderConfig(
                                    imageWidth, imageHeight, bitrate, rotation, null));
                        }
                        recordingStatus = RECORDING_ON;
                        break;
                    case RECORDING_RESUMED:
                        if (LivePlayer.sSupportHardwareFilter) {
                            videoEncoder.updateSharedContext(EGL14.eglGetCurrentContext());
                        }
                        recordingStatus = RECORDING_ON;
                        break;
                    case RECORDING_ON:
                        break;
                    default:
                        AVLogger.d(TAG, "enabled unknown status " + recordingStatus);
                        FileLog.d(LivePlayer.class, TAG, "enabled unknown status " + recordingStatus);
                        throw new RuntimeException("unknown status " + recordingStatus);
                }
            } else {
                // Turning recording off stops the encoder once and moves to OFF, so later frames
                // fall through.
                switch (recordingStatus) {
                    case RECORDING_ON:
                    case RECORDING_RESUMED:
                        // stop recording
                        videoEncoder.stopRecording();
                        recordingStatus = RECORDING_OFF;
                        break;
                    case RECORDING_OFF:
                        break;
                    default:
                        AVLogger.d(TAG, "disabled unknown status " + recordingStatus);
                        FileLog.d(LivePlayer.class, TAG, "disabled unknown status " + recordingStatus);
                        throw new RuntimeException("unknown status " + recordingStatus);
                }
            }
        }

        checkBeautyLevel();

        // The matrix is read every frame but applied only once a frame has arrived.
        float[] mtx = new float[16];
        surfaceTexture.getTransformMatrix(mtx);
        if (renderRequested) {
            cameraInputFilter.setTextureTransformMatrix(mtx);
        }
        int currentTexture = this.textureId;
        // Without beauty the camera filter draws straight to the screen; with it, the camera
        // filter renders into an offscreen texture that the beauty filter then draws, and that
        // texture is what the encoder receives.
        if (beautyFilter == null) {
            cameraInputFilter.onDrawFrame(currentTexture, glCubeBuffer, glTextureBuffer);
        } else {
            int newTextureId = cameraInputFilter.onDrawToTexture(currentTexture);
            beautyFilter.onDrawFrame(newTextureId, glCubeBuffer, glTextureBuffer);
            currentTexture = newTextureId;
        }

        if (videoEncoder != null) {
            videoEncoder.setTextureId(currentTexture);
            videoEncoder.frameAvailable(surfaceTexture);
        }

        return true;
    }

    @Override
    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    /**
     * May be called before the surface exists, when the camera filter is still null; the size then
     * reaches it in onSurfaceCreated.
     */
    public void setCaptureInfo(int videoWidth, int videoHeight, int bitrate, int rotation, boolean isFront, int beautyLevel) {
        this.imageWidth = videoWidth;
        this.imageHeight = videoHeight;
        this.rotation = rotation;
        this.bitrate = bitrate;
        this.isFront = isFront;
        if (this.beautyLevel != beautyLevel) {
            this.beautyLevel = beautyLevel;
            this.beautyLevelChanged = true;
        }

        if (cameraInputFilter != null) {
            cameraInputFilter.onInputSizeChanged(imageWidth, imageHeight);
        }

        boolean isRotated = (rotation == 90 || rotation == 270) ? true : false;
        flipHorizontal = isRotated && isFront;
        flipVertical = !isRotated || !isFront;
        clipHorizontal = isRotated;
        clipVertical = !clipHorizontal;
        adjustSize(rotation, flipHorizontal, flipVertical, clipHorizontal, clipVertical);
    }

    /**
     * Scales the image by the larger of the two surface/image ratios so it covers the surface,
     * giving one of ratioWidth and ratioHeight about 1 and the other at least 1. Example: surface
     * 1080x1920, image 1280x720: ratios 0.84375 and 2.667, scaled image 3413x1920, ratioWidth
     * 3.16, ratioHeight 1. Until both sizes are set, the ratios are not finite.
     */
    public void adjustSize(int rotation, boolean flipHorizontal, boolean flipVertical,
                           boolean clipHorizontal, boolean clipVertical) {
        float[] textureCords = TextureRotationUtil.getRotation(Rotation.fromInt(rotation),
                flipHorizontal, flipVertical);
        float[] cube = TextureRotationUtil.CUBE;

        float ratio1 = (float) surfaceWidth / imageWidth;
        float ratio2 = (float) surfaceHeight / imageHeight;
        float ratioMax = Math.max(ratio1, ratio2);
        // image after scale
        int imageWidthNew = Math.round(imageWidth * ratioMax);
        int imageHeightNew = Math.round(imageHeight * ratioMax);

        float ratioWidth = imageWidthNew / (float)surfaceWidth;
        float ratioHeight = imageHeightNew / (float)surfaceHeight;

        // Even-index cube entries are divided by ratioHeight and odd-index ones by ratioWidth; in
        // the example, odd entries shrink to about 0.32 of their value and even entries stay as
        // they are.
        if (displayMode == DisplayMode.MODE_FIT) {
            // 短边填充黑边
            cube = new float[]{
                TextureRotationUtil.CUBE[0] / ratioHeight, TextureRotationUtil.CUBE[1] / ratioWidth,
                TextureRotationUtil.CUBE[2] / ratioHeight, TextureRotationUtil.CUBE[3] / ratioWidth,
                TextureRotationUtil.CUBE[4] / ratioHeight, TextureRotationUtil.CUBE[5] / ratioWidth,
                TextureRotationUtil.CUBE[6] / ratioHeight, TextureRotationUtil.CUBE[7] / ratioWidth,
            };
        } else if (displayMode == DisplayMode.MODE_FILL) {
            // 铺满显示区域，裁掉超出的部分
            float distHorizontal = (1 - 1 / ratioWidth) / 2;
            // Each dist is the share trimmed from each side of the texture; in the example
            // distHorizontal is (1 - 1/3.16)/2 ≈ 0.342 and distVertical is 0, so the sampled range
            // becomes about 0.342 to 0.658.
            float distVertical = (1 - 1 / ratioHeight) / 2;
            if (clipVertical) {
                textureCords = new float[]{
                    addDistance(textureCords[0], distHorizontal), addDistance(textureCords[1], distVertical),
                    addDistance(textureCords[2], distHorizontal), addDistance(textureCords[3], distVertical),
                    addDistance(textureCords[4], distHorizontal), addDistance(textureCords[5], distVertical),
                    addDistance(textureCords[6], distHorizontal), addDistance(textureCords[7], distVertical),
                };
            }
            // clipHorizontal swaps which dist goes to the even and odd entries.
            if (clipHorizontal) {
                textureCords = new float[]{
                    addDistance(textureCords[0], distVertical), addDistance(textureCords[1], distHorizontal),
                    addDistance(textureCords[2], distVertical), addDistance(textureCords[3], distHorizontal),
                    addDistance(textureCords[4], distVertical), addDistance(textureCords[5], distHorizontal),
                    addDistance(textureCords[6], distVertical), addDistance(textureCords[7], distHorizontal),
                };
            }

        }

        // clear, put, then position 0, so GL reads the new coordinates from the start.
        glCubeBuffer.clear();
        glCubeBuffer.put(cube).position(0);
        glTextureBuffer.clear();
        glTextureBuffer.put(textureCords).position(0);
    }

    /**
     * Treats 0 as the low edge and any other value as the high edge, moving each inward by
     * distance.
     */
    private float addDistance(float coordinate, float distance) {
        return coordinate == 0.0f ? distance : 1 - distance;
    }

    /**
     * Crossing zero creates or destroys the beauty filter; the level then goes to the filter and
     * the encoder, and onFilterChanged sets up or drops the offscreen framebuffer. The flag is
     * cleared only after all of this is done.
     */
    private void checkBeautyLevel() {
        if (!beautyLevelChanged) return;
        AVLogger.i(TAG, "checkBeautyLevel:" + beautyLevel + ", beautyLevelChanged:" + beautyLevelChanged);
        if (beautyLevel > 0 && beautyFilter == null) {
            beautyFilter = new MagicBeautyFilter(context);
            beautyFilter.init();
        } else if (beautyLevel == 0 && beautyFilter != null) {
            beautyFilter.destroy();
            beautyFilter = null;
        }

        if (beautyFilter != null) {
            beautyFilter.setBeautyLevel(beautyLevel);
        }

        if (videoEncoder != null) {
            videoEncoder.setBeautyLevel(beautyLevel);
        }

        onFilterChanged();

        beautyLevelChanged = false;
    }

    /**
     * 注意：该接口只在支持硬件滤镜时有效，否则无效
     *
     * @param level 美颜等级
     */
    public void setBeautyLevel(int level) {
        AVLogger.d(TAG, "setBeautyLevel:" + level + "currentBeautyLevel:" + this.beautyLevel);
        if (!LivePlayer.sSupportHardwareFilter) {
            return;
        }
        // Only records the level; it takes effect on the next drawn frame, and passing the current
        // level does nothing.
        if (this.beautyLevel != level) {
            this.beautyLevel = level;
            this.beautyLevelChanged = true;
        }
    }

    /**
     * Turning recording off stops the encoder right away. Turning it on only sets the flag, and
     * the recording starts on the next drawn frame while the status is OFF.
     */
    public void changeRecordingState(boolean isRecording) {
        AVLogger.d(TAG, "changeRecordingState : " + isRecording + ", recordingStatus : " + recordingStatus);
        recordingEnabled = isRecording;
        if (!recordingEnabled &&
                (recordingStatus == RECORDING_ON || recordingStatus == RECORDING_RESUMED)) {
            if (videoEncoder != null) {
                videoEncoder.stopRecording();
            }
            recordingStatus = RECORDING_OFF;
        }
    }

    /**
     * The camera filter needs an offscreen framebuffer at capture size only when a beauty filter
     * draws after it.
     */
    protected void onFilterChanged() {
        if (beautyFilter != null) {
            beautyFilter.onOutputSizeChanged(surfaceWidth, surfaceHeight);
            beautyFilter.onInputSizeChanged(imageWidth, imageHeight);
        }

        if (cameraInputFilter != null) {
            cameraInputFilter.onOutputSizeChanged(surfaceWidth, surfaceHeight);
            if (beautyFilter != null) {
                cameraInputFilter.initCameraFrameBuffer(imageWidth, imageHeight);
            } else {
                cameraInputFilter.destroyFrameBuffers();
            }
        }
    }

    /**
     * Forces the beauty level to 0 and applies it at once, which destroys the beauty filter and
     * sends 0 to the encoder. The level stays 0 until it is set again.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onSurfaceDestroyed() {
        if (beautyLevel > 0) {
            beautyLevel = 0;
            beautyLevelChanged = true;
            checkBeautyLevel();
        }
        renderRequested = false;
        surfaceCreated = false;
        // Below this API level the SurfaceTexture is kept rather than released.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (surfaceTexture != null) {
                surfaceTexture.release();
                surfaceTexture = null;
            }
        }
    }

    /**
     * Null when hardware codec support was absent at construction.
     */
    public TextureMovieEncoder getVideoEncoder() {
        return videoEncoder;
    }

    /**
     * 0 selects fit and 1 selects fill; any other value keeps the current mode, but the
     * coordinates are still recomputed.
     */
    public void setDisplayMode(int mode) {
        switch (mode) {
            case 0:
                displayMode = DisplayMode.MODE_FIT;
                break;
            case 1:
                displayMode = DisplayMode.MODE_FILL;
                break;
            default:
                break;
        }
        adjustSize(rotation, flipHorizontal, flipVertical, clipHorizontal, clipVertical);
    }
}
