/*
 * Builds RTMP and RTP address strings and stream ids from room, prefix and index values, and
 * parses a stream id back out of a stream info string; every member is a static helper with no
 * shared state.
 */
package com.baijiayun.livecore.wrapper.url;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.text.TextUtils;

@SuppressLint("DefaultLocale")
public class StreamUrl {

    public static final String RTMP_APP_NAME = "mgclient";
    public static final int RTMP_PORT = 1935;

    /**
     * Pads resIndex to three digits and appends a fixed 1, e.g. ("123", "ab", 5) gives
     * "123-ab0051".
     */
    public static String buildStreamId(String roomId, String prefix, int resIndex) {
        return String.format("%s-%s%03d%d", roomId, prefix, resIndex, 1L);
    }

    public static String buildRtmpUrl(String host, String streamId) {
        return String.format("rtmp://%s:%d/%s/%s", host, RTMP_PORT, RTMP_APP_NAME, streamId);
    }

    /**
     * Produces exactly the same string as buildRtmpUrl.
     */
    public static String buildRtmpUrlVariant(String host, String streamId) {
        return String.format("rtmp://%s:%d/%s/%s", host, RTMP_PORT, RTMP_APP_NAME, streamId);
    }

    public static String buildRtpUrl(String host, int port) {
        return String.format("rtp://%s:%d", host, port);
    }

    /**
     * streamId解析
     */

    @NonNull
    public static String extractStreamId(String streamInfo) {
        if (TextUtils.isEmpty(streamInfo)) {
            return "";
        }
        String streamId = "";
        int startIndex = 0;
        int endIndex;
        try {
            // A "push" marker is checked second, so it wins over "pull" when both appear.
            if (streamInfo.contains("pull")) {
                startIndex = streamInfo.indexOf("pull");
            }
            if (streamInfo.contains("push")) {
                startIndex = streamInfo.indexOf("push");
            }
            endIndex = streamInfo.indexOf("-");
            // Takes the text after the four-letter marker up to the first hyphen anywhere, e.g.
            // "push123-ab" gives substring(4, 7) = "123"; with no marker it starts at index 4, and
            // a missing or earlier hyphen throws, leaving "".
            streamId = streamInfo.substring(startIndex + 4, endIndex);
        } catch (Exception tr) {
            tr.printStackTrace();
        }
        return streamId;
    }
}
