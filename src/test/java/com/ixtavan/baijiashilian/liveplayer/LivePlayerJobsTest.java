/*
 * Exercises LivePlayer under Robolectric through a PlayerHarness, whose engine records each native
 * call as a string and whose listener records each callback as an event string. Tests assert on
 * those lists, on the shadowed audio, phone and camera services, and on per-stream info maps.
 * Camera tests share startPreview, which HardwareEncodingTest also uses, and every test ends with
 * release, so a player released inside a test is released twice.
 */
package com.ixtavan.baijiashilian.liveplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.ixtavan.baijiashilian.liveplayer.camera.CameraGLSurfaceView;
import com.ixtavan.baijiashilian.liveplayer.camera.CameraGLTextureView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.LockSupport;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class LivePlayerJobsTest {

    /**
     * Rebuilt in setUp for every test, so recorded calls and events never carry over between
     * tests.
     */
    private PlayerHarness harness;
    private LivePlayer player;
    private AudioManager audio;

    @Before
    public void setUp() {
        harness = new PlayerHarness();
        player = harness.player;
        audio = (AudioManager) harness.app.getSystemService(Context.AUDIO_SERVICE);
    }

    @After
    public void tearDown() {
        // Also runs when the test has already released the player, so a second release has to be
        // harmless.
        player.release();
    }

    @Test
    public void setUpRoutesAudioListensAndReleaseUndoesIt() throws Exception {
        // Creating the player has already switched audio to communication mode with the
        // loudspeaker on.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());
        // The log file written at setup carries the SDK version line.
        String log = new String(Files.readAllBytes(new File(player.getLogFilePath()).toPath()));
        assertTrue(log.contains("AVSDK version number:1.1.249"));

        // A headset plug broadcast, handled once the main looper idles, moves output off the
        // loudspeaker; the headset is then unplugged so later steps start from the loudspeaker.
        audio.setWiredHeadsetOn(true);
        harness.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG));
        PlayerHarness.idle();
        assertFalse(audio.isSpeakerphoneOn());
        audio.setWiredHeadsetOn(false);

        TelephonyManager phone = (TelephonyManager) harness.app.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing mutes the engine's output at once; clearing the call list lets the next check
        // require the unmute to be the first call after the phone goes idle.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(harness.engine.calls.contains("setOutputMute 1"));
        harness.engine.calls.clear();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals("setOutputMute 0", harness.engine.calls.get(0));
        assertTrue(audio.isSpeakerphoneOn());

        // After release the mode is back to normal and stream 1 is gone; the speaker is then
        // forced off so that any phone or headset listener still alive would turn it back on and
        // fail the last check.
        player.release();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertNull(player.getStreamInfo(1));
        audio.setSpeakerphoneOn(false);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        harness.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG));
        PlayerHarness.idle();
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void bluetoothBroadcastsMoveAudioOffAndOnTheHeadset() {
        // Starting from SCO on and speaker off, a disconnected state in the broadcast turns SCO
        // off and the loudspeaker on.
        audio.setBluetoothScoOn(true);
        audio.setSpeakerphoneOn(false);
        harness.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED));
        PlayerHarness.idle();
        assertFalse(audio.isBluetoothScoOn());
        assertTrue(audio.isSpeakerphoneOn());

        // With an A2DP device reported, setAudioDevice routes over SCO and turns the loudspeaker
        // off.
        audio.setBluetoothA2dpOn(true);
        player.setAudioDevice();
        assertTrue(audio.isBluetoothScoOn());
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void setParameterSetsBufferTimesAndCaptureTiers() throws Exception {
        // Called on the class, not the player; buffer values are given as strings, and each
        // definition tier gives width, height, frame rate and a bitrate in kbps.
        LivePlayer.setParameter(new JSONObject("{\"av\":{\"buffer_tcp_default\":\"0.5\",\"buffer_udp_default\":\"1.5\"},"
                + "\"live_audio_codec\":1,\"live_definition\":{\"4_3\":{"
                + "\"std\":{\"width\":320,\"height\":240,\"frame_per_second\":12,\"bitrate\":150},"
                + "\"high\":{\"width\":640,\"height\":480,\"frame_per_second\":20,\"bitrate\":500},"
                + "\"720p\":{\"width\":1280,\"height\":720,\"frame_per_second\":24,\"bitrate\":900},"
                + "\"1080p\":{\"width\":1920,\"height\":1080,\"frame_per_second\":30,\"bitrate\":1800}}}}"));
        int udp = player.playAV("udp://10.1.1.1:5004", true, 3, "", 0);
        assertEquals(1.5, bufferTimeMax(udp));

        PlayerHarness.addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        startPreview(new CameraGLSurfaceView(harness.app));
        // std's bitrate is raised to its floor of 200 kbps.
        assertTrue(harness.engine.calls.contains("capture 320x240@12 200000"));
        // The definition changes while detached and takes effect on attachVideo, where the high
        // tier's 500 kbps is sent as 500 × 1000 = 500000.
        player.detachVideo();
        player.setCaptureVideoDefinition(LivePlayer.kCaptureVideoDefinition_480p);
        player.attachVideo();
        assertTrue(harness.engine.calls.contains("capture 640x480@20 500000"));
        assertEquals(640, player.getVideoWidth());
    }

    @Test
    public void captureDefinitionFallsBackTo720pWhenTheCameraLacks320x240() {
        PlayerHarness.addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        player.setCaptureVideoDefinition(LivePlayer.kCaptureVideoDefinition_1080p);
        assertEquals(LivePlayer.kCaptureVideoDefinition_1080p, player.getCaptureVideoDefinition());
        // An out-of-range 9 leaves the definition at kCaptureVideoDefinition_min.
        player.setCaptureVideoDefinition(9);
        assertEquals(LivePlayer.kCaptureVideoDefinition_min, player.getCaptureVideoDefinition());

        // The preview sizes are narrowed through a real open and release, and the player sees them
        // when it next checks camera 0; with no 320x240 entry, asking for 240p ends at 720p.
        Camera camera = Camera.open(0);
        camera.getParameters().set("preview-size-values", "640x480,1280x720");
        camera.release();
        player.setCaptureVideoDefinition(LivePlayer.kCaptureVideoDefinition_240p);
        assertEquals(LivePlayer.kCaptureVideoDefinition_720p, player.getCaptureVideoDefinition());
    }

    /**
     * The preview is handed to the player and given a created 480x640 surface before attachVideo,
     * and the call returns only once the listener has reported onOpenCameraSuccess, so callers can
     * use the camera straight away.
     */
    static void startPreview(LivePlayer player, PlayerHarness harness, CameraGLSurfaceView preview) {
        player.setLocalPreview(preview);
        preview.onSurfaceCreated(null, null);
        preview.onSurfaceChanged(null, 480, 640);
        player.attachVideo();
        PlayerHarness.await(() -> harness.events.contains("onOpenCameraSuccess"));
    }

    private void startPreview(CameraGLSurfaceView preview) {
        startPreview(player, harness, preview);
    }

    @Test
    public void pullsStreamsIntoSurfaceAndTextureViews() {
        ViEAndroidSurfaceView surfaceView = new ViEAndroidSurfaceView(harness.app);
        // This view is passed to playAVStart directly; the second stream has no view argument and
        // takes the texture view set with setVideoView just before.
        int first = player.playAVStart("rtmp://live.host/app/a", false, 7, "", 0, surfaceView, 0);
        ViEAndroidTextureView textureView = new ViEAndroidTextureView(harness.app);
        player.setVideoView(textureView);
        int second = player.playAVStart("rtmp://live.host/app/b", false, 8, "", 0, 0);
        // A null view makes this the audio-only pull; ids come out in call order, each above the
        // one before.
        int audioOnly = player.playAV("rtmp://live.host/app/c", true, 9, "", 0, null);
        PlayerHarness.idle();
        assertTrue(first > 0 && second > first && audioOnly > second);
        assertTrue(harness.events.contains("onAVPlaySuccess[" + second + "]"));

        // Each resize reaches the engine as a window call naming the stream id bound to that view,
        // with the new size.
        surfaceView.surfaceChanged(surfaceView.getHolder(), 0, 640, 360);
        textureView.onSurfaceTextureSizeChanged(new SurfaceTexture(0), 320, 180);
        assertTrue(harness.engine.calls.contains("window " + first + " 640x360"));
        assertTrue(harness.engine.calls.contains("window " + second + " 320x180"));

        // After the close, resizing the first view sends nothing, so the view is unbound from its
        // stream.
        player.playAVClose(first);
        assertNull(player.getStreamInfo(first));
        surfaceView.surfaceChanged(surfaceView.getHolder(), 0, 100, 100);
        assertFalse(harness.engine.calls.contains("window " + first + " 100x100"));

        // Only streams played with a view are closed.
        player.closeAllPullStream();
        assertNull(player.getStreamInfo(second));
        assertNotNull(player.getStreamInfo(audioOnly));
    }

    @Test
    public void displayModeIsStoredAsGivenSentNormalisedAndReplayedOnRestart() {
        // Modes are kept per the value later passed as playAV's third argument, 7 and 8 here: 1 is
        // sent as 1, and 2 as 0.
        player.playDisplayFullRect(1, 7);
        player.playDisplayFullRect(2, 8);
        assertTrue(harness.engine.calls.contains("mode 7 1"));
        assertTrue(harness.engine.calls.contains("mode 8 0"));
        // Clearing the calls proves that the two playAV calls resend the stored modes themselves.
        harness.engine.calls.clear();
        player.playAV("rtmp://live.host/app/a", false, 7, "", 0, new ViEAndroidSurfaceView(harness.app), 1000, 0);
        player.playAV("rtmp://live.host/app/b", false, 8, "", 0, new ViEAndroidSurfaceView(harness.app), 1000, 0);
        assertTrue(harness.engine.calls.contains("mode 7 1"));
        assertTrue(harness.engine.calls.contains("mode 8 0"));
    }

    @Test
    public void publishesAndClosesAndAnEmptyUrlStartsNothing() {
        // An empty URL returns 0 and leaves the player not publishing.
        assertEquals(0, player.publishAV("", 0, ""));
        assertFalse(player.isPublishing());
        int id = player.publishAV("rtmp://push.host/app/s", 0, "");
        PlayerHarness.idle();
        assertTrue(player.isPublishing());
        assertTrue(harness.events.contains("onAVConnectSuccess[" + id + "]"));
        // With a publish running, a null URL returns the running stream's id rather than 0.
        assertEquals(id, player.publishAV(null, 0, ""));
        player.publishAVClose();
        assertFalse(player.isPublishing());
        // Closing removes the stream's info, so getStreamInfo gives null for its id.
        assertNull(player.getStreamInfo(id));
    }

    @Test
    public void microphoneRecordsIntoThePublishedStreamOnlyWithPermissionAndMutesWhileAttached() {
        int published = player.publishAV("rtmp://push.host/app/s", 0, "");
        // Muting before any microphone is attached sends nothing to the engine.
        player.muteAudio();
        assertFalse(harness.engine.calls.contains("mute"));
        player.attachAudio();
        assertTrue(player.isAudioAttached());
        assertTrue(harness.events.contains("onOpenAudioRecordSuccess"));
        // Recorded audio is counted in the published stream's audioTotalBytes, polled until it
        // grows.
        PlayerHarness.await(() -> audioBytes(published) > 0);
        player.muteAudio();
        assertTrue(harness.engine.calls.contains("mute"));
        player.detachAudio();
        assertFalse(player.isAudioAttached());
        // totalBytes covers at least the audio bytes; after a 50 ms pause the audio count is
        // unchanged, showing that detach stopped recording.
        int recorded = audioBytes(published);
        assertTrue((Integer) player.getStreamInfo(published).getPlayInfoObject().get("totalBytes") >= recorded);
        LockSupport.parkNanos(50_000_000L);
        assertEquals(recorded, audioBytes(published));

        // Without the RECORD_AUDIO permission, attachAudio leaves the microphone detached.
        shadowOf(harness.app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        player.attachAudio();
        assertFalse(player.isAudioAttached());

        // After setAudioMode(1), setOutputMute(true) reaches the engine as setOutputMute 1.
        player.setAudioMode(1);
        player.setOutputMute(true);
        assertTrue(harness.engine.calls.contains("setOutputMute 1"));
    }

    /** A microphone that AudioRecord can't start. */
    @Implements(AudioRecord.class)
    public static class UnstartableAudioRecord {
        @Implementation
        protected int native_start(int syncEvent, int sessionId) {
            // Returning AudioRecord.ERROR from the native start makes starting the recorder fail
            // on every attach.
            return AudioRecord.ERROR;
        }
    }

    @Test
    @Config(shadows = UnstartableAudioRecord.class)
    public void microphoneThatCannotStartReportsTheFailure() {
        // The failure is the only event and carries false, whereas the engine's
        // kRTCMsgOpenAudioRecordFailed message below is reported with true.
        player.attachAudio();
        assertEquals(List.of("onOpenAudioRecordFailed[false]"), harness.events);
    }

    /**
     * Reads bufferTimeMax, in seconds, from the nested "stream" map of a stream's info; an id
     * without info throws a NullPointerException here.
     */
    private Object bufferTimeMax(int streamId) {
        return ((Map<?, ?>) player.getStreamInfo(streamId).getPlayInfoObject().get("stream")).get("bufferTimeMax");
    }

    /**
     * Reads audioTotalBytes, the count of microphone bytes sent on the stream.
     */
    private int audioBytes(int streamId) {
        return (Integer) player.getStreamInfo(streamId).getPlayInfoObject().get("audioTotalBytes");
    }

    @Test
    public void cameraFeedsFramesAndSwitchesFlashesReducesPausesAndDetaches() {
        PlayerHarness.addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        PlayerHarness.addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK);
        // Camera 0 is given a flash mode so the torch can be switched on later.
        Camera withFlash = Camera.open(0);
        withFlash.getParameters().setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        withFlash.release();
        player.setSendBlackFrame(true);
        startPreview(new CameraGLSurfaceView(harness.app));
        assertTrue(player.isVideoAttached());
        int id = player.publishAV("rtmp://push.host/app/s", 0, "");

        // 320 × 240 luma bytes plus half as many chroma bytes: 76800 + 38400 = 115200.
        byte[] frame = new byte[320 * 240 * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 0x30);
        harness.deliverFrame(frame);
        PlayerHarness.await(() -> harness.engine.lastFrame != null);
        // With setSendBlackFrame(true), the engine's frame differs from the 0x30 bytes delivered,
        // and its length is what the published stream counts in totalBytes.
        assertEquals(0x55, harness.engine.lastFrame[0]);
        assertEquals(harness.engine.lastFrame.length, player.getStreamInfo(id).getPlayInfoObject().get("totalBytes"));

        // Turning on the flash reopens the camera, so a second onOpenCameraSuccess arrives before
        // the torch mode is checked.
        player.setFlashLightStatus(true);
        PlayerHarness.await(() -> harness.events.stream().filter("onOpenCameraSuccess"::equals).count() == 2);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, harness.camera().getParameters().getFlashMode());

        player.switchCamera();
        PlayerHarness.await(() -> ShadowCamera.getLastOpenedCameraId() == 1);

        // The reduced rate reaches the engine as 320x240 at 10 fps and 100000 bits per second.
        player.switchVideoRate(true);
        assertTrue(harness.engine.calls.contains("capture 320x240@10 100000"));
        // onPause detaches the video and onResume reattaches it; the camera reopens
        // asynchronously, hence the wait for harness.camera().
        player.onPause();
        assertFalse(player.isVideoAttached());
        player.onResume();
        assertTrue(player.isVideoAttached());
        PlayerHarness.await(() -> harness.camera() != null);
        Camera camera = harness.camera();
        player.detachVideo();
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void detachingWhileTheStartWaitsInTheQueueStopsTheCamera() throws Exception {
        PlayerHarness.addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        player.setLocalPreview(new CameraGLSurfaceView(harness.app));
        player.attachVideo();
        player.detachVideo();
        // The preview has no surface texture yet, and the next start waits behind a busy camera
        // thread until the detach has asked for the stop.
        Handler cameraThread = ReflectionHelpers.getField(ReflectionHelpers.getField(player, "videoCapturer"), "cameraThreadHandler");
        // The latch keeps the camera thread busy, so the next start waits in its queue.
        CountDownLatch busy = new CountDownLatch(1);
        cameraThread.post(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        player.attachVideo();
        // Detach runs on its own thread because it blocks; the await sees it WAITING while the
        // queued start cannot run.
        Thread detach = new Thread(player::detachVideo);
        detach.start();
        PlayerHarness.await(() -> detach.getState() == Thread.State.WAITING);
        // Freeing the camera thread lets the queued start meet the pending stop; detach must then
        // finish within 5 seconds and leave video detached.
        busy.countDown();
        detach.join(5000);
        assertFalse(detach.isAlive());
        assertFalse(player.isVideoAttached());
    }

    @Test
    public void flashSetBeforeTheFirstAttachKeepsThePortraitSize() {
        PlayerHarness.addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        player.setPortraitMode(1);
        // Flash is set before any attach, yet the capture must keep the portrait size 180x240 at
        // 15 fps and 200000.
        player.setFlashLightStatus(true);
        startPreview(new CameraGLSurfaceView(harness.app));
        assertTrue(harness.engine.calls.contains("capture 180x240@15 200000"));
    }

    @Test
    public void previewSurfaceThatComesBackGetsANewTexture() {
        CameraGLSurfaceView preview = new CameraGLSurfaceView(harness.app);
        // A destroy before any create is tolerated; each later create makes a new texture, so the
        // id after the second create differs from the first.
        preview.surfaceDestroyed(preview.getHolder());
        preview.onSurfaceCreated(null, null);
        int texture = ReflectionHelpers.getField(preview, "textureId");
        preview.surfaceDestroyed(preview.getHolder());
        preview.onSurfaceCreated(null, null);
        preview.onSurfaceChanged(null, 480, 640);
        assertNotNull(preview.getSurfaceTexture());
        assertNotEquals(texture, (int) ReflectionHelpers.getField(preview, "textureId"));
    }

    @Test
    public void cameraPreviewsIntoATextureView() {
        PlayerHarness.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        CameraGLTextureView preview = new CameraGLTextureView(harness.app);
        player.setLocalPreview(preview);
        // The texture view needs its surface texture before attachVideo, so the await waits until
        // the view reports one.
        preview.onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 640);
        PlayerHarness.await(() -> preview.getSurfaceTexture() != null);
        player.attachVideo();
        PlayerHarness.await(() -> harness.events.contains("onOpenCameraSuccess"));
        assertTrue(shadowOf(harness.camera()).isPreviewing());
        player.detachVideo();
        // After detach, destroying the surface texture drops it, and the next one gets a different
        // texture id.
        int texture = ReflectionHelpers.getField(preview, "textureId");
        preview.onSurfaceTextureDestroyed(new SurfaceTexture(0));
        assertNull(preview.getSurfaceTexture());
        preview.onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 640);
        PlayerHarness.await(() -> preview.getSurfaceTexture() != null);
        assertNotEquals(texture, (int) ReflectionHelpers.getField(preview, "textureId"));
    }

    @Test
    public void beautyLevelReachesThePreview() {
        PlayerHarness.addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        // A nonzero level makes the next drawn frame build a beautyFilter; setting 0 removes it on
        // the next draw.
        player.setBeautyLevel(3);
        CameraGLSurfaceView preview = new CameraGLSurfaceView(harness.app);
        startPreview(preview);
        preview.onDrawFrame(null);
        assertNotNull(ReflectionHelpers.getField(preview, "beautyFilter"));
        player.setBeautyLevel(0);
        preview.onDrawFrame(null);
        assertNull(ReflectionHelpers.getField(preview, "beautyFilter"));
    }

    @Test
    public void engineEventsReachTheListenerAndSomeOnlyOnceASecond() throws Exception {
        // Each pair of identical posts within a second yields one event, so connect failures and
        // upserver and downserver disconnects are each reported once.
        harness.post(RTCPlayer.kRTCMsgAVConnectFail, 4, 0);
        harness.post(RTCPlayer.kRTCMsgAVConnectFail, 4, 0);
        harness.post(RTCPlayer.kRTCMsgUpserverDisconnect, 4, 0);
        harness.post(RTCPlayer.kRTCMsgUpserverDisconnect, 4, 0);
        harness.post(RTCPlayer.kRTCMsgDownserverDisconnect, 5, 0);
        harness.post(RTCPlayer.kRTCMsgDownserverDisconnect, 5, 0);
        assertEquals(java.util.List.of("onAVConnectFailed[4]", "onUpserverDisconnect[4]", "onDownserverDisconnect[5]"),
                harness.events);
        // After 1.1 seconds, past the one-second window, the same post is reported again.
        Thread.sleep(1100);
        harness.post(RTCPlayer.kRTCMsgAVConnectFail, 4, 0);
        assertEquals("onAVConnectFailed[4]", harness.events.get(3));

        harness.events.clear();
        // A repeated speech level of 3 is reported once while the change to 5 is reported; lag
        // reports carry both arguments, and the size change is reported as [2, 0, 0].
        harness.post(RTCPlayer.kRTCMsgAVSpeechLevel, 3, 0);
        harness.post(RTCPlayer.kRTCMsgAVSpeechLevel, 3, 0);
        harness.post(RTCPlayer.kRTCMsgAVSpeechLevel, 5, 0);
        harness.post(RTCPlayer.kRTCMsgAVPlayLag, 2, 300);
        harness.post(RTCPlayer.kRTCMsgOpenAudioRecordFailed, 0, 0);
        harness.post(RTCPlayer.kRTCMsgStreamVideoSizeChanged, 2, 0);
        assertEquals(java.util.List.of("onAVSpeechLevelReport[3]", "onAVSpeechLevelReport[5]", "onAVPlayLag[2, 300]",
                "onOpenAudioRecordFailed[true]", "onStreamVideoSizeChanged[2, 0, 0]"), harness.events);
    }

    @Test
    public void streamInfoTellsAddressBufferAndPublishedCapture() {
        // 2500 ms becomes a bufferTimeMax of 2.5 seconds, and a per-call 3000 overrides it as 3.0.
        player.playSetBufferingTime(2500);
        int pulled = player.playAV("rtmp://live.host:1935/app/a", false, 7, "", 0, null);
        Map<Object, Object> info = player.getStreamInfo(pulled).getPlayInfoObject();
        // connectIp is the host of the rtmp URL, without its port.
        assertEquals("live.host", info.get("connectIp"));
        assertEquals(2.5, bufferTimeMax(pulled));
        assertEquals(3.0, bufferTimeMax(player.playAV("rtmp://live.host:1935/app/b", false, 8, "", 0, null, 3000, 0)));
        // As before any setParameter.
        ReflectionHelpers.setStaticField(LivePlayer.class, "udpBufferTime", 0L);
        assertEquals(2.5, bufferTimeMax(player.playAV("udp://localhost:5004", true, 9, "", 0)));
        // Id 0 and an id never handed out both give null.
        assertNull(player.getStreamInfo(0));
        assertNull(player.getStreamInfo(99));

        PlayerHarness.addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        startPreview(new CameraGLSurfaceView(harness.app));
        int published = player.publishAV("rtmp://push.host/app/s", 0, "");
        LivePlayerInfo publishedInfo = player.getStreamInfo(published);
        // The published stream reports the capture size and rate, 320x240 at 15 fps;
        // getStreamVideoWidth gives 320 for it but 0 for the pulled stream.
        assertEquals(320, publishedInfo.getRemoteStreamWidth());
        assertEquals(240, publishedInfo.getRemoteStreamHeight());
        assertEquals(15, publishedInfo.getCaptureFps());
        assertEquals(320, player.getStreamVideoWidth(published));
        assertEquals(0, player.getStreamVideoWidth(pulled));
    }
}
