/*
 * Pins down StreamUrl's string builders and its stream-id parser by exact expected outputs, run
 * under Robolectric.
 */
package com.baijiayun.livecore.wrapper.url;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamUrlTest {

    @Test
    public void buildsStreamIdsAndUrls() {
        assertEquals("123-push0051", StreamUrl.buildStreamId("123", "push", 5));
        assertEquals("rtmp://live.host:1935/mgclient/123-push0051",
                StreamUrl.buildRtmpUrl("live.host", "123-push0051"));
        assertEquals("rtp://10.0.0.1:5004", StreamUrl.buildRtpUrl("10.0.0.1", 5004));
    }

    @Test
    public void extractsTheIdAfterTheMarkerUpToTheFirstDash() {
        // The id is the text after the four-letter marker up to the first dash: "pushabc-1" gives
        // "abc", while a string with no dash, or an empty one, gives the empty string.
        assertEquals("abc", StreamUrl.extractStreamId("pushabc-1"));
        assertEquals("xyz", StreamUrl.extractStreamId("pullxyz-2"));
        assertEquals("", StreamUrl.extractStreamId(""));
        assertEquals("", StreamUrl.extractStreamId("pushabc"));
    }
}
