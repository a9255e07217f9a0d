/*
 * Registers a hardware AVC encoder in Robolectric's codec list along with a pass-through shadow
 * codec, then builds a PlayerHarness. One test drives a camera preview until the encoder is
 * configured and has a beauty filter, then pushes a frame through a directly built
 * VideoEncoderCore to see bytes reach the published stream. The other checks that an encoder that
 * can't be created leaves a core uninitialized.
 */
package com.ixtavan.baijiashilian.liveplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.ixtavan.baijiashilian.liveplayer.camera.CameraEnumerationAndroid;
import com.ixtavan.baijiashilian.liveplayer.camera.CameraGLSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Arrays;

/**
 * With a hardware H.264 encoder on the device (LivePlayer decides that once, so this class runs in
 * its own JVM), the preview hands its frames to TextureMovieEncoder.
 */
@RunWith(RobolectricTestRunner.class)
public class HardwareEncodingTest {

    private PlayerHarness harness;
    /**
     * Written by the shadow codec's onConfigured callback, which can run off the test thread, and
     * polled from the await loops, hence volatile; null means the encoder has not been configured
     * yet.
     */
    private volatile MediaFormat configured;

    @Before
    public void setUp() {
        // Runs before the harness is built at the end of setUp, so the player's hardware check
        // sees this encoder.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("c2.device.avc.encoder").setIsEncoder(true).setIsHardwareAccelerated(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080)).setIsEncoder(true)
                        // Only a vendor format for raw frames: QCOM's packed semi-planar 32m.
                        .setColorFormats(new int[] {0x7FA30C04})
                        .build())
                .build());
        // The encoder's output is its input: enough for the bytes to travel on.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, android.view.Surface surface,
                                             android.media.MediaCrypto crypto, int flags) {
                        configured = format;
                    }
                }));
        harness = new PlayerHarness();
    }

    @After
    public void tearDown() {
        harness.player.release();
    }

    @Test
    public void previewFramesDriveTheEncoderWithBeautyAndEncodedFramesReachThePlayer() throws Exception {
        assertTrue(LivePlayer.sSupportHardwareCodec);
        PlayerHarness.addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        LivePlayer player = harness.player;
        // A nonzero level is what the later beautyFilter check depends on; level 0 leaves no
        // filter, as LivePlayerJobsTest shows.
        player.setBeautyLevel(2);
        CameraGLSurfaceView preview = new CameraGLSurfaceView(harness.app);
        LivePlayerJobsTest.startPreview(player, harness, preview);
        int id = player.publishAV("rtmp://push.host/app/s", 0, "");

        TextureMovieEncoder encoder = preview.getVideoEncoder();
        // Each poll draws one preview frame, since drawn frames are what start the encoder
        // recording and configuring.
        PlayerHarness.await(() -> {
            preview.onDrawFrame(null);
            return encoder.isRecording() && configured != null;
        });
        // The front camera's picture is turned by 270 degrees, so the encoder is 240 wide.
        assertEquals(240, configured.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(320, configured.getInteger(MediaFormat.KEY_HEIGHT));
        // 200000 matches the 200 kbps floor that the default 320x240 capture is sent with.
        assertEquals(200000, configured.getInteger(MediaFormat.KEY_BIT_RATE));
        PlayerHarness.await(() -> {
            preview.onDrawFrame(null);
            // waitEncoder lets the encoder thread catch up before its beautyFilter field is read.
            encoder.waitEncoder();
            return ReflectionHelpers.getField(encoder, "beautyFilter") != null;
        });

        // Built directly, outside the preview, with the same 240x320 size and 200000 bitrate as
        // the configured encoder.
        VideoEncoderCore core = new VideoEncoderCore(240, 320, 200000, 0, false);
        byte[] frame = new byte[CameraEnumerationAndroid.CaptureFormat.frameSize(240, 320, ImageFormat.YV12)];
        Arrays.fill(frame, (byte) 0x40);
        assertTrue(core.encodeFrame(frame, 40, ImageFormat.YV12, 0));
        // The shadow codec copies input to output, so a drain without end of stream yields bytes,
        // and they are counted in the published stream's totalBytes.
        core.drainEncoder(false);
        assertTrue((Integer) player.getStreamInfo(id).getPlayInfoObject().get("totalBytes") > 0);
        assertNotNull(player.getStreamInfo(id));
        // The end-of-stream drain runs on a daemon thread joined for at most 5 seconds, so a drain
        // that never returns fails the test instead of hanging it or blocking JVM exit.
        Thread endOfStream = new Thread(() -> core.drainEncoder(true));
        endOfStream.setDaemon(true);
        endOfStream.start();
        endOfStream.join(5000);
        assertFalse(endOfStream.isAlive());
    }

    /** A device that can't make an H.264 encoder. */
    @Implements(MediaCodec.class)
    public static class NoEncoder {
        @Implementation
        protected static MediaCodec createEncoderByType(String type) throws IOException {
            throw new IOException("no encoder for " + type);
        }
    }

    @Test
    @Config(shadows = NoEncoder.class)
    public void anEncoderThatCannotBeMadeLeavesTheCoreUninitialized() {
        // Construction survives the IOException from NoEncoder; the failure shows only as
        // isInitialized() being false.
        assertFalse(new VideoEncoderCore(240, 320, 200000, 0, true).isInitialized());
    }
}
