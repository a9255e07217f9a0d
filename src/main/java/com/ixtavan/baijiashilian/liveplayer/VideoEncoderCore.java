package com.ixtavan.baijiashilian.liveplayer;

import android.annotation.TargetApi;
import android.graphics.ImageFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.ixtavan.baijiashilian.liveplayer.camera.CameraEnumerationAndroid;
import com.ixtavan.baijiashilian.liveplayer.tools.AVLogger;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * This class wraps up the core components used for H.264 video encoding, either from
 * an input surface or from raw frames passed to encodeFrame().
 */
@TargetApi(18)
public class VideoEncoderCore {

    private static final String TAG = "VideoEncoderCore";

    private static final boolean VERBOSE = false;

    private static final int DEQUEUE_TIMEOUT = 0;

    private static final int FRAME_TYPE_UNKNOWN = 0;

    private static final int FRAME_TYPE_METAINFO = 1;

    private static final int FRAME_TYPE_KEY = 2;

    private static final int FRAME_TYPE_SLICE = 3;

    private static final int FRAME_RATE = 15;

    private static final String MIME_TYPE = "video/avc";    // H.264 Advanced Video

    private static final int IFRAME_INTERVAL = 1;          // 1 seconds between I-frames

    private static final int VIDEO_ControlRateVariable = 1;

    private static final int VIDEO_ControlRateConstant = 2;

    private static final int COLOR_QCOM_FORMATYUV420PackedSemiPlanar32m = 0x7FA30C04;

    private static final int[] supportedColorList = {
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar,
            COLOR_QCOM_FORMATYUV420PackedSemiPlanar32m
    };

    // camera frame encode callback
    private static VideoCapturerAndroid.OnFrameEncodeCompleteCallback mOnFrameEncodeCompleteCallback;

    /**
     * The callback is static, so all encoder instances report to whichever callback was set last.
     */
    public static void setOnFrameEncodeCompleteCallback(VideoCapturerAndroid.OnFrameEncodeCompleteCallback callback) {
        mOnFrameEncodeCompleteCallback = callback;
    }

    // parameters for the encoder
    private int mWidth;
    private int mHeight;
    private int mRotation;
    private int mEncoderColorFormat;

    // Encoder states
    private MediaCodec mEncoder;
    private MediaCodec.BufferInfo mBufferInfo;
    private Surface mInputSurface;
    private boolean mInitialized;
    private boolean mNeedSurface;

    private byte[] mCurrentFrame;
    private byte[] mI420Buffer;

    /**
     * Configures and starts the encoder, optionally creates the input Surface, and
     * allocates the frame conversion buffers.
     */
    public VideoEncoderCore(int width, int height, int bitRate, int rotation, boolean needSurface) {
        Log.d(TAG, "configure encoder, width=" + width +
                ", height=" + height +
                ", bitRate=" + bitRate +
                ", rotation=" + rotation +
                ", needSurface=" + needSurface);
        mWidth = width;
        mHeight = height;
        mRotation = rotation;
        mNeedSurface = needSurface;

        mBufferInfo = new MediaCodec.BufferInfo();
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);

            // Set some properties.  Failing to specify some of these can cause the MediaCodec
            // configure() call to throw an unhelpful exception.
            format.setInteger("bitrate", bitRate);
            format.setInteger("frame-rate", FRAME_RATE);
            format.setInteger("i-frame-interval", IFRAME_INTERVAL);
            // Selects constant bitrate mode.
            format.setInteger("bitrate-mode", VIDEO_ControlRateConstant);
            format.setInteger("max-input-size", 0);

            // Create a MediaCodec encoder, and configure it with our format.
            try {
                mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
            } catch (IOException e) {
                // Handled below like any other setup failure: the encoder stays uninitialized.
                throw new IllegalStateException(e);
            }

            mEncoderColorFormat = findSupportedColorFormat();
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, mEncoderColorFormat);

            // configure() must come before createInputSurface(), and both must come before
            // start().
            mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            if (mNeedSurface) {
                mInputSurface = mEncoder.createInputSurface();
            }
            mEncoder.start();
            // The flag is set only after start() succeeds, and encodeFrame refuses all frames
            // until then.
            mInitialized = true;
        } catch (IllegalStateException e) {
            AVLogger.e(TAG, "new VideoEncoderCore() error: " + e);
            mInitialized = false;
        }

        // The buffers are allocated even when encoder setup failed. encodeFrame still returns
        // early through the mInitialized check.
        if (null == mCurrentFrame) {
            mCurrentFrame = new byte[CameraEnumerationAndroid.CaptureFormat.frameSize(
                    mWidth, mHeight, ImageFormat.YV12)];
        }

        if (null == mI420Buffer) {
            mI420Buffer = new byte[CameraEnumerationAndroid.CaptureFormat.frameSize(
                    mWidth, mHeight, ImageFormat.YV12)];
        }
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    /**
     * Returns the encoder's input surface.
     */
    public Surface getInputSurface() {
        return mInputSurface;
    }

    /**
     * Stops and releases the encoder.
     */
    public void release() {
        AVLogger.d(TAG, "releasing encoder objects");
        if (mEncoder != null) {
            mEncoder.stop();
            mEncoder.release();
            mEncoder = null;
        }
        // Clearing the flag makes encodeFrame reject frames after release.
        mInitialized = false;
    }

    /**
     * Extracts all pending data from the encoder and passes it to the frame encode callback.
     * If endOfStream is set, waits until the end of stream is reached.
     */
    public void drainEncoder(boolean endOfStream) {
        AVLogger.d(TAG, "drainEncoder(" + endOfStream + ")");

        try {
            // Encoder with input surface for HW encoding
            if (endOfStream && mNeedSurface) {
                AVLogger.d(TAG, "sending EOS to encoder");
                mEncoder.signalEndOfInputStream();
            } else if (endOfStream) {
                // Raw-frame input signals EOS with an empty input buffer that carries the flag.
                // Output is drained while the codec has no free input buffer.
                AVLogger.d(TAG, "queueing EOS to encoder");
                int inIndex;
                while ((inIndex = mEncoder.dequeueInputBuffer(40000L)) < 0) {
                    drainEncoder(false);
                }
                mEncoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }

            // Output indices refer to this array, so it is refetched whenever the codec reports
            // that the buffers changed.
            ByteBuffer[] encoderOutputBuffers = mEncoder.getOutputBuffers();
            while (true) {
                // Waits up to 40 ms for output before reporting INFO_TRY_AGAIN_LATER.
                int encoderStatus = mEncoder.dequeueOutputBuffer(mBufferInfo, 40000L);
                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // no output available yet
                    if (!endOfStream) {
                        // simply no more data to handle, just break out of the loop
                        break;
                    } else {
                        AVLogger.d(TAG, "no output available, spinning to await EOS");
                    }

                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // not expected for an encoder
                    encoderOutputBuffers = mEncoder.getOutputBuffers();

                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // should happen before receiving buffers, and should only happen once
                    AVLogger.d(TAG, "encoder output format changed: " + mEncoder.getOutputFormat());

                } else if (encoderStatus < 0) {
                    // let's ignore it
                    AVLogger.w(TAG, "unexpected result from encoder.dequeueOutputBuffer: " +
                            encoderStatus);

                } else {
                    ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                    if (encodedData == null) {
                        throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
                    }

                    // Zero-size buffers, such as a bare end-of-stream marker, are not forwarded
                    // but still released below.
                    if (mBufferInfo.size != 0) {
                        // adjust the ByteBuffer values to match BufferInfo
                        encodedData.position(mBufferInfo.offset);
                        encodedData.limit(mBufferInfo.offset + mBufferInfo.size);

                        AVLogger.d(TAG, "mBufferInfo.offset=" + mBufferInfo.offset +
                                ",mBufferInfo.size=" + mBufferInfo.size +
                                ",mBufferInfo.presentationTimeUs=" + mBufferInfo.presentationTimeUs);
                        boolean isConfigFrame = (mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                        boolean isKeyFrame = (mBufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                        int frameType = FRAME_TYPE_UNKNOWN;
                        // The config flag is tested first, so a buffer carrying both flags is
                        // reported as metainfo.
                        if (isConfigFrame) {
                            AVLogger.d(TAG, "isConfigFrame true");
                            frameType = FRAME_TYPE_METAINFO;
                        } else if (isKeyFrame) {
                            AVLogger.d(TAG, "isKeyFrame true");
                            frameType = FRAME_TYPE_KEY;
                        } else {
                            frameType = FRAME_TYPE_SLICE;
                        }
                        if (mOnFrameEncodeCompleteCallback != null) {
                            // presentationTimeUs is divided to milliseconds, matching the unit
                            // encodeFrame accepts, e.g. 2500000 us is reported as 2500. The
                            // ByteBuffer is only valid during this call, because it is released to
                            // the codec right after.
                            mOnFrameEncodeCompleteCallback.onFrameEncodeComplete(
                                    encodedData, mBufferInfo.presentationTimeUs / 1000,
                                    frameType, mRotation);
                        }

                        AVLogger.d(TAG, "sent " + mBufferInfo.size + " bytes to muxer" +
                                ", ts=" + mBufferInfo.presentationTimeUs);
                    }

                    // Every dequeued buffer must be returned, including empty ones, or the codec
                    // runs out of output buffers and stalls.
                    mEncoder.releaseOutputBuffer(encoderStatus, false);

                    if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        if (!endOfStream) {
                            AVLogger.w(TAG, "reached end of stream unexpectedly");
                        } else {
                            AVLogger.d(TAG, "end of stream reached");
                        }
                        break;      // out of while
                    }
                }
            }
        } catch (IllegalStateException e) {
            AVLogger.e(TAG, "drainEncoder exception: ", e);
        }
    }

    /**
     * @return color format; COLOR_FormatYUV420Planar if none of the preferred formats is supported
     */
    private int findSupportedColorFormat() {
        // Surface input must be configured with COLOR_FormatSurface, and no codec capabilities are
        // queried in that case.
        if (mNeedSurface)
            return MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;
        MediaCodecInfo.CodecCapabilities capabilities = mEncoder.getCodecInfo().getCapabilitiesForType(MIME_TYPE);
        // The outer loop runs over the preferred list, so its order decides which format wins when
        // the codec supports several.
        for (int color : supportedColorList) {
            for (int colorFormat : capabilities.colorFormats) {
                if (colorFormat == color) {
                    return color;
                }
            }
        }
        // This is the fallback when none of the preferred formats is advertised.
        return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
    }

    /**
     * @return input buffer index when Codec has buffer to encode
     * -1 when Codec don't have buffer to encode
     * -2 when IllegalStateException occurs
     */
    private int dequeueInputBuffer() {
        int index;
        try {
            // A timeout of 0 returns immediately, so a busy encoder makes the frame drop instead
            // of blocking the caller.
            index = mEncoder.dequeueInputBuffer(DEQUEUE_TIMEOUT);
        } catch (IllegalStateException e) {
            AVLogger.e(TAG, "dequeueIntputBuffer failed", e);
            // -2 keeps a codec failure distinct from INFO_TRY_AGAIN_LATER, which is -1.
            index = -2;
        }
        return index;
    }

    /**
     * @param input
     * @param inputTimestamp millisecond
     * @return true if the frame is accepted or encoded; false if dropped
     */
    public boolean encodeFrame(byte[] input, long inputTimestamp, int imageFormat, int mediaCodecOffset) {
        if (!mInitialized) return false;
        int inIndex = dequeueInputBuffer();
        // Any negative index, whether no free buffer or an error, drops the frame.
        if (inIndex < 0) {
            return false;
        }

        ByteBuffer encoderInputBuffer = mEncoder.getInputBuffers()[inIndex];
        // clear() resets the position so the frame is written from offset 0.
        encoderInputBuffer.clear();

        // Convert the frame to the proper color format if necessary
        int width = mWidth;
        int height = mHeight;
        // For 90 or 270 degrees the converter is given swapped dimensions, so a 640x480 encoder
        // receives 480x640. The encoder itself stays configured at mWidth x mHeight.
        if (mRotation == 90 || mRotation == 270) {
            width = mHeight;
            height = mWidth;
        }
        RTCPlayer.convertToI420(input, mI420Buffer, RTCPlayer.ImageFormatToRTCColorFormat(imageFormat), width, height, mRotation);
        if (mEncoderColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
            encoderInputBuffer.put(mI420Buffer, 0, mI420Buffer.length);
        } else if ((mEncoderColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                || (mEncoderColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar)
                || (mEncoderColorFormat == COLOR_QCOM_FORMATYUV420PackedSemiPlanar32m)) {
            // This conversion uses the unswapped mWidth x mHeight, the size the encoder was
            // configured with.
            RTCPlayer.convertFromI420(mI420Buffer, mCurrentFrame, 2, mWidth, mHeight);
            encoderInputBuffer.put(mCurrentFrame, 0, mCurrentFrame.length);
        } else {
            AVLogger.e(TAG, "encode UNSUPPORTED color format !!!");
            // The dequeued buffer goes back empty, so the codec keeps its input slot.
            mEncoder.queueInputBuffer(inIndex, 0, 0, inputTimestamp * 1000, 0);
            return false;
        }
        try {
            // Both conversion buffers are allocated with the same YV12 frame size, so this length
            // matches whichever buffer was copied in. The millisecond timestamp is scaled to the
            // microseconds MediaCodec expects, e.g. 2500 ms becomes 2500000 us.
            mEncoder.queueInputBuffer(inIndex, 0, mCurrentFrame.length, inputTimestamp * 1000, 0);
        } catch (IllegalStateException e) {
            AVLogger.e(TAG, "encode failed", e);
            return false;
        }

        return true;
    }
}
