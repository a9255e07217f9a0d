package com.ixtavan.baijiashilian.liveplayer.tools;

/**
 * Thresholds handed to the native player: the frame rates expected of camera, screen and media-file
 * streams, and the average audio and video loss it tolerates.
 */
public class ThresholdInfo {

    private int cameraStreamFps;
    private int screenStreamFps;
    private int mediaFileStreamFps;
    private int audioAveLost;
    private int videoAveLost;

    public ThresholdInfo(int cameraStreamFps, int screenStreamFps, int mediaFileStreamFps,
                         int audioAveLost, int videoAveLost) {
        this.cameraStreamFps = cameraStreamFps;
        this.screenStreamFps = screenStreamFps;
        this.mediaFileStreamFps = mediaFileStreamFps;
        this.audioAveLost = audioAveLost;
        this.videoAveLost = videoAveLost;
    }

    public void setCameraStreamFps(int cameraStreamFps) {
        this.cameraStreamFps = cameraStreamFps;
    }

    public void setScreenStreamFps(int screenStreamFps) {
        this.screenStreamFps = screenStreamFps;
    }

    public void setMediaFileStreamFps(int mediaFileStreamFps) {
        this.mediaFileStreamFps = mediaFileStreamFps;
    }

    public void setAudioAveLost(int audioAveLost) {
        this.audioAveLost = audioAveLost;
    }

    public void setVideoAveLost(int videoAveLost) {
        this.videoAveLost = videoAveLost;
    }
}
