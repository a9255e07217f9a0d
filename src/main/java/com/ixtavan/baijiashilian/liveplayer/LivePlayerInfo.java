/*
 * Holds one snapshot of live-playback statistics: connection state and server address; total,
 * dropped and rate counters for the whole stream and for audio and video; buffer, bitrate, loss
 * and codec figures per track; and the remote frame size and capture rate. The static factory
 * copies its 29 arguments into the private fields. getPlayInfoObject then turns the snapshot into
 * a nested map, and a few getters return single values without conversion.
 */
package com.ixtavan.baijiashilian.liveplayer;

import java.util.HashMap;
import java.util.Map;

/**
 * 播放时数据回调信息
 */
public class LivePlayerInfo {


    /**
     * 连接服务器状态
     */
    private int connectStatus;
    /**
     * 服务器ip地址
     */
    private String connectIp;
    /**
     * 播放器下载总字节数
     */
    private int totalBytes;
    /**
     * 播放器丢弃数据字节数
     */
    private int dropBytes;
    /**
     * 实时速率
     */
    private int upKbits;

    /**
     * 音频下载总字节数量
     */
    private int audioTotalBytes;

    /**
     * 音频丢弃下载字节数量
     */
    private int audioDropBytes;

    /**
     * 音频下载实时速率
     */
    private int audioUpKbits;

    /**
     * 视频下载总字节数量
     */
    private int videoTotalBytes;

    /**
     * 视频丢弃下载字节数量
     */
    private int videoDropBytes;

    /**
     * 视频下载实时速率
     */
    private int videoUpKbits;

    //stream:
    /**
     * 播放器实时下载速率
     */
    private int currentBytesPerSecond;
    /**
     * 累积丢包数量
     */
    private int droppedFrames;
    /**
     * 服务器最大推流速率
     */
    private int maxBytesPerSecond;
    /**
     * 播放缓冲最大时长
     */
    private int bufferTimeMax;
    /**
     * 播放时延
     */
    private int liveDelay;



    //视频相关数据
    /**
     * 流缓冲时长
     * 以毫秒为单位 输出时 /1000
     */
    private int videoBufferLength;
    /**
     * 流缓冲大小
     */
    private int videoBufferByteLength;
    /**
     * 码率
     */
    private int videoBytesPerSecond;
    /**
     * 视频丢包率
     */
    private int videoLossRate;
    /**
     * 视频编码器
     */
    private int videoCodec;




    //音频相关数据

    /**
     * 流缓冲时长
     * 以毫秒为单位 输出时 /1000
     */
    private int audioBufferLength;
    /**
     * 流缓冲大小
     */
    private int audioBufferByteLength;

    /**
     * 码率
     */
    private int audioBytesPerSecond;
    /**
     * 音频丢包率
     */
    private int audioLossRate;
    /**
     * 音频编码器
     */
    private int audioCodec;


    /**
     * 流基本信息
     */

    private int remoteStreamWidth;
    /**
     * Like remoteStreamWidth, this is copied unchanged into the nested "stream" map and has its
     * own getter; neither dimension is converted to other units.
     */
    private int remoteStreamHeight;



    //流采样帧率
    private int captureFps;



    /**
     * Builds a snapshot by assigning each argument to the field of the same name, with no checks,
     * so a null connectIp is kept as null. Most parameters are adjacent ints, so passing two in
     * the wrong order still compiles and silently swaps their values.
     */
    public static Object getPlayInfoInstance(int connectStatus,  String connectIp,
                                             int totalBytes, int dropBytes, int upKbits,
                                             int audioTotalBytes, int audioDropBytes, int audioUpKbits,
                                             int videoTotalBytes, int videoDropBytes, int videoUpKbits,
                                             int currentBytesPerSecond, int droppedFrames, int maxBytesPerSecond, int bufferTimeMax, int liveDelay,
                                             int videoBufferLength, int videoBufferByteLength, int videoBytesPerSecond, int videoLossRate, int videoCodec,
                                             int audioBufferLength, int audioBufferByteLength, int audioBytesPerSecond, int audioLossRate, int audioCodec,
                                             int remoteStreamWidth, int remoteStreamHeight, int captureFps) {
        LivePlayerInfo playInfoObject = new LivePlayerInfo();
        playInfoObject.connectStatus = connectStatus;
        playInfoObject.connectIp = connectIp;
        playInfoObject.totalBytes = totalBytes;
        playInfoObject.dropBytes = dropBytes;
        playInfoObject.upKbits = upKbits;
        playInfoObject.audioTotalBytes = audioTotalBytes;
        playInfoObject.audioDropBytes = audioDropBytes;
        playInfoObject.audioUpKbits = audioUpKbits;
        playInfoObject.videoTotalBytes = videoTotalBytes;
        playInfoObject.videoDropBytes = videoDropBytes;
        playInfoObject.videoUpKbits = videoUpKbits;
        playInfoObject.currentBytesPerSecond = currentBytesPerSecond;
        playInfoObject.droppedFrames = droppedFrames;
        playInfoObject.maxBytesPerSecond = maxBytesPerSecond;
        playInfoObject.bufferTimeMax = bufferTimeMax;
        playInfoObject.liveDelay = liveDelay;
        playInfoObject.videoBufferLength = videoBufferLength;
        playInfoObject.videoBufferByteLength = videoBufferByteLength;
        playInfoObject.videoBytesPerSecond = videoBytesPerSecond;
        playInfoObject.videoLossRate = videoLossRate;
        playInfoObject.videoCodec = videoCodec;
        playInfoObject.audioBufferLength = audioBufferLength;
        playInfoObject.audioBufferByteLength = audioBufferByteLength;
        playInfoObject.audioBytesPerSecond = audioBytesPerSecond;
        playInfoObject.audioLossRate = audioLossRate;
        playInfoObject.audioCodec = audioCodec;
        playInfoObject.remoteStreamWidth = remoteStreamWidth;
        playInfoObject.remoteStreamHeight = remoteStreamHeight;
        playInfoObject.captureFps = captureFps;
        // The declared return type is Object, so a caller must cast to LivePlayerInfo before it
        // can use the getters.
        return playInfoObject;
    }

    /**
     * 以 Map 形式返回播放信息，流相关数据放在 "stream" 下
     * @return 播放信息
     */
    public Map<Object, Object> getPlayInfoObject() {
        // A fresh map is built on every call, so a caller that edits the result does not change
        // this object. Its top level carries the connection and per-track byte and rate counters,
        // keyed by field name.
        Map<Object, Object> allData = new HashMap<>();

        allData.put("connectStatus", connectStatus);
        allData.put("connectIp", connectIp);
        allData.put("totalBytes", totalBytes);
        allData.put("dropBytes", dropBytes);
        allData.put("upKbits", upKbits);

        allData.put("audioTotalBytes", audioTotalBytes);
        allData.put("audioDropBytes", audioDropBytes);
        allData.put("audioUpKbits", audioUpKbits);

        allData.put("videoTotalBytes", videoTotalBytes);
        allData.put("videoDropBytes", videoDropBytes);
        allData.put("videoUpKbits", videoUpKbits);

        // Collects the stream, video and audio metrics; this map is later stored under the
        // "stream" key of the top-level map.
        Map<Object, Object> playInfoObject = new HashMap<>();
        playInfoObject.put("currentBytesPerSecond", currentBytesPerSecond);
        playInfoObject.put("droppedFrames", droppedFrames);
        playInfoObject.put("maxBytesPerSecond", maxBytesPerSecond);
        // The int is widened to double before dividing so the fraction survives: a stored 2500
        // gives 2.5, whereas int division would give 2. Only the three time fields are scaled this
        // way: this one and the two buffer lengths.
        double bufferTimeMaxDouble = bufferTimeMax;
        playInfoObject.put("bufferTimeMax", (bufferTimeMaxDouble/1000));
        playInfoObject.put("liveDelay", liveDelay);

        // Converts milliseconds to seconds, as the field's note says: a stored 1500 becomes 1.5 in
        // the map.
        double videoBufferLengthDouble = videoBufferLength;
        playInfoObject.put("videoBufferLength", (videoBufferLengthDouble/1000));
        playInfoObject.put("videoBufferByteLength", videoBufferByteLength);
        playInfoObject.put("videoBytesPerSecond", videoBytesPerSecond);
        playInfoObject.put("videoLossRate", videoLossRate);
        playInfoObject.put("videoCodec", videoCodec);

        // Uses the same scaling as the video buffer length, so a stored 800 becomes 0.8.
        double audioBufferLengthDouble = audioBufferLength;
        playInfoObject.put("audioBufferLength", (audioBufferLengthDouble/1000));
        playInfoObject.put("audioBufferByteLength", audioBufferByteLength);
        playInfoObject.put("audioBytesPerSecond", audioBytesPerSecond);
        playInfoObject.put("audioLossRate", audioLossRate);
        playInfoObject.put("audioCodec", audioCodec);
        playInfoObject.put("remoteStreamWidth", remoteStreamWidth);
        playInfoObject.put("remoteStreamHeight", remoteStreamHeight);
        playInfoObject.put("captureFps", captureFps);

        // The nested map goes in last under "stream", so readers must fetch that key and cast the
        // value to a Map to reach the buffer, bitrate, loss and size entries.
        allData.put("stream", playInfoObject);
        return allData;
    }

    /**
     * Returns the stored int unchanged, the same value the map puts under "videoLossRate"; unlike
     * the buffer times, loss rates are never scaled.
     */
    public int getVideoLossRate() {
        return videoLossRate;
    }

    public int getAudioLossRate() {
        return audioLossRate;
    }

    public int getRemoteStreamWidth() {
        return remoteStreamWidth;
    }

    public int getRemoteStreamHeight() {
        return remoteStreamHeight;
    }

    /**
     * Returned raw, matching the "captureFps" entry of the nested map.
     */
    public int getCaptureFps() {
        return captureFps;
    }
}
