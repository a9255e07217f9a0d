/*
 * Shows camera preview frames on a GL surface and, when the hardware codec flag is set, hands each
 * drawn frame to a TextureMovieEncoder. The camera writes into a SurfaceTexture bound to an
 * external OES texture. Each frame-available callback requests a render, and onDrawFrame then
 * latches the image, advances the recording state machine, and draws through the camera input
 * filter. When the beauty level is above zero, it draws through a MagicBeautyFilter via an
 * offscreen framebuffer instead. setCaptureInfo must supply image size, rotation and mirroring
 * before anything is drawn. adjustSize turns those values and the surface size into the vertex and
 * texture coordinates that every draw path uses.
 */
package com.ixtavan.baijiashilian.liveplayer.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.ixtavan.baijiashilian.liveplayer.LivePlayer;
import com.ixtavan.baijiashilian.liveplayer.TextureMovieEncoder;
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
 * A GLSurfaceView that acts as its own renderer, so the callbacks below run on its GL thread while
 * the public setters are called from outside.
 */
public class CameraGLSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer {
    private static final String TAG = CameraGLSurfaceView.class.getSimpleName();

    private SurfaceTexture surfaceTexture;
    private CameraInputFilter cameraInputFilter;
    /**
     * -1 means no OES texture exists yet, or none could be created.
     */
    private int textureId = -1;
    private boolean surfaceCreated = false;
    private boolean recordingEnabled = false;
    private static final int RECORDING_OFF = 0;
    private static final int RECORDING_ON = 1;
    private static final int RECORDING_RESUMED = 2;
    /**
     * Starts at -1, outside the three states. onSurfaceCreated replaces it whenever an encoder
     * exists, before any frame reaches the switches in onDrawFrame that throw on unknown values.
     */
    private int recordingStatus = -1;
    private TextureMovieEncoder videoEncoder;
    private int imageWidth, imageHeight;
    private int surfaceWidth, surfaceHeight;
    private int rotation;
    private int bitrate;
    private boolean isFront;
    private Context context;
    /**
     * A level of 0 means no beauty filter. Setters only change the level and raise
     * beautyLevelChanged; checkBeautyLevel applies the change and clears the flag.
     */
    private int beautyLevel = 0;
    private boolean beautyLevelChanged = false;
    /**
     * Set once a camera frame has arrived, and cleared when the surface is destroyed. Until then
     * the SurfaceTexture transform matrix is not given to the input filter.
     */
    private boolean renderRequested = false;
    private MagicBeautyFilter beautyFilter;
    /**
     * Derived from rotation and mirroring, and kept so setDisplayMode can recompute the
     * coordinates with the same choices.
     */
    private boolean flipHorizontal, flipVertical, clipHorizontal, clipVertical;
    public enum DisplayMode {
        MODE_FIT,
        MODE_FILL
    }

    protected DisplayMode displayMode = DisplayMode.MODE_FILL;

    /**
     * Direct, native-order storage at 4 bytes per float, the layout GL vertex attribute pointers
     * read from.
     */
    protected final FloatBuffer glCubeBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.CUBE.length * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer();
    protected final FloatBuffer glTextureBuffer;

    private SurfaceTexture.OnFrameAvailableListener onFrameAvailableListener =
            new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                    // Together with RENDERMODE_WHEN_DIRTY, this means a frame is drawn only when
                    // the camera delivers one.
                    requestRender();
                    renderRequested = true;
                }
            };


    public CameraGLSurfaceView(Context context) {
        this(context, null);
    }

    public CameraGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Rewinding to 0 lets GL read the coordinates from the start.
        glCubeBuffer.put(TextureRotationUtil.CUBE).position(0);

        glTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        glTextureBuffer.put(TextureRotationUtil.TEXTURE_NO_ROTATION).position(0);

        this.context = context;
        setEGLContextClientVersion(2);
        setRenderer(this);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY); //只在需要时绘制,减少cpu消耗
        // The encoder is created only when the hardware codec flag is set. Every later use checks
        // it for null.
        if (videoEncoder == null && LivePlayer.sSupportHardwareCodec) {
            videoEncoder = new TextureMovieEncoder(context);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        AVLogger.d(TAG, "onSurfaceCreated");

        GLES20.glDisable(GLES20.GL_DITHER);
        GLES20.glClearColor(0, 0, 0, 0);

        // The encoder can outlive a GL surface. If it is still recording, RESUMED makes the next
        // draw pass it the new EGL context instead of starting a new recording.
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
        // init runs on every surface creation, because the GL context may be new even when the
        // filter object is reused.
        cameraInputFilter.init();

        // A size given earlier through setCaptureInfo is passed to the freshly initialised filter.
        if (imageWidth != 0 && imageHeight != 0) {
            cameraInputFilter.onInputSizeChanged(imageWidth, imageHeight);
        }
        // textureId is kept while its SurfaceTexture lives. A SurfaceTexture released in
        // surfaceDestroyed gets a new texture here, as the old name belonged to the old context. If
        // no OES texture can be made, surfaceTexture stays null and onDrawFrame only clears the
        // screen.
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
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        AVLogger.d(TAG, "onSurfaceChanged, width=" + width + ",height=" + height);

        GLES20.glViewport(0, 0, width, height);
        surfaceWidth = width;
        surfaceHeight = height;
        // Example: rotation 90 on the front camera gives flipHorizontal true, flipVertical false,
        // clipHorizontal true and clipVertical false. Rotation 0 on the back camera gives false,
        // true, false, true. These are recomputed here because adjustSize needs the surface size,
        // which is first known at this point.
        final int degree = rotation;
        final boolean rotate = degree == 90 || degree == 270;
        flipHorizontal = rotate && isFront;
        flipVertical = !rotate || !isFront;
        clipHorizontal = rotate;
        clipVertical = !clipHorizontal;
        adjustSize(rotation, flipHorizontal, flipVertical, clipHorizontal, clipVertical);


        if (textureId != -1 && surfaceTexture == null) {
            surfaceTexture = new SurfaceTexture(textureId);
            surfaceTexture.setOnFrameAvailableListener(onFrameAvailableListener);
        }
        surfaceCreated = true;
        // Resizes the filters, and the camera framebuffer if there is one, to the new surface.
        onFilterChanged();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        AVLogger.d(TAG, "surfaceDestroyed");
        // The beauty level is reset to 0 before the GL surface is torn down. The GL thread, which
        // runs queued events first, then drops the filter in its context and passes level 0 to the
        // encoder.
        if (beautyLevel > 0) {
            beautyLevel = 0;
            beautyLevelChanged = true;
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    checkBeautyLevel();
                }
            });
        }
        // Clearing surfaceCreated makes onDrawFrame return before drawing. The SurfaceTexture is
        // released only after the GL surface is torn down, and it is nulled so onSurfaceCreated
        // builds a new one.
        renderRequested = false;
        surfaceCreated = false;
        super.surfaceDestroyed(holder);
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
    }

    /**
     * Reports whether a camera frame has arrived since the last surface destruction.
     */
    public boolean getRenderRequested() {
        return renderRequested;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // The screen is cleared before the null check, so a missing SurfaceTexture leaves a blank
        // frame.
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        if (surfaceTexture == null) {
            return;
        }
        // While recording with the hardware filter, waitEncoder is called before updateTexImage
        // latches the next camera image.
        if (videoEncoder != null && videoEncoder.isRecording() && LivePlayer.sSupportHardwareFilter) {
            videoEncoder.waitEncoder();
        }
        // surfaceTexture获取预览视频数据
        try {
            // A failed latch is logged, and the frame goes on drawing whatever the texture already
            // holds.
            surfaceTexture.updateTexImage();
        } catch (RuntimeException e) {
            AVLogger.d(TAG, "updateTexImage runtimeException");
            FileLog.d(LivePlayer.class, TAG, "updateTexImage runtimeException");
        }

        // Nothing is drawn or recorded until setCaptureInfo has given a nonzero size and the
        // surface exists.
        if (imageWidth == 0 || imageHeight == 0 || !surfaceCreated) {
            return;
        }

        // 录屏功能
        if (videoEncoder != null) {
            // OFF starts the encoder with the current sizes, rotation and bitrate. RESUMED only
            // passes the new context. ON needs nothing. With the hardware filter, the current EGL
            // context is passed so the encoder can use this context's textures; otherwise null is
            // passed.
            if (recordingEnabled) {
                switch (recordingStatus) {
                    case RECORDING_OFF:
                        videoEncoder.setPreviewSize(imageWidth, imageHeight);
                        videoEncoder.setViewSize(surfaceWidth, surfaceHeight);
                        videoEncoder.adjustSizeEncoder(rotation, isFront, true);
                        if (LivePlayer.sSupportHardwareFilter) {
                            videoEncoder.startRecording(new TextureMovieEncoder.EncoderConfig(imageWidth,
                                    imageHeight, bitrate, rotation, EGL14.eglGetCurrentContext()));
                        } else {
                            videoEncoder.startRecording(new TextureMovieEncoder.EncoderConfig(imageWidth,
                                    imageHeight, bitrate, rotation, null));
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
                // With recording disabled, a running or resumed encoder is stopped. This covers a
                // stop that changeRecordingState did not already handle.
                switch (recordingStatus) {
                    case RECORDING_ON:
                    case RECORDING_RESUMED:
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
        // Beauty changes are applied here, on the GL thread, because creating or destroying the
        // filter needs the current context.
        checkBeautyLevel();
        float[] surfaceTextureMatrix = new float[16];
        surfaceTexture.getTransformMatrix(surfaceTextureMatrix);

        if (renderRequested) {
            cameraInputFilter.setTextureTransformMatrix(surfaceTextureMatrix);
        }
        // currentTextureId starts as the OES texture. With a beauty filter it becomes the
        // offscreen texture returned by onDrawToTexture, so the encoder receives whichever texture
        // was drawn last. If the beauty path throws, the id may still be the OES one.
        int currentTextureId = textureId;
        if (beautyFilter == null) {
            cameraInputFilter.onDrawFrame(currentTextureId, glCubeBuffer, glTextureBuffer);
        } else {
            try {
                currentTextureId = cameraInputFilter.onDrawToTexture(currentTextureId);
                beautyFilter.onDrawFrame(currentTextureId, glCubeBuffer, glTextureBuffer);
            } catch (RuntimeException e) {
                AVLogger.d(TAG, "onDrawFrame runtimeException");
                FileLog.d(LivePlayer.class, TAG, "onDrawFrame runtimeException");
            }
        }

        // Runs on every drawn frame, whether or not recording is on.
        if (videoEncoder != null) {
            videoEncoder.setTextureId(currentTextureId);
            videoEncoder.frameAvailable(surfaceTexture);
        }
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    /**
     * Stores the capture settings and recomputes the coordinates immediately. isMirror is stored
     * as isFront and drives the same flip and clip rules as onSurfaceChanged. A beauty level
     * change is only flagged here.
     */
    public void setCaptureInfo(int width, int height, int bitrate, int orientation, boolean isMirror, int beautyLvl) {
        imageWidth = width;
        imageHeight = height;
        rotation = orientation;
        this.bitrate = bitrate;
        isFront = isMirror;
        if (beautyLevel != beautyLvl) {
            beautyLevel = beautyLvl;
            beautyLevelChanged = true;
        }

        if (cameraInputFilter != null) {
            cameraInputFilter.onInputSizeChanged(width, height);
        }
        final boolean rotate = rotation == 90 || rotation == 270;
        flipHorizontal = rotate && isFront;
        flipVertical = !rotate || !isFront;
        clipHorizontal = rotate;
        clipVertical = !clipHorizontal;
        adjustSize(rotation, flipHorizontal, flipVertical, clipHorizontal, clipVertical);
    }

    /**
     * Example in FILL mode: a 1000x1000 surface and a 640x480 image give adjustX 1.5625 and
     * adjustY 2.0833. The larger value, 2.0833, scales the image to 1333x1000, so ratioX is 1.333
     * and ratioY is 1.0. That makes distHorizontal 0.125 and distVertical 0, so with clipVertical
     * the texture x range becomes 0.125 to 0.875 and 12.5% is cut from each side. In FIT mode the
     * same numbers leave cube x unchanged and divide cube y by 1.333, giving ±0.75.
     */
    public void adjustSize(int rotation, boolean flipHorizontal, boolean flipVertical, boolean clipHorizontal, boolean clipVertical) {
        float[] textureCords = TextureRotationUtil.getRotation(Rotation.fromInt(rotation), flipHorizontal, flipVertical);
        float[] cube = TextureRotationUtil.CUBE;
        float adjustX = (float)surfaceWidth/imageWidth;
        float adjustY = (float)surfaceHeight/imageHeight;
        // The larger factor makes the scaled image cover the surface in both directions. The
        // ratios then show how far it overshoots each side.
        float adjust = Math.max(adjustX,adjustY);
        int scaleX = Math.round(imageWidth * adjust);
        int scaleY = Math.round(imageHeight * adjust);
        float ratioX = (float)scaleX/surfaceWidth;
        float ratioY = (float)scaleY/surfaceHeight;
        if (displayMode == DisplayMode.MODE_FIT) {
            // FIT divides x by ratioY and y by ratioX, shrinking the quad instead of cropping the
            // texture.
            cube =  new float[]{
                    TextureRotationUtil.CUBE[0] / ratioY, TextureRotationUtil.CUBE[1] / ratioX,
                    TextureRotationUtil.CUBE[2] / ratioY, TextureRotationUtil.CUBE[3] / ratioX,
                    TextureRotationUtil.CUBE[4] / ratioY, TextureRotationUtil.CUBE[5] / ratioX,
                    TextureRotationUtil.CUBE[6] / ratioY, TextureRotationUtil.CUBE[7] / ratioX,
            };
        } else if (displayMode == DisplayMode.MODE_FILL) {
            float distHorizontal = (1 - 1 / ratioX) / 2;
            float distVertical = (1 - 1 / ratioY) / 2;
            if (clipVertical) {
                textureCords = new float[]{
                        addDistance(textureCords[0], distHorizontal), addDistance(textureCords[1], distVertical),
                        addDistance(textureCords[2], distHorizontal), addDistance(textureCords[3], distVertical),
                        addDistance(textureCords[4], distHorizontal), addDistance(textureCords[5], distVertical),
                        addDistance(textureCords[6], distHorizontal), addDistance(textureCords[7], distVertical),
                };
            }
            // When the picture is rotated, the horizontal and vertical crop amounts trade places,
            // because texture axes no longer match screen axes.
            if (clipHorizontal) {
                textureCords = new float[]{
                        addDistance(textureCords[0], distVertical), addDistance(textureCords[1], distHorizontal),
                        addDistance(textureCords[2], distVertical), addDistance(textureCords[3], distHorizontal),
                        addDistance(textureCords[4], distVertical), addDistance(textureCords[5], distHorizontal),
                        addDistance(textureCords[6], distVertical), addDistance(textureCords[7], distHorizontal),
                };
            }
        }
        // clear resets the limit before put, and position(0) rewinds, so GL reads the new 8 values
        // from the start.
        glCubeBuffer.clear();
        glCubeBuffer.put(cube).position(0);
        glTextureBuffer.clear();
        glTextureBuffer.put(textureCords).position(0);
    }

    /**
     * Texture coordinates here are corners. 0 moves inward to distance, and any other value moves
     * to 1 - distance; for example, with 0.125, 0 becomes 0.125 and 1 becomes 0.875.
     */
    private float addDistance(float coordinate, float distance) {
        return coordinate == 0.0f ? distance : 1 - distance;
    }

    /**
     * The filter is created on the first positive level and destroyed when the level returns to 0.
     * The level is then pushed to the filter and the encoder, and onFilterChanged sets up or drops
     * the camera framebuffer to match. It must run on the GL thread, which is why it is called
     * only from onDrawFrame and from a queued event.
     */
    private void checkBeautyLevel() {
        if (!beautyLevelChanged) {
            return;
        }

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
     * Ignored unless the hardware filter flag is set. Otherwise it only flags the change, which
     * takes effect at the next drawn frame.
     */
    public void setBeautyLevel(int level) {
        AVLogger.d(TAG, "setBeautyLevel:" + level + "currentBeautyLevel:" + beautyLevel);
        if (!LivePlayer.sSupportHardwareFilter) {
            return;
        }
        if (beautyLevel != level) {
            beautyLevel = level;
            beautyLevelChanged = true;
        }
    }

    /**
     * Enabling only sets the flag; the encoder starts in the next drawn frame, where the GL
     * context and sizes are available. Disabling stops it here and sets OFF, so onDrawFrame does
     * not stop it a second time.
     */
    public void changeRecordingState(boolean enable) {
        AVLogger.d(TAG, "changeRecordingState : " + enable + ", recordingStatus : " + recordingStatus);
        recordingEnabled = enable;
        if (!recordingEnabled && (recordingStatus == RECORDING_ON || recordingStatus == RECORDING_RESUMED)) {
            if (videoEncoder != null) {
                videoEncoder.stopRecording();
            }
            recordingStatus = RECORDING_OFF;
        }
    }

    /**
     * With a beauty filter, the camera filter renders into an image-sized framebuffer that feeds
     * the beauty filter. Without one, the framebuffers are dropped and the camera filter draws
     * straight to the screen.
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

    public TextureMovieEncoder getVideoEncoder() {
        return videoEncoder;
    }

    /**
     * 0 selects FIT and 1 selects FILL. Any other value keeps the current mode, but the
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
