/*
 * Test fixture that builds a LivePlayer with a RecordingEngine and a listener that logs each
 * callback, then lets tests drive it. The constructor grants the two permissions, puts the engine
 * into LivePlayer's static rtcPlayer field, and only then constructs the player. Tests send engine
 * messages with post, hand over preview frames with deliverFrame, and wait with await. They read
 * the results from engine.calls, engine.lastFrame and events.
 */
package com.ixtavan.baijiashilian.liveplayer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/**
 * Sets up a LivePlayer on the engine stand-in as a calling app would, with a listener and an
 * engine that records what the player asks of it (then does it), and drives the devices that
 * Robolectric can't: the camera's frames and the preview's GL thread.
 */
class PlayerHarness {

    /** The engine stand-in, recording the calls whose effect the engine keeps to itself. */
    static class RecordingEngine extends RTCPlayer {
        /**
         * Thread-safe, so the test thread can read and iterate entries that other threads add,
         * with no locking.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        /**
         * Volatile because the frame is stored on whatever thread the engine receives it on and is
         * read from the test thread. It holds the array reference itself, not a copy.
         */
        volatile byte[] lastFrame;

        RecordingEngine(Application app) {
            super(app);
        }

        /**
         * Each override logs a short string and then calls super, so the engine still does its own
         * work. The order of entries in calls is the order of the requests.
         */
        @Override
        public void setOutputMute(int flag) {
            calls.add("setOutputMute " + flag);
            super.setOutputMute(flag);
        }

        @Override
        public void playSetVideoDisplayWindow(int id, Object surface, int left, int top, int right, int bottom) {
            // Only right and bottom are logged, so an entry such as "window 1 640x480" reads as a
            // size only when the window starts at 0, 0.
            calls.add("window " + id + " " + right + "x" + bottom);
            super.playSetVideoDisplayWindow(id, surface, left, top, right, bottom);
        }

        @Override
        public void playSetVideoDisplayMode(int id, int mode) {
            calls.add("mode " + id + " " + mode);
            super.playSetVideoDisplayMode(id, mode);
        }

        @Override
        public int setVideoCaptureCapability(int width, int height, int fps, int bitrate, int format) {
            // For 640, 480, 15, 500000 this logs "capture 640x480@15 500000"; the format argument
            // is left out.
            calls.add("capture " + width + "x" + height + "@" + fps + " " + bitrate);
            return super.setVideoCaptureCapability(width, height, fps, bitrate, format);
        }

        @Override
        public void captureAudioMute() {
            calls.add("mute");
            super.captureAudioMute();
        }

        @Override
        public void onRecvVideoCapturedFrame(byte[] frame, int length, long time, int flag) {
            lastFrame = frame;
            super.onRecvVideoCapturedFrame(frame, length, time, flag);
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    final RecordingEngine engine = new RecordingEngine(app);
    final List<String> events = new CopyOnWriteArrayList<>();
    final LivePlayer player;

    PlayerHarness() {
        // Robolectric's application starts with no runtime permissions, so both are granted here,
        // and microphone and camera permission checks pass.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // rtcPlayer is static, so the replacement outlasts this harness and each new harness
        // overwrites it. It is set before the constructor on the next line runs.
        ReflectionHelpers.setStaticField(LivePlayer.class, "rtcPlayer", engine);
        player = new LivePlayer(app);
        // A dynamic proxy answers every listener method by appending its name and arguments, for
        // example "name[1, 2]", or just the bare name when there are no arguments.
        player.setLivePlayerListener((LivePlayer.LivePlayerListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {LivePlayer.LivePlayerListener.class},
                (proxy, method, args) -> events.add(method.getName() + (args == null ? "" : Arrays.toString(args)))));
    }

    static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // Front cameras get orientation 270 and all others 90.
        info.orientation = facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 270 : 90;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** A message as the engine posts it from its own threads. */
    void post(int what, int arg1, int arg2) {
        // postEventFromNative is reached by reflection, with the engine as its first argument and
        // a null payload. The main looper is idled afterwards, so anything the message posted
        // there has run before post returns.
        ReflectionHelpers.callStaticMethod(RTCPlayer.class, "postEventFromNative",
                ReflectionHelpers.ClassParameter.from(Object.class, engine),
                ReflectionHelpers.ClassParameter.from(int.class, what),
                ReflectionHelpers.ClassParameter.from(int.class, arg1),
                ReflectionHelpers.ClassParameter.from(int.class, arg2),
                ReflectionHelpers.ClassParameter.from(byte[].class, null));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 1000 times with 10 ms pauses, about ten seconds in all. It idles the main looper
     * each round so that results posted there by other threads get delivered, and throws
     * AssertionError when time runs out.
     */
    static void await(BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            LockSupport.parkNanos(10_000_000L);
        }
        throw new AssertionError("timed out");
    }

    Camera camera() {
        // Reads the player's private videoCapturer field, then that capturer's camera field.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(player, "videoCapturer"), "camera");
    }

    /** Hands the camera a preview frame on the capturer's camera thread, as the camera does. */
    void deliverFrame(byte[] frame) {
        Handler cameraThread = ReflectionHelpers.getField(ReflectionHelpers.getField(player, "videoCapturer"), "cameraThreadHandler");
        Camera camera = camera();
        // The frame is delivered later, on the camera thread, so callers must await lastFrame or
        // some other effect before checking.
        cameraThread.post(() -> shadowOf(camera).invokePreviewCallback(frame));
    }
}
