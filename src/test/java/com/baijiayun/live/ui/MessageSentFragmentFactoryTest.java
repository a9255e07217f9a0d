/*
 * Runs under Robolectric and invokes LiveRoomSingleActivityMessageSentFragment.INSTANCE twice,
 * requiring a non-null MessageSentFragment the first time and a different instance the second, so
 * no two callers share one fragment.
 */
package com.baijiayun.live.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import com.baijiayun.live.ui.chat.MessageSentFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageSentFragmentFactoryTest {

    @Test
    public void givesANewFragmentEachCall() {
        MessageSentFragment first = LiveRoomSingleActivityMessageSentFragment.INSTANCE.invoke();
        assertNotNull(first);
        assertNotSame(first, LiveRoomSingleActivityMessageSentFragment.INSTANCE.invoke());
    }
}
